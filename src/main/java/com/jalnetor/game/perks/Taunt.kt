/*
 * A status effect, cleared after battle, that makes its unit cast a mana-free taunt ability on its
 * own floor at every turn start while alive and after every position change. It detaches when the
 * unit dies.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

class Taunt : Perk() {
	override var name = "Taunt"
	override var removeAfterBattle = true
	override var perkType = EPerkType.StatusEffect
	lateinit var ability : Ability

	init {
		this.ability = Ability(Global.assets.getAbilityInfo("taunt"), 1).apply {
			manaFree = true
		}
		Global.cm.undoCounter = 0
		this.duration = -1
	}

	override fun onDead() {
		super.onDead()
		dettach()
	}

	override fun onAttached(model: Model) {
		super.onAttached(model)
	}

	override fun onPositionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?, room: Room?) {
		super.onPositionChanged(beforeFloor, afterFloor, room)
		applyTaunt()
	}

	override fun turnInitAction() {
		super.turnInitAction()

		(modelAttached as? UnitModel)?.let{ unitModel ->
			if (unitModel.state != EUnitState.DEAD)
				applyTaunt()
		}
	}

	/**
	 * Targets the floor under the caster. Nothing runs if the perk is not on a UnitModel or the
	 * unit has no floor.
	 */
	fun applyTaunt() {
		(modelAttached as? UnitModel)?.let { caster ->
			caster.floor()?.let { targetUM ->
				Global.cm.runAbility(ability, caster, targetUM)
			}
		}
	}

}
