/*
 * A door that moves the world to the next level whenever something arrives outside battle; in
 * battle arrivals do nothing, and the base door's undo, party and caster checks are skipped.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global.mc
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class NextDungeonDoor : DoorDevice() {

    init {
        name = "next_dungeon_door"
        iconType = PathComputer.EIconType.NextLevelDoor
    }

    override fun setRoom(floor: FloorModel) {
        mc.world?.setNextLevel()
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        if (mc.metaState != Environment.EMetaState.Battle) {
            setRoom(floor)
        }
    }
}
