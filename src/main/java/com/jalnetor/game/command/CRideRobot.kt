/*
 * Puts a unit into its vehicle by calling setVehicle on its VehicleOwner perk during the model
 * change, then ends the motion at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.passivePerk.VehicleOwner

class CRideRobot (unit: UnitModel) : Command(){
    override fun reset() {
    }

    override var name = "CRideRobot"
    override val hasMotion = true
    var unit: UnitModel? =unit

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // A null unit, or one without a VehicleOwner perk, is left unchanged.
        unit?.let {
            (it.findPerk{it is VehicleOwner} as? VehicleOwner)?.setVehicle()
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        onCommandDone()
    }
}
