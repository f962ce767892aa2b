/*
 * Adds two temporary player-controlled Bowman units to the player party at the party's mean level.
 * It then re-places the whole party in the current room at the door it arrived through, so the
 * newcomers get positions beside the existing members. Spawn markers are cleared before the
 * re-placement and set again after it, as in the invert card.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView

class ReinforcementArcherCard: CardGenerator.ActionCard() {
    override var name: String = "reinforcement_archer"
    override var shortName: String = "Archer"
    override var needInput: Boolean = false

    override fun apply(coord: Coord?): Boolean {
        // Without a current room, the card fails before any unit is created.
        val room = Global.mc.currentRoom ?: return false
        val level = Global.mc.playerParty?.meanLevel
        // Each archer is flagged noCount and temporal and set to player control before it is
        // added.
        val character0 = UnitGenerator.createUnit("Bowman", level, true)?.apply {
            controlled = EControlled.PLAYER
            noCount = true
            temporal = true
        }
        val character1 = UnitGenerator.createUnit("Bowman", level, true)?.apply {
            controlled = EControlled.PLAYER
            noCount = true
            temporal = true
        }
        Global.mc.playerParty?.addMember(character0)
        Global.mc.playerParty?.addMember(character1)

        // Uses the arrival door itself rather than its opposite, so the party stays on the side it
        // came from.
        val dir = ModelDir.get(room.fromDoorIndex)
        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = false }
        // Every member is removed, not just the new ones, so setPlayerParty lays out the full
        // party from scratch.
        Global.mc.playerParty?.members?.forEach {
            it.removeFromRoom()
        }
        room.setPlayerParty(Global.mc.playerParty, dir.ordinal, Room.EArriveType.ETeleport, true)
        Global.mc.playerParty?.members?.forEach {
            it.matchView()
        }
        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }
        // Returns true once the party has been re-placed.
        return true
    }
}
