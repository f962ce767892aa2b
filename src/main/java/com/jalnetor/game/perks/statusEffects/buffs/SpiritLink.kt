/*
 * Shares magic buffs across the party: each non-derived MagBuff with positive duration passed to
 * onPerkAdded is recreated at the same level and duration on every other party member. The copies
 * are flagged derived, so they are not shared again.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class SpiritLink : Perk() {

	override var name = "SpiritLink"
	override var perkType = EPerkType.Active
	override var statusEffectType = EStatusEffectType.MagBuff
	override var removeAfterBattle = false

	override fun onAttached(model: Model) {
		super.onAttached(model)
		// Reset on every attach, overriding whatever duration and derived values the perk arrived
		// with.
		duration = -1
		derived = false
	}

	override fun onPerkAdded(perk: Perk?) {
		super.onPerkAdded(perk)
		if (perk == null || perk.derived || perk.duration <= 0 || perk.statusEffectType != EStatusEffectType.MagBuff || perk.name == "SpiritLink")
			return
		val model = modelAttached as? UnitModel

		model?.party?.members?.let { members ->
			for (member in members.begin()) {
				if (member != null && member != modelAttached)
				PerkGenerator.createPerk(perk.name, perk.level)?.apply {
					duration = perk.duration
					derived = true
				}?.let {
					member.addPerk(it)
				}
			}
			members.end()
		}
	}

}
