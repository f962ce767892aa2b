/*
 * Works as a pressure button that links a unit on its floor to a linked device or to the contents
 * of its neighbors. Arrival queues a CActivateDevice command and sets pressed after a short delay.
 * Leaving clears pressed after a longer delay. matchView turns pressed into the attack or idle
 * animation. On activation by the unit standing on it, the button activates deviceToActivate, or,
 * if none is set, the contents of the four adjacent floors. The region and stat-change queries
 * forward the same way: to a linked unit if there is one, otherwise to the first adjacent unit
 * that returns a result.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CActivateDevice
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import ktx.collections.set

class TrapButtonModel: DeviceModel() {
    init {
        bottomVUName = "button_up"
        bottomNames[EAnim.ATTACK] = "button_down"
        name = "trap_button"
        hazardLevel = DeviceModel.EHazardLevel.CanHaveSideEffect
    }
    var pressed: Boolean = false
    var deviceToActivate: Model? = null
    @Transient
    private var releaseJob: Job? = null
    fun setDest(){
        bottomVUName = "dest_button_up"
        bottomNames[EAnim.ATTACK] = "dest_button_down"
    }
    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        matchView()
        super.onUnitArrived(unit, floor, floorFrom, undo)
        if(!undo) {
            Global.cm.afterCommandQueue.add(CActivateDevice(unit as? UnitModel, this))
            releaseJob?.cancel()
            KtxAsync.launch(handler){
                pressed = true
                // The delay scales with ffModInv; for example, at 0.5 the wait is 75 ms. Pressing
                // takes 150 base, release takes 300.
                delay((150L * ViewController.ffModInv).toLong())
                matchView()
            }
        }
    }
    override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        // A linked device that is not a UnitModel is skipped here, and the adjacent floors are
        // searched instead.
        deviceToActivate?.let {
            if(it is UnitModel) {
                return it.getActivatedStatChangeInfo(info)
            }
        }
        // Indices 0 to 3 cover the four ModelDir directions; the first adjacent unit giving a
        // non-null result wins.
        for(i in 0..3){
            val unit = nearFloor(ModelDir[i], Global.mc.currentRoom)?.content
            if(unit != null && unit is UnitModel){
                unit.getActivatedStatChangeInfo(info)?.apply {return this}
            }
        }
        return null
    }
    override fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean, activator: UnitModel?): List<ModelNode>? {
        deviceToActivate?.let {
            if(it is UnitModel) {
                return it.getActivatedRegion(info, activator = activator)
            }
        }
        for(i in 0..3){
            val unit = nearFloor(ModelDir[i], Global.mc.currentRoom)?.content
            if(unit != null && unit is UnitModel){
                unit.getActivatedRegion(info, showTrajectory, activator)?.apply {return this}
            }
        }
        return null
    }
    override fun onUnitLeave(unit: Model, floor: Model, undo: Boolean) {
        super.onUnitLeave(unit, floor, undo)
        if(!undo) {
            releaseJob?.cancel()
            releaseJob = KtxAsync.launch(handler) {
                delay((300L * ViewController.ffModInv).toLong())
                pressed = false
                matchView()
            }
        }
    }
    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // Nothing further happens unless the activator is the content of the button's own floor.
        if(floor()?.content == activator) {
            deviceToActivate?.apply {
                onActivated(activator)
                // use() is called only on the linked path; activating the neighbors does not call
                // it.
                this@TrapButtonModel.use()
            } ?: kotlin.run{
                for(i in 0..3) {
                    nearFloor(ModelDir[i], Global.mc.currentRoom)?.content?.onActivated(activator)
                }
            }
        }
    }
    override fun matchView() {
        currAnim = if(pressed) EAnim.ATTACK else EAnim.IDLE
        super.matchView()
    }
}
