/*
 * Affects every ally of the current party: each loses its first perk named Poisoned and receives a
 * ToxinResistance perk set to be removed after battle. The floors those allies stand on form the
 * apply region.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel

class CleanseAllyCard : ActionCard() {
    override var needInput = false
    override var name = "cleanse_ally"
    override var shortName = "Clns"

    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentParty?.allies?.forEach{
            // Only the first match is detached, so a second Poisoned perk on the same ally would
            // remain.
            val poison = it.perks?.firstOrNull { p->p.name == "Poisoned"  }
            poison?.dettach()
            val perk = PerkGenerator.createPerk("ToxinResistance", 1)?.apply{removeAfterBattle = true}
            perk?.let{
                    it1 -> it.addPerk(it1, -1)
            }
        }
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return Global.mc.currentParty?.allies?.map{it.floor()}?.filterIsInstance<FloorModel>()
    }
}
