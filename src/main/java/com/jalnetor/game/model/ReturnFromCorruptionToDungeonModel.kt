/*
 * A portal device whose activation throws back the current dungeon's corruption, then returns to
 * the previous room, if one is recorded, by removing its room perk and arriving by teleport.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.command.CRemoveRoomPerkAndSetRoom

class ReturnFromCorruptionToDungeonModel(): UnitModel() {
    init {
        name = "portal_to_dungeon"
        unitType = EUnitType.DEVICE
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Global.mc.currentDungeon?.throwBackCorruption()
        Global.mc.currentDungeon?.roomBefore?.let { room -> Global.cm.runCommands(
            CRemoveRoomPerkAndSetRoom(room).apply { arriveType = Room.EArriveType.ETeleport }
        ) }
    }
}
