/*
 * Moves play to the given room in the model-change phase by passing its settings to
 * Global.setRoom; it has no motion phase.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room

class CSetRoom (room: Room) : Command()
{
    override val hasMotion = false
    override var name = "Set Room"
    /**
     * Defaults to arriving through a door; fromDir stays null and debug and fastTravel false
     * unless the caller sets them.
     */
    var arriveType = Room.EArriveType.EMoveFromDoor
    var roomModel = room
    var debug = false
    var fromDir :ModelDir? = null
    var fastTravel = false
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // Every setting is forwarded to Global.setRoom with increaseTurn set to true.
        Global.setRoom(roomModel, arriveType, debug = debug , increaseTurn = true, fromDir = fromDir, fastTravel = fastTravel)
    }
    override fun reset() {

    }
}
