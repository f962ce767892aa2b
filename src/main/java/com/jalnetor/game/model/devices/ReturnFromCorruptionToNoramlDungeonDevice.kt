/*
 * Calls throwBackCorruption on the current dungeon when a unit steps on this portal outside an
 * undo, then runs a command that moves the party back into the dungeon's earlier room.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.command.CRemoveRoomPerkAndSetRoom
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room

class ReturnFromCorruptionToNoramlDungeonDevice: DeviceModel() {
    init {
        name = "portal_to_dungeon"
        bottomVUName = "empty"
    }
    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        if(!undo) {
            Global.mc.currentDungeon?.throwBackCorruption()
            // With no current dungeon, or no earlier room, no room change is made; the arrive type
            // is set to teleport before the command runs.
            Global.mc.currentDungeon?.roomBefore?.let{
                Global.cm.runCommands(CRemoveRoomPerkAndSetRoom(it).also{it.arriveType = Room.EArriveType.ETeleport})
            }
        }
    }
}
