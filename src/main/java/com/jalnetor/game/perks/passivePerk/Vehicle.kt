/*
 * Ties a robot unit to the unit riding it, vehicleOwner. When the robot dies, a CGetOffRobot
 * command is scheduled to run afterwards. At battle end getOut runs directly: it swaps the owner
 * back into the robot's party place, takes the robot off the map and puts the owner on the robot's
 * tile.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.command.CGetOffRobot
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Vehicle : Perk() {
    override var name = "Vehicle"
    override var perkType = EPerkType.Passive
    override var removeAfterBattle = false
    var vehicleOwner: UnitModel? = null
    override fun onDead() {
        val robot = modelAttached
        if (robot != null) {
            Global.cm.runAfter(CGetOffRobot(robot))
        }
    }
    fun getOut() {
        val robot = modelAttached
        val owner = vehicleOwner
        val party = (robot as? UnitModel)?.party
        // With no owner recorded, nothing changes, not even the robot's room state; a missing
        // party only skips the member swap.
        if (owner != null)
        {
            if (party != null) {
                party.exchangeMember(robot as UnitModel, owner)
            }
            owner.state = EUnitState.ACTIVE
            // The tile is read before the robot is removed from the room, so the owner is placed
            // where the robot stood.
            val robotFloor = modelAttached?.floor()
            robot?.removeFromRoom()
            robot?.onRoom = false
            Global.cm.modelsAnimRunning.remove(robot)
            robot?.matchView()
            if (robotFloor != null) {
                Global.mc.currentRoom?.setUnit(owner, robotFloor)
                owner.matchView()
            }
            if (Global.mc.selectedModel == robot)
                Global.mc.selectedModel = owner
        }
    }
    override fun onBattleEnd(win: Boolean) {
        super.onBattleEnd(win)
        getOut()
    }
}
