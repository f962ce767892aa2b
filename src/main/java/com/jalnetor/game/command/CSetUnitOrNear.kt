/*
 * Moves a unit onto the empty floor nearest a target coordinate, animates the move and can put the
 * unit back. applyModelChange turns a floor into the unit on it, picks the target floor and
 * records the origin coordinate and floor. It moves the unit only when that floor is empty, and
 * then sets applied. applyMotion acts only once applied is set, and each of its paths ends in
 * onCommandDone. undo relies on fromFloor from applyModelChange, so it must run after it.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.then

class CSetUnitOrNear(var modelFrom: Model?, var to:Coord): Command() {
    override var name: String = "Set Unit or Near"

    override val hasMotion: Boolean
        get() = true

    /**
     * applyMotion reads these flags to pick the animation, and fall takes priority over showMove.
     */
    var showMove: Boolean = false
    var rndOutsideTargets: Boolean = false
    var rndInTargets: Boolean = false
    /**
     * This is set only when the unit was actually placed. Without it, applyMotion just finishes
     * the command.
     */
    var applied = false
    var fall: Boolean = false

    // performed
    lateinit var from: Coord
    /**
     * This is the floor under the unit before the move, and undo returns the unit there. It stays
     * null if no unit was found.
     */
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        if (modelFrom is FloorModel) { // a floor stands for the unit on it
            modelFrom = (modelFrom as FloorModel).content
        }
        // When no floor is found, nothing changes and applied stays false.
        var floorTo = Global.mc.currentRoom?.getEmptyFloorNear(to.xx,to.yy)
        if (floorTo != null)
        {
            toFloor = floorTo
            modelFrom?.let { mf ->
                from = Coord(mf.pos)
                fromFloor = mc.currentRoom?.get(from)

                // If the chosen floor is occupied, the unit stays put and applied stays false.
                if (floorTo.content == null) {
                    applied = true
                    Global.mc.currentRoom?.setUnit(mf, floorTo)
                    // The log records the requested coordinate, which may differ from the floor
                    // actually used.
                    LogManager.addLog(LogManager.ELogType.LOG_Set, mf, to)
                    cm.modelsChanged.add(mf)
                }
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (modelFrom is UnitModel && applied) {
            if (fall) {
                val fv = (modelFrom as UnitModel).view
                if (fv is UnitView) {
                        // The command completes only after both the rise and fall actions have
                        // run.
                        fv.addAction(fv.riseToSkyAction().then(fv.fallFromSkyAction()).then(ExtActions.execute{onCommandDone()} ))
                        return
                    }
                }
            else if(showMove)
            {
                val fv = (modelFrom as UnitModel).view
                if (fv is UnitView)
                {
                    toFloor?.let {
                        var x = ViewController.toX(it.xx, it.yy)
                        var y = ViewController.toY(it.xx, it.yy)
                        var z = ViewController.toZ(it.topHeight.h)
                        // logicalZ is only ever raised here, never lowered.
                        if(z > fv.logicalZ)
                            fv.logicalZ = z
                        fv.addAction(ExtActions.moveTo(x,y,z, 0.15f).then(ExtActions.execute{onCommandDone()} ))
                        return
                    }
                    onCommandDone()
                    return
                }
            }
            else
                modelFrom?.matchView()
        }
        onCommandDone()
    }

    override fun reset() {

    }

    override fun undo(): Boolean {
        super.undo()
        if(modelFrom is UnitModel)
        {
            if (fromFloor != null) {
                // fromFloor is non-null only if applyModelChange found a unit to move.
                Global.mc.currentRoom?.setUnit(modelFrom as UnitModel, fromFloor!!, true)
                (modelFrom as UnitModel).view?.match()
            }
        }
        return false
    }




}
