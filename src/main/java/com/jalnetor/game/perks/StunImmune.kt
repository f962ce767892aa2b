/*
 * A trait that cancels stuns: whenever a perk named Stunned is added to the same model, it shows
 * its own perk name as a message and removes that perk.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Model

class StunImmune : Perk() {
	override var name = "StunImmune"
	override var perkType = EPerkType.Trait
	override var statusEffectType = EStatusEffectType.None


	override fun onPerkAdded(perk: Perk?) {
		super.onPerkAdded(perk)
		if (perk?.name == "Stunned") {
			modelAttached?.showMessage(I18NManager.getPerkName(name))
			modelAttached?.removePerk(perk)
		}
	}
}
