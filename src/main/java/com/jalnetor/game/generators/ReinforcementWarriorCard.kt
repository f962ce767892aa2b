/*
 * Card that creates two temporary, player-controlled Warrior units at the party's mean level and
 * adds both to the player party. It then removes every member from the room and places the party
 * again at the entry door as a teleport arrival. Apply returns false only when there is no current
 * room.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView

class ReinforcementWarriorCard : CardGenerator.ActionCard() {
    override var name: String = "reinforcement_warrior"
    override var shortName: String = "Warrior"


    override var needInput: Boolean = false
    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom ?: return false
        val party = Global.mc.playerParty
        val level = party?.meanLevel

        // level is null when there is no player party, and createUnit receives it as it is.
        val unit1 = UnitGenerator.createUnit("Warrior", level, true)?.apply {
            controlled = EControlled.PLAYER
            noCount = true
            temporal = true
        }
        val unit2 = UnitGenerator.createUnit("Warrior", level, true)?.apply {
            controlled = EControlled.PLAYER
            noCount = true
            temporal = true
        }
        party?.addMember(unit1)
        party?.addMember(unit2)

        val dir = ModelDir[room.fromDoorIndex]

        // Highlights are cleared before placement and restored after, so the marked tiles match
        // the new party layout.
        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = false }
        Global.mc.playerParty?.members?.forEach { it.removeFromRoom() }
        room.setPlayerParty(Global.mc.playerParty, dir.ordinal, Room.EArriveType.ETeleport, true)
        Global.mc.playerParty?.members?.forEach { it.matchView() }
        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }

        return true
    }
}
