/*
 * Raises one floor model during the model phase, in the controller's current room, and can refresh
 * water as well. It has no animation of its own, so its motion step completes as soon as it
 * starts.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel

class CRaiseFloor(floor: FloorModel, updateWater:Boolean): Command(){
    override var name = "RaiseFloor";
    var applied = false;
    var floorModel = floor;
    var updateWater = updateWater;
    var applyToUnit: Boolean = false;
    override val hasMotion: Boolean = true

    override fun applyModelChange(mc: ModelController, cm:CommandManager) {
        super.applyModelChange(mc, cm)
        // Passes times = 1 and forwards updateWater unchanged.
        floorModel.raiseAndUpdateView(times = 1, room = mc.currentRoom, updateWater = this.updateWater)
    }

    override fun applyMotion(cm: CommandManager){
        super.applyMotion(cm)
        // Motion ends immediately because the view was already updated in the model phase.
        onCommandDone()
    }
    override fun reset() {

    }
}
