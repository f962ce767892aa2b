/*
 * Status effect that lowers MOVE for walking units on water. The "move" mod is enrolled with a
 * starting value and then rebuilt by updateStat on attach and whenever any perk is added or
 * removed, since those can change the base MOVE it is computed from. On detach, all mods are
 * deactivated.
 */
package com.jalnetor.game.perks.statusEffects

import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import kotlin.math.min

class OnWater : Perk() {
    override var removeAfterBattle = false
    override var name = "OnWater"
    override var iconName = "on_water"
    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.OnWater

    init {
        enrollMod("move", -1)
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        updateStat()
    }

    override fun onPerkAdded(perk: Perk?) {
        super.onPerkAdded(perk)
        updateStat()
    }

    override fun onPerkRemoved(perk: Perk?) {
        super.onPerkRemoved(perk)
        updateStat()
    }

    fun updateStat(){
        val model = modelAttached
        if(model is UnitModel && model.moveType == EMoveType.Walk) {
            val mod = getMod("move")
            // The old penalty is taken off first, so the MOVE read next does not include this
            // perk's own reduction.
            mod?.removeFromStat()
            val moveStat = model.get(EStat.MOVE)
            // Worked values: MOVE 5 gives min(4,2)=2, leaving 3. MOVE 3 gives 1. MOVE 1 gives 0,
            // so no penalty and MOVE never drops below 1.
            val diff = min(moveStat-1, moveStat/2)
            if(diff > 0){
                mod?.update(this, -diff, -diff)
                activateMod(model, "move", EStat.MOVE, false )
            }
        } else {
            // Units that do not walk get no penalty.
            getMod("move")?.removeFromStat()
        }
    }

    fun removeMoveMod(){
        deactivateMod("move", false)
    }

    override fun onDettached(attached: Model?) {
        deactivateMods(false)
        super.onDettached(attached)
    }
}
