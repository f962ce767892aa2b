/*
 * Spreads enemy debuffs: a non-passive, non-derived Nerf perk passed to onAddPerk for a unit
 * hostile to this perk's holder is copied, at the same level and duration, onto each of that
 * unit's other allies.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class CurseSpreader : Perk() {

	override var name = "CurseSpreader"
	override var perkType = EPerkType.Active
	override var statusEffectType = EStatusEffectType.MagBuff
	override var removeAfterBattle = false
	override var iconName = "nerf"

	override fun onAddPerk(perk: Perk?) {
		super.onAddPerk(perk)
		if (perk == null)
			return
		val model = this.modelAttached as? UnitModel ?: return

		// Copies are flagged derived, so they fail the !perk.derived test here and are not spread
		// again.
		if (model.isEnemy(perk.modelAttached)
			&& !perk.derived
			&& perk.perkType != EPerkType.Passive
			&& perk.statusEffectType == EStatusEffectType.Nerf) {

			val addedToPlayer = perk.modelAttached as? UnitModel
			for (ally in addedToPlayer?.allies ?: emptyList())
				if (ally != addedToPlayer) {
					PerkGenerator.createPerk(perk.name, perk.level)?.apply {
						this.duration = perk.duration
						this.derived = true
					}?.let {
						ally.addPerk(it)
					}
				}
		}
	}
}
