/*
 * Weakens a unit's hit and block stats and turns it to a random facing at the end of each phase.
 * Five Multiply modifiers of value 50 are enrolled under the keys "0" to "4". On attach to a
 * UnitModel, each key is activated on one stat, and all of them are deactivated on detach.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

class Dizzy : Perk() {
    override fun phaseEndAction() {
        super.phaseEndAction()
         // nextInt(3) gives an index from 0 to 2, so the facing is picked from the first three
         // ModelDir entries; matchView then brings the view in line with the new direction.
         modelAttached?.modelDir = ModelDir[Randomizer.static.nextInt(3)]
        modelAttached?.matchView()
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "0", EStat.MAIN_HAND_RANGED_ACC) }
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "1", EStat.MAIN_HAND_ACC) }
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "2", EStat.OFF_HAND_RANGED_ACC) }
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "3", EStat.OFF_HAND_ACC) }
        modelAttached?.let { it as? UnitModel }?.let { activateMod(it, "4", EStat.BLOCK) }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        deactivateMods()
    }


    override var removeAfterBattle = true


    override var perkType: Perk.EPerkType = Perk.EPerkType.StatusEffect
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.Nerf
    override var name = "Dizzy"


    init {
        repeat(5) {
            enrollMod(it.toString(), 50, StatModifier.EModType.Multiply)
        }
    }
}
