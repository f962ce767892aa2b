/*
 * Passes magic buffs to the holder's summons: a non-passive, non-derived MagBuff with positive
 * duration passed to onPerkAdded is recreated, at the same level and duration, on each party
 * member whose summonedType is Summon and whose summoner is the holder.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class SummonBlessingSpreader : Perk() {

	override var name = "SummonBlessingSpreader"
	override var perkType = EPerkType.Active
	override var statusEffectType = EStatusEffectType.MagBuff
	override var removeAfterBattle = false

	override fun onPerkAdded(perk: Perk?) {
		super.onPerkAdded(perk)
		// Instances of this class are excluded, as are derived copies, so the copies it adds are
		// not spread again.
		if (perk !is SummonBlessingSpreader && perk != null &&
			!perk.derived && perk.duration > 0 &&
			perk.perkType != EPerkType.Passive && perk.statusEffectType == EStatusEffectType.MagBuff) {
			val model = modelAttached as? UnitModel
			model?.party?.members?.let { members ->
				for (member in members.begin()) {

					if (member?.summonedType == ESummonType.Summon && member.summoner == model) {
						PerkGenerator.createPerk(perk.name, perk.level)?.apply {
							duration = perk.duration
							derived = true
						}?.let {
							member.addPerk(it)
						}
					}
				}
				members.end()
			}
		}
	}

}
