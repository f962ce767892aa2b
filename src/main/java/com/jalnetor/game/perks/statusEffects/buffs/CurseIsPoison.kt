/*
 * Turns every nerf into poison as well. Each time onAddPerk sees a Nerf perk, a derived Poisoned
 * effect is added to the model that the nerf is attached to, with Blight damage and the nerf's
 * duration. The perk itself is made permanent and non-derived on every attach.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.Poisoned

class CurseIsPoison : Perk() {
    override var removeAfterBattle = false
    override var name = "CurseIsPoison"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.MagBuff
    override var iconName = "poison_explosion"

    override fun onAttached(model: Model) {
        super.onAttached(model)
        // Set on every attach, which overrides the duration and derived flag that a spreader's
        // copy would carry.
        duration = -1
        derived = false
    }

    override fun onAddPerk(perk: Perk?) {
        if (perk?.statusEffectType == EStatusEffectType.Nerf) {
            // Nothing is added when the nerf has no model attached yet.
            perk.modelAttached?.let {
                val info = StatChangeInfo().also {
                    it.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
                    it.amount = 1
                    it.amountMax = 1
                    it.amountPercent = 10
                    it.dmgType = EDmgType.Blight
                    // The poison lasts exactly as long as the nerf that triggered it.
                    it.duration = perk.duration
                    it.accuracy = 999
                }
                val dot = Poisoned(info)

                // Marked derived so that spreaders skip this poison.
                dot.derived = true
                it.addPerk(dot)
            }
        }
    }
}
