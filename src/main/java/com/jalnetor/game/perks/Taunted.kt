/*
 * A status effect, cleared after battle, that turns its unit to face the perk's caster and marks
 * the caster as its target, undoing the mark when the perk is detached.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.command.CShowMarked
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class Taunted : Perk() {
	override var name = "Taunted"
	override var removeAfterBattle = true

	init {
		Global.cm.undoCounter = 0
		this.duration = this.duration
	}

	/**
	 * Facing and marking only happen when both the holder and the caster are UnitModels.
	 */
	override fun onAttached(model: Model) {
		super.onAttached(model)

		(modelAttached as? UnitModel)?.let { victimUM ->
			(caster as? UnitModel)?.let { casterUM ->
				victimUM.modelDir = victimUM.dirTo(casterUM)
				victimUM.markedTarget = casterUM
				victimUM.matchView()
				Global.cm.runCommand(CShowMarked(victimUM))
			}
		}
	}

	override fun onDettached(attached: Model?) {
		(modelAttached as? UnitModel)?.markedTarget = null
		super.onDettached(attached)
	}
}
