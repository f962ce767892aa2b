/*
 * Lowers a unit's DEF by amount through a modifier enrolled under the key "DEF" at construction.
 * The modifier is activated when the perk attaches to a UnitModel and deactivated on detach.
 * Stacking passes another -amount into that same modifier and activates it again, and the perk is
 * dropped after battle.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat

class ArmorCrushed(var amount: Int) : Perk() {
    override fun isSamePerk(otherPerk: Perk?): Boolean {
        // Two perks count as the same only when their amounts match, so ArmorCrushed(3) and
        // ArmorCrushed(5) are kept apart.
        return otherPerk is ArmorCrushed && amount == otherPerk.amount
    }

    override var name = "ArmorCrushed"

    override fun onAttached(model: Model) {
        super.onAttached(model)
        val unitModel = modelAttached as? UnitModel
        if(unitModel!=null){
            activateMod(unitModel, "DEF", EStat.DEF)

        }
    }

    override fun onDettached(attached: Model?) {
        deactivateMods()
        super.onDettached(attached)
    }

    override var removeAfterBattle = true
    override fun onStacked(stackPerk: Perk) {
        val mod = getMod("DEF")
        mod?.add( -amount)
        val model = modelAttached as? UnitModel
        if(model!=null){
            activateMod(model, "DEF", EStat.DEF)
            model.showMessage(getNameToShow())
        }
    }

    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.PhyNerf
    override var iconName = "phy_nerf"
    init {
        stackable = true
        enrollMod("DEF", -amount)
    }
}
