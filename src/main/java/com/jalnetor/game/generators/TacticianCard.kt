/*
 * Card needing no target that has the current room add bonus positions for the current party and
 * mark player positions as spawn points. getApplyRegion previews those same bonus positions.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.view.FloorView

class TacticianCard : CardGenerator.ActionCard() {
    override var name: String = "tactician"
    override var shortName: String = "Tact"


    override var needInput: Boolean = false

    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom ?: return false
        // Without a current party nothing changes, yet apply still returns true; only a missing
        // room yields false.
        Global.mc.currentParty?.let {
            room.addBonusPositions(it)
            room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }
        }
        return true
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        val room = Global.mc.currentRoom ?: return null
        return Global.mc.currentParty?.let { room.getBonusPositions(it) }
    }
}
