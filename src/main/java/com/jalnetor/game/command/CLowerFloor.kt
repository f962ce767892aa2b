/*
 * Lowers a floor tile by one step in applyModelChange and refreshes its view, while applyMotion
 * starts no animation and reports completion straight away.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel

class CLowerFloor(floor: FloorModel, var updateWater: Boolean) : Command() {
    var floorModel:FloorModel = floor
    override var name: String = "LowerFloor"
    override val hasMotion: Boolean = true
    var applyToUnit = false
    var applied = false
    override fun reset() {

    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // The step size is fixed at 1, and updateWater comes unchanged from the constructor.
        floorModel.lowerAndUpdateView(1,mc.currentRoom, updateWater =  updateWater)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        onCommandDone()
    }
}
