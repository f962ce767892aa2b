/*
 * Weakens a unit's hand accuracy and blocking. The constructor enrolls five Multiply modifiers
 * with value 50. On attach they are bound to five stats of a UnitModel, and on detach all are
 * deactivated. The keys passed to activateMod must match the "0" to "4" keys enrolled in init.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

class NumbHands : Perk() {
    override var name: String = "NumbHands"
    override var iconName: String = "numb_hands"
    override var removeAfterBattle: Boolean = true

    init {
        // One multiplier per affected stat, keyed "0".."4"
        for (i in 0..4) {
            enrollMod(i.toString(), 50, StatModifier.EModType.Multiply)
        }
    }

    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    override fun onAttached(model: Model) {
        super.onAttached(model)
        // A non-unit attach returns here, so no modifier is activated even though all five stay
        // enrolled.
        val effectedModel = modelAttached as? UnitModel ?: return
        activateMod(effectedModel, "0", EStat.MAIN_HAND_RANGED_ACC)
        activateMod(effectedModel, "1", EStat.MAIN_HAND_ACC)
        activateMod(effectedModel, "2", EStat.OFF_HAND_RANGED_ACC)
        activateMod(effectedModel, "3", EStat.OFF_HAND_ACC)
        activateMod(effectedModel, "4", EStat.BLOCK)
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        // Runs after the base detach and whatever the model type, so a non-unit simply has nothing
        // active to clear.
        deactivateMods()
    }
}
