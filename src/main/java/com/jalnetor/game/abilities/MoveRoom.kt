/*
 * An ability for leaving the current room through the door in one direction. It finds the door
 * device on the current room's door floor for that direction, and if the door leads to a room it
 * runs CSetRoom as a fast-travel teleport arrival.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.view.Dir

open class MoveRoom(var dir: Dir): StaticAbility() {
    init {
        info.run {
            name = "MoveToRoom" + dir
            iconName = "dir_" + dir
            shortName = "Move"
            apCost = 0
        }
    }

    /**
     * Holds the room found by the last lookup; it is cleared after a successful move.
     */
    var room: Room? = null

    /**
     * Ignores the owner and every flag and relies only on the door lookup.
     */
    override fun isAvailable(owner: UnitModel?, skipAP: Boolean, skipMana: Boolean, skipCoolingTime: Boolean, skipCharge: Boolean, skipArrow: Boolean, showMessage: Boolean, skipRestriction: Boolean, ignoreMetaState: Boolean): Boolean {
        return isAvailable()
    }

    fun isAvailable(): Boolean {
        // The direction is converted to a model direction to index doorFloors; no room, an index
        // out of range or a device that is not a door gives null.
        val door = Global.mc.currentRoom?.doorFloors?.getOrNull(Dir.get(dir.v).toModelDir().v)?.deviceOnFloor as? DoorDevice
        room = door?.getRoomToMove()
        return room != null
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        // The door is looked up again here, so execute does not depend on an earlier availability
        // check.
        val door = Global.mc.currentRoom?.doorFloors?.getOrNull(Dir.get(dir.v).toModelDir().v)?.deviceOnFloor as? DoorDevice
        val roomToMove = door?.getRoomToMove()
        room = roomToMove
        if(roomToMove != null) {
            Global.cm.runCommand(CSetRoom(roomToMove).also { it.debug = Global.debug; it.fastTravel = true; it.arriveType = Room.EArriveType.ETeleport })
            room = null
        }
    }
}
