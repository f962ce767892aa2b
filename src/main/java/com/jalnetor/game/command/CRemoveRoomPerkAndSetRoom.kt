/*
 * Prepares a room change. It detaches the current room's turn perks and clears the units-lit flag.
 * It then queues a slow lighting initialisation followed by CSetRoom on the command manager's
 * afterCommandQueue. The arrival type, debug flag and direction are copied into CSetRoom when this
 * command is applied, so changes made before then carry over.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room

class CRemoveRoomPerkAndSetRoom(room: Room): Command(){
    var roomModel: Room;
    override var name = "Set Room"
    var fromDir: ModelDir? = null;
    var arriveType = Room.EArriveType.EMoveFromDoor;
    var debug = false;
    override val hasMotion = false;

    init {
        roomModel = room
    }


    override fun applyModelChange(mc: ModelController, cm:CommandManager) {
        super.applyModelChange(mc, cm)

        Global.mc.currentRoom?.turnPerks?.forEach {
            it.dettach()
        }

        LightingManager.litUnits = false;

        // Queued before CSetRoom, so lighting initialisation comes first in that queue.
        cm.afterCommandQueue.add(CInitiateLighting().apply {
            slow = true
        })

        cm.afterCommandQueue.add(CSetRoom(roomModel).apply {
            // The this@ label reads the outer command's fields, because CSetRoom has properties
            // with the same names.
            arriveType = this@CRemoveRoomPerkAndSetRoom.arriveType;
            debug = this@CRemoveRoomPerkAndSetRoom.debug;
            fromDir = this@CRemoveRoomPerkAndSetRoom.fromDir
        })

    }

    override fun reset() {

    }
}
