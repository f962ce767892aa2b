/*
 * A floor device that moves a unit stepping on it to a target floor and then damages it there. Its
 * region and stat-change queries look through to the device on the target floor while that floor
 * is empty. They stop at another wind or teleport trap, so previews never chain from one trap into
 * the next. onUnitArrived activates the trap once, then queues the move and the damage, in that
 * order.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CSetUnit
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

class WindTrapModel : DeviceModel() {
    init {
        name = "wind_trap"
        bottomVUName = "wind_trap"
        hazardLevel = EHazardLevel.CanHaveSideEffect
    }

    override fun getActivatedRegion(
        info: StatChangeInfo?,
        showTrajectory: Boolean,
        activator: UnitModel?
    ): List<ModelNode>? {
        val targetFloor: FloorModel? = targetFloor
        var activatedNodes: List<ModelNode>? = null
        if (targetFloor != null) {
            if (targetFloor.deviceOnFloor != null) {
                if (targetFloor.content == null) {
                    val deviceOnFloor = targetFloor.deviceOnFloor

                    val deviceName = deviceOnFloor?.name
                    // Another wind or teleport trap is not expanded; only the target floor itself
                    // is returned, marked as target.
                    if (deviceName != null && deviceName.equalsAmong("wind_trap", "teleport_trap"))
                        return mutableListOf<ModelNode>(ModelNode(targetFloor, null, 0).also { it.isTarget = true })

                    // If the target device returns a null region, the safe call makes the whole
                    // result null, not just the target node.
                    activatedNodes =
                        deviceOnFloor?.getActivatedRegion(info, activator = activator)?.plus(
                            ModelNode(targetFloor, null, 0).also { node -> node.isTarget = true })
                }
            }
        }

        return activatedNodes
    }

    override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        val targetFloor: FloorModel? = targetFloor

        return if (targetFloor != null) {
            if (targetFloor.content == null && targetFloor.deviceOnFloor != null) {
                val deviceOnFloor = targetFloor.deviceOnFloor

                val deviceName = deviceOnFloor?.name
                // Matches the region rule: another wind or teleport trap on the target contributes
                // no stat change.
                if (deviceName != null && deviceName.equalsAmong("wind_trap", "teleport_trap"))
                    return null

                deviceOnFloor?.getActivatedStatChangeInfo(info)
            } else
                null

        } else
            null
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        matchView()

        // Activation happens before the target checks below, so the trap is spent even when no
        // move follows.
        if (undo || activated)
            return
        activateAndAddToCM()

        var targetFloor: FloorModel? = targetFloor
        if (targetFloor == null)
            // Falls back to a random empty floor of the current room; the check below still
            // compares against the property, not this fallback.
            targetFloor = Global.mc.currentRoom?.rndEmptyFloor

        if (floorFrom == this.targetFloor)
            return

        /** Teleport and Damage */
        if (targetFloor != null) {
            if (targetFloor?.content == null) {
                // The move is queued first, so the damage command, which is aimed at the target
                // floor rather than at the unit, finds the unit already there.
                Global.cm.afterCommandQueue.add(CSetUnit(floor, targetFloor).also { it.fall = true })

                Global.cm.afterCommandQueue.add(CStatChange(targetFloor, null, StatChangeInfo().also {
                    it.accuracy = 500

                    // Both a flat 5 and 20 percent are set; the MaxAbsRelHP amount type decides
                    // how they combine.
                    it.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
                    it.amount = 5
                    it.amountPercent = 20

                    it.dmgType = EDmgType.PhysicalMelee
                    it.statChangeType = EStatChangeType.Damaging
                }, true).also { it.unGuardable = true })
            }
        }
    }
}
