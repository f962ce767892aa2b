/*
 * Card needing no target that calls healAll with factor 0.35 on each party in Global.mc.parties,
 * not only the current one. Its region comes from CardGenerator.getMembers for the current room.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel

class HealCard : CardGenerator.ActionCard() {
    override var name: String = "heal"
    override var shortName: String = "Heal"


    override var needInput: Boolean = false
    override fun apply(coord: Coord?): Boolean {
        Global.mc.parties?.forEach {
            it.healAll(.35f)
        }
        return true
    }
    override fun getApplyRegion(coord: Coord?): List<FloorModel>? = CardGenerator.getMembers(Global.mc.currentRoom)
}
