/*
 * Flies a model to the top of a destination model's tile in two phases. applyModelChange records
 * the start and end positions and the floors under them, turns the model along the move's dominant
 * axis and writes the new x and y into the model. applyMotion then uses those recorded values to
 * fly the unit's view there and signals completion when the flight ends. endMotion clears the
 * view's actions once a flight was started. Undo always returns false.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Action
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign
import ktx.actors.then
import kotlin.math.abs

class CFlyMove(
    var model: Model,
    var dest: Model) : Command() {
    /**
     * Set only in applyMotion, so endMotion can tell whether a flight is on the view; transient,
     * so it is left out of any serialization that honours that marker.
     */
    @Transient
    var moveAction: Action? = null
    lateinit var from: ModelPosition
    lateinit var to: ModelPosition
    var toFloor: FloorModel? = null
    var fromFloor: FloorModel? = null
    /**
     * Whatever stood on the destination floor when the model change was applied.
     */
    var toDodge: Model? = null
    override val hasMotion: Boolean
        get() = true
    override var name = "Fly move"

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        from = ModelPosition(model.pos)
        to = ModelPosition(dest.xx, dest.yy, dest.topHeight)
        fromFloor = mc.currentRoom?.get(from.xx, from.yy)
        toFloor = mc.currentRoom?.get(to.xx, to.yy)
        toDodge = toFloor?.content
        // When the recorded positions are equal, the facing and position stay unchanged and
        // applyMotion finishes at once.
        if (from != to) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "${model.pos} -> ${dest.pos}")
            // Face along the dominant axis of the move; east when there is no vertical offset either
            val dir: ModelDir
            // A tie goes to the vertical branch, so an offset of (2, -2) gives SOUTH and an offset
            // of (-3, 1) gives WEST.
            val mod = dest.pos.minus(model.pos)
            if (abs(mod.xx) > abs(mod.yy))
                dir = if (mod.xx > 0)
                    ModelDir.EAST
                else
                    ModelDir.WEST
            else
                dir = if (mod.yy > 0)
                    ModelDir.NORTH
                else if (mod.yy < 0)
                    ModelDir.SOUTH
                else
                    ModelDir.EAST


            model.modelDir = dir
            // Only x and y are written; the height stored in the model's position is left as it
            // was.
            model.pos.xx = dest.xx
            model.pos.yy = dest.yy
            cm.modelsChanged.add(model)
        }
    }

    override fun endMotion() {
        val view = model.view as UnitView
        if (moveAction != null) {
            view.clearActions()
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val view = model.view as UnitView
        if (from == to) {
            onCommandDone()
            return
        }
        view.drawShadow = false
        view.drawRipple = false
        view.floorState = UnitView.FloorState.onFloor
        // Climbing from height 1 to 3 and dropping from 3 to 1 both give 2; the gap is 0 when
        // either floor is missing.
        var d = if (toFloor != null && fromFloor != null)
            (toFloor?.modelHeight?.h ?: 0f) - (fromFloor?.modelHeight?.h ?: 0f)
        else
            0f
        d = abs(d)

        // The flight ends 2 above the recorded destination height, then restores the idle
        // animation and signals completion; the chained action is attached to the view
        // immediately.
        moveAction = view.flyMoveAction(to.xx, to.yy, to.zz.h + 2f, d).then(ExtActions.execute {
            view.vu = view.anims[EAnim.IDLE]

            onCommandDone()
        }).also {
            view += it
        }

        if (moveAction == null)
            onCommandDone()


    }

    override fun reset() {

    }

    override fun undo(): Boolean {
        return false
    }


}
