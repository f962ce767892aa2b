/*
 * Card needing no target that calls healAll with factor 1f on the current party only. Its apply
 * region is whatever CardGenerator.getMembers returns for the current room.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel

class HealAllCard : CardGenerator.ActionCard() {
    override var name: String = "heal_all"
    override var shortName: String = "H all"

    override var needInput: Boolean = false
    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentParty?.healAll(1f)
        return true
    }
    override fun getApplyRegion(coord: Coord?): List<FloorModel>? = CardGenerator.getMembers(Global.mc.currentRoom)
}
