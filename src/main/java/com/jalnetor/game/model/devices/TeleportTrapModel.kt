/*
 * Moves an arriving unit, on the trap's first activation outside an undo, to its target floor, or
 * to a random empty floor of the current room when it has no target. The region and stat-change
 * queries give previews of where the unit will land. When the target floor is empty and holds a
 * device, they hand the query on to that device and add the target node. Wind and teleport traps
 * are not followed: only the target node is shown, with no stat change.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CSetUnit
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

class TeleportTrapModel: DeviceModel(){
    init{
        hazardLevel = EHazardLevel.CanHaveSideEffect
        name = "teleport_trap"
        bottomVUName = "teleport_trap"
    }
    override fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean, activator: UnitModel?): List<ModelNode>? {
        targetFloor?.apply target@{
            // A target that is occupied or has no device gives null, so nothing is previewed.
            if (content == null && deviceOnFloor != null) {
                deviceOnFloor?.let {
                    if (it.name?.equalsAmong("wind_trap", "teleport_trap") == true) {
                        if(showTrajectory) {
                            PathComputer.addTargetIndicator(0f, this)
                        }
                        return mutableListOf<ModelNode>(ModelNode(this, null, 0).also { it.isTarget = true })
                    }
                }
                // The region is the chained device's nodes plus the target node; if that device
                // returns null, so does this.
                return deviceOnFloor?.let{(it.getActivatedRegion(info, activator = activator))?.plus(
                    ModelNode(this@target, null, 0).also { it.isTarget = true })
                }
            }
        }
        return null
    }
    override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        targetFloor?.apply {
            if (content == null && deviceOnFloor != null) {
                deviceOnFloor?.let {
                    if (it.name?.equalsAmong("wind_trap", "teleport_trap") == true) {
                        return null
                    }
                }
                return deviceOnFloor?.let{(it.getActivatedStatChangeInfo(info))}
            }
        }
        return null
    }
    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        // The view is updated even during undo, so it stays in step with the restored state.
        matchView()
        if(!undo) {
            // An already activated trap does nothing on later arrivals.
            if (!activated) {
                activateAndAddToCM()
                val target = targetFloor ?: Global.mc.currentRoom?.rndEmptyFloor
                // a unit coming from the target floor is not sent back
                if (floorFrom != targetFloor && target != null && target.content == null) {
                    // The move is queued from the trap's floor and is made only if the destination
                    // is still empty.
                    Global.cm.afterCommandQueue.add(CSetUnit(floor, target))
                }
            }
        }
    }
    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
    }
}
