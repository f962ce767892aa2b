/*
 * Passive perk that, once attached to a unit, builds a SteelGolem at the perk's level and swaps
 * the owner out for it. The golem carries a Vehicle perk that points back to the owner and is held
 * in the shared robot field. createVehicle runs before setVehicle in onAttached, and it first
 * calls removeVehicle so that an earlier golem is taken down before a new one replaces it.
 * removeVehicle undoes the swap by putting the owner back into the golem's party and onto its
 * floor.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.TimeLimit

class VehicleOwner : Perk() {
    /**
     * The perk stays on the unit after battle, so the golem setup survives between battles.
     */
    override var removeAfterBattle = false
    override var name = "VehicleOwner"
    override var perkType = EPerkType.Passive
    var robot: UnitModel? = null

    var levelForLevel = arrayOf(6, 8, 9, 10, 11, 12, 13, 14, 15, 16)

    fun createVehicle() {
        removeVehicle()
        // If createUnit returns null, robot stays null and setVehicle does nothing.
        robot = UnitGenerator.createUnit("SteelGolem", level)?.apply {
            addPerk(Vehicle().apply {
                vehicleOwner = this@VehicleOwner.modelAttached as? UnitModel
            })
        }
    }

    fun setVehicle() {
        (modelAttached as? UnitModel)?.let { unitModel ->
            robot?.takeIf { !it.isDead }?.let { robot ->
                val floor = unitModel.floor()
                val party = unitModel.party
                unitModel.apply {
                    state = EUnitState.NOTACTIVE
                    robot.addPerk(TimeLimit(3))
                    // With no floor, the owner is still made NOTACTIVE and selection still moves,
                    // but no swap in party or room takes place.
                    if (floor != null) {
                        party?.exchangeMember(unitModel, robot)
                        unitModel.removeFromRoom()
                        unitModel.onRoom = false
                        // Inside apply, this is the owner unit, so the owner's running animation
                        // entry is dropped.
                        Global.cm.modelsAnimRunning.remove(this)
                        unitModel.matchView()
                        Global.mc.currentRoom?.setUnit(robot, floor)
                        if(InputManager.inGame) robot.matchView()
                    }
                    // Selection moves to the golem only if the owner was the selected model.
                    if (Global.mc.selectedModel == unitModel) {
                        Global.mc.selectedModel = robot
                    }
                }
            }
        }
    }

    fun removeVehicle() {
        val robot = this.robot
        val unitModel = modelAttached as? UnitModel
        // The golem's floor is captured before it leaves the room, so the owner can return to that
        // spot.
        val floor = robot?.floor()
        robot?.let {
            val party = it.party
            party?.removeMember(robot)
            robot.removeFromRoom()
            robot.onRoom = false
            if(InputManager.inGame) robot.matchView()
            (modelAttached as? UnitModel)?.party?.removeMember(this.robot)
            unitModel?.let { unitModel ->
                party?.addMember(unitModel)
                floor?.let {
                    Global.mc.currentRoom?.setUnit(unitModel, it)
                }
            }

        }

    }


    override fun onAttached(model: Model) {
        super.onAttached(model)
        createVehicle()
        setVehicle()
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
    }
}
