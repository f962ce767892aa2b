/*
 * Card that needs no target and adds one temporary, player-controlled DragonCannon unit at the
 * party's mean level. It then takes every player-party member out of the current room and places
 * the party again at the entry door as a teleport arrival.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView

class DragonCannonCard : CardGenerator.ActionCard() {
    override var name: String = "dragon_cannon"
    override var shortName: String = "DragC"


    override var needInput: Boolean = false
    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom ?: return false
        val party = Global.mc.playerParty
        val level = party?.meanLevel

        val unit = UnitGenerator.createUnit("DragonCannon", level, true)?.apply {
            controlled = EControlled.PLAYER
            noCount = true
            temporal = true
        }
        party?.addMember(unit)

        val dir = ModelDir[room.fromDoorIndex]
        val coord = room.fromDoorFloor

        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = false }
        // Spawn highlights are switched off before the party is placed again and back on
        // afterwards. The re-read of playerPositions then marks the positions chosen by
        // setPlayerParty.
        Global.mc.playerParty?.members?.forEach { it.removeFromRoom() }
        room.setPlayerParty(party, dir.ordinal, Room.EArriveType.ETeleport, true)
        Global.mc.playerParty?.members?.forEach { it.matchView() }
        room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }

        return true
    }
}
