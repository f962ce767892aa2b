/*
 * Selects as targets all floor tiles of the current room that pass isTarget, ordered by distance
 * to the room centre. Origin, range, height and pass flags play no part.
 */
package com.jalnetor.game.TargetComputer

import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition

object AllFloorsComputer : TargetComputer() {
	override fun computeRange(
		caster: Model?,
		origin: Model,
		originPos: ModelPosition?,
		allyPass: Boolean,
		enemyPass: Boolean,
		obsPass: Boolean,
		emptyPass: Boolean,
		wallPass: Boolean,
		allyContain: Boolean,
		enemyContain: Boolean,
		obsContain: Boolean,
		casterExclude: Boolean,
		emptyContain: Boolean,
		wallContain: Boolean,
		originContain: Boolean,
		minRange: Int,
		maxRange: Int,
		minHeight: Height,
		maxHeight: Height,
		heightFromOrigin: Boolean,
		hittingTimes: Int,
		rectangular: Boolean,
		toContain: String?,
		pitContain: Boolean,
	): MutableList<ModelNode> {
		val result = mutableListOf<ModelNode>()
		// Integer halves, so a 9x7 room gives centre (4,3). With no room the centre is (0,0), but
		// the loop below then adds nothing and an empty list is returned.
		val centerX = (Global.mc.currentRoom?.SIZE_X ?: 0)/2
		val centerY = (Global.mc.currentRoom?.SIZE_Y ?: 0)/2

		Global.mc.currentRoom?.floors?.forEach {i ->
			if (isTarget(i.value, caster, allyContain, enemyContain, obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain)) {
				// Each floor value is wrapped in a fresh node already flagged as a target, since
				// the isTarget test is the only filter here.
				val posNode = ModelNode(i.value as Model)
				posNode.isTarget = true
				result += posNode
			}
		}

		if (result.size > 1) {
			// Nearest to the room centre first
			result.sortBy { i ->
				i.model.dist1(centerX, centerY)
			}
		}
		return result
	}

}
