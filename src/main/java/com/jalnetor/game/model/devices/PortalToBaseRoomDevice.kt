/*
 * A portal that, on any non-undo arrival, queues a change to the current dungeon's base room;
 * nothing is queued when either is missing.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.mc
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class PortalToBaseRoomDevice : DeviceModel() {

    init {
        name = "portal_to_town"
        bottomVUName = null
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        if (!undo) {
            mc.currentDungeon?.baseRoom?.let {
                cm.afterCommandQueue.add(CSetRoom(it))
            }
        }
    }
}
