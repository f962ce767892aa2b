/*
 * A door whose destination is always the current dungeon's base room, ignoring toMove and
 * roomToGo.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global.mc
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.model.Room

class DoorToWayPointDevice : DoorDevice() {

    init {
        iconType = PathComputer.EIconType.ExitDoor
    }

    override fun getRoomToMove(): Room? {
        return mc.currentDungeon?.baseRoom
    }
}
