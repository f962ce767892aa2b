/*
 * Takes a model out of the current room. The model phase clears onRoom and unlinks a unit from the
 * floor at its coordinates or from its party. It then removes the model from the room and from the
 * set of running animations. The motion phase refreshes the view and completes.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel

class CRemove(model: Model): Command(){
    override val hasMotion = true;
    override var name = "Remove"
    var floor: FloorModel? = null;
    var caster: Model? = null;
    var applied = false;
    lateinit var model: Model

    init {
        this.model = model
    }

    override fun reset() {

    }

    override fun applyModelChange(mc: ModelController, cm:CommandManager) {
        super.applyModelChange(mc, cm)

        // detach the model from its floor or party, then remove it from the room

        model.onRoom = false
        // The room comes from Global.mc, not the mc parameter; floor stays null when there is no
        // current room.
        floor = Global.mc.currentRoom?.get(model.xx, model.yy);
        (model as? UnitModel)?.let { unit ->

            //remove from floor
            floor?.let { floor ->
                if(floor.deviceOnFloor == unit) {
                    // A unit in the deviceOnFloor slot is removed as a device only when it is a
                    // DeviceModel.
                    if(model is DeviceModel){
                        Global.mc.currentRoom?.removeDevice(model as DeviceModel)
                    }
                } else if(floor.deviceInFloor == unit){
                    floor.deviceInFloor = null;
                } else {
                    // A unit in neither floor slot is treated as a party member.
                    unit.party?.removeMember(unit)
                }
            }

            // Runs for every unit, even when no floor was found.
            unit.matchView()
        }
        Global.mc.currentRoom?.remove(model)
        Global.cm.modelsAnimRunning.remove(model)
    }

    override fun applyMotion(cm:CommandManager){
        super.applyMotion(cm)

        // The view is matched after onRoom was cleared in the model phase.
        model.view?.let { (it).match() }
        onCommandDone()
    }



}
