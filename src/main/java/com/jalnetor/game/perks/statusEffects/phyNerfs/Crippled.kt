/*
 * Cuts a unit's MOVE stat by 2 through the modifier enrolled under "cripple". It is activated on
 * attach to a UnitModel, deactivated after the base detach, and removed after battle.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

class Crippled : Perk() {
    override fun onAttached(model: Model) {
        super.onAttached(model)
        // Uses modelAttached after the base call, not the parameter, so a model that is not a
        // UnitModel gets no modifier.
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "cripple", EStat.MOVE) }

    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        deactivateMods()
    }

    override var removeAfterBattle = true
    var mod = StatModifier(this, -2, StatModifier.EModType.Add)


    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    override var name = "Crippled"
    override var iconName = "crippled"
    init {
        enrollMod("cripple", -2)

    }
}
