/*
 * Copies each timed, non-passive, non-derived MagBuff perk reported to onPerkAdded onto every
 * other party member, as a fresh derived perk with the same name, level and duration. It never
 * detaches itself and is kept after battle, so it keeps spreading for as long as it is attached.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class BlessingSpreader : Perk() {
    override var removeAfterBattle = false
    override var name = "BlessingSpreader"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.MagBuff

    override fun onPerkAdded(perk: Perk?) {
        super.onPerkAdded(perk)
        if (perk == null || perk is BlessingSpreader) return
        // Skipping derived perks stops a copy from being spread back to the holder, or on to
        // others, through their own spreaders.
        if (perk.derived) return
        if (perk.duration <= 0) return
        if (perk.perkType == EPerkType.Passive) return
        if (perk.statusEffectType != EStatusEffectType.MagBuff) return
        (modelAttached as? UnitModel)?.let {unitModel->
            unitModel.party?.let {
                it.members?.let { members ->
                    for (model in members.begin()) {
                        (model as UnitModel?)?.let { unit ->
                            if (unit != modelAttached) {
                                // A null result from createPerk skips that member.
                                val newPerk = PerkGenerator.createPerk(perk.name, perk.level)?.also {
                                    it.duration = perk.duration
                                    it.derived = true
                                }
                                newPerk?.let {
                                    unit.addPerk(it)
                                }
                            }
                        }
                    }
                    // Closes the begin() iteration over members and has to follow the loop.
                    members.end()
                }
            }
        }
    }
}
