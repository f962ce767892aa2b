/*
 * Builds an arrow attack's range. The origin node always comes first and is flagged only when
 * originContain, minRange and isTarget all allow it. It then scans a square window around origin
 * for walkable tiles where getArrowTargetCollied(caster, tile, maxRange) lands on that same
 * coordinate. Pass flags, heights and minRange are not applied to those tiles.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition

object ArrowTargetComputer : TargetComputer() {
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
		var result = mutableListOf<ModelNode>()
		val rootNode = ModelNode(origin)
		val originHeight = origin.topHeight
		val room = Global.mc.currentRoom

		if (debug) {
			if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
				Gdx.app.debug("DEBUG", "Origin $origin")
			}
		}

		// The root is added below whether or not this test marks it.
		if (minRange <= rootNode.distance && originContain && isTarget(rootNode.model, caster, allyContain, enemyContain, obsContain, casterExclude, emptyContain, wallContain,toContain, pitContain)) {
			rootNode.isTarget = true
		}

		result.add(rootNode)

		// Without a caster, only the root node is returned.
		if (caster != null) {
			// The window reaches maxRange+5 each way, so maxRange 3 scans offsets -8..8, a 17x17
			// grid of 289 cells. Only the collision check limits the final set.
			for (xx in -maxRange-5..maxRange+5) {
				for (yy in -maxRange-5..maxRange+5) {
					// Cells the room returns nothing for, or any cell when there is no room, are
					// skipped.
					val tile = room?.get(origin.xx + xx, origin.yy + yy) ?: continue

					if (!tile.isWalkable())
						continue

					val arrowTarget = getArrowTargetCollied(caster, tile, maxRange) ?: continue
					// Tiles whose collision result sits at another coordinate are dropped.
					if (arrowTarget.coord != tile.coord)
						continue
					// rectangular picks distInf over dist1. The value only labels the node and is
					// never compared with minRange or maxRange.
					val dist = if (rectangular) tile.distInf(origin) else tile.dist1(origin)

					val node = ModelNode(tile, null, dist)
					node.isTarget = true
					result.add(node)
				}
			}
		}

		if (debug) {
			if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
				Gdx.app.debug("DEBUG","""Range List is as follows(Total ${result.size} elements)
            |${result.fold("", {acm, i -> "$acm$i\n"})}
        """.trimMargin())
			}
		}
		return result
	}
}
