/*
 * Moves the player party to another entrance of the current room and turns the room's parties to
 * face them. isAvailable reports whether the room has a start position floor and a door on the
 * side opposite the arrival door, or on either side next to it. apply and getApplyRegion choose
 * the door identically: the opposite of fromDoorIndex first, then (fromDoorIndex + 1) % 4, then
 * (fromDoorIndex + 3) % 4. apply clears the spawn markers, lifts the units out of the room,
 * re-places the player party by teleport and regroups every party. It then saves the new door as
 * fromDoorIndex. getApplyRegion previews the start floors for that door.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView
import kotlin.math.max

class InvertPositionCard: CardGenerator.ActionCard() {
    override var name: String = "invert_position"
    override var shortName: String = "Invert"
    override var needInput: Boolean = false

    /**
     * Returns true as soon as one checked door floor exists; otherwise it can show a localized
     * message for 2 seconds before returning false.
     */
    override fun isAvailable(showMessage: Boolean): Boolean {
        val room = Global.mc.currentRoom
        if(room?.startPositionFloor != null) {
            // The % 4 keeps indices in 0..3; for example, ordinal 3 plus 1 wraps to 0.
            var dir = ModelDir.get(room.fromDoorIndex).opposite()
            if(room.doorFloors[dir.ordinal] != null) return true
            else if(room.doorFloors[(dir.ordinal + 1) % 4] != null) return true
            else if(room.doorFloors[(dir.ordinal + 3) % 4] != null) return true
        }
        if(showMessage) MessageManager.showBigMessage(I18NManager.getCardNotAvailable("invert_position"), 2.0f)
        return false
    }

    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom
        if(room != null) {
            if(room.startPositionFloor != null) {
                // Fallback example: with fromDoorIndex 1, the opposite door is tried first, then
                // index 2, then index 0.
                var dir = ModelDir.get(room.fromDoorIndex).opposite()
                var floor = room.doorFloors[dir.ordinal]
                if (floor == null) {
                    dir = ModelDir.get((room.fromDoorIndex + 1) % 4)
                    floor = room.doorFloors[dir.ordinal]
                    if (floor == null) {
                        dir = ModelDir.get((room.fromDoorIndex + 3) % 4)
                        floor = room.doorFloors[dir.ordinal]
                    }
                }
                if (floor != null) {
                    // Spawn markers are switched off before anyone moves and switched back on at
                    // the end, so they follow the new positions.
                    room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = false }
                    Global.mc.playerParty?.members?.forEach {
                        it.removeFromRoom()
                    }
                    // Every unit of type CHAR in any room party is also taken out of the room
                    // before the player party is re-placed.
                    room.parties?.forEach { party ->
                        party.members.forEach{ unit ->
                            if(unit.unitType == EUnitType.CHAR) unit.removeFromRoom()
                        }
                    }
                    // The party arrives by ETeleport at the chosen door's index.
                    room.setPlayerParty(Global.mc.playerParty, dir.ordinal, Room.EArriveType.ETeleport)
                    room.parties.forEach{ party ->
                        party.setEnemyFormation(room, floor, dir.opposite(), null, true)
                        party.members.forEach {
                            it.modelDir = dir
                            it.matchView()
                        }
                    }
                    Global.mc.playerParty?.members?.forEach {
                        it.matchView()
                    }
                    // Saving the chosen door makes it the new arrival side, so the next use
                    // searches from its opposite.
                    room.fromDoorIndex = dir.ordinal
                }
            }
            // This runs even when no door was found, so the markers cleared earlier, or never
            // cleared, end up on.
            room.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }
        }
        // Returns false even when the party was moved.
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        val room = Global.mc.currentRoom
        // Without a player party, size defaults to 1. max(8, size) makes the preview cover at
        // least 8 floors: 5 members give 8, and 10 members give 10.
        val size = Global.mc.playerParty?.members?.size ?: 1
        if(room != null && room.startPositionFloor != null) {
            var dir = ModelDir.get(room.fromDoorIndex).opposite()
            var floor = room.doorFloors[dir.ordinal]
            if (floor == null) {
                dir = ModelDir.get((room.fromDoorIndex + 1) % 4)
                floor = room.doorFloors[dir.ordinal]
                if (floor == null) {
                    dir = ModelDir.get((room.fromDoorIndex + 3) % 4)
                    floor = room.doorFloors[dir.ordinal]
                }
            }
            if (floor != null) {
                // getOrNull avoids an out-of-range index; with no start position on that side, the
                // floors come from room.getFloors instead.
                val startPosition = room.startPositions.getOrNull(dir.ordinal)
                return if (startPosition != null) room.getStartPositions(startPosition, dir.opposite(), max(8, size), true)
                else room.getFloors(dir, max(8, size), true, Global.mc.playerParty).toMutableList()
            }
        }
        // Returns null when there is no room, no start position floor, or none of the three doors.
        return null
    }
}
