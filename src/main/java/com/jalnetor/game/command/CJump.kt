/*
 * Leaps a model onto the top of a destination model in two phases. applyModelChange sets the new
 * facing and position at once, so that later commands see the unit where it lands. applyMotion
 * then plays a leap on the UnitView, restores the idle animation and shadow, and signals
 * completion. endMotion cuts a running leap short by clearing the view's actions and snapping it
 * to the model. undo puts the unit back on the floor that was recorded as the source.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Action
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.view.UnitView
import kotlin.math.abs
import ktx.actors.plusAssign
import ktx.actors.then

class CJump(var model: Model,
			var dest: Model
) : Command() {
	override var name: String = "Jump"
	override fun reset() {}
	@Transient
	var moveAction: Action? = null

    override val hasMotion: Boolean = true

    lateinit var from: ModelPosition
    lateinit var to: ModelPosition
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null
    var toDodge: Model? = null

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        from = ModelPosition(model.pos)
        // The landing height comes from dest.topHeight, not from the destination's own z.
        to = ModelPosition(dest.xx, dest.yy, dest.topHeight)
        fromFloor = mc.currentRoom?.get(from)
        toFloor = mc.currentRoom?.get(to)
        // Whatever already occupies the target floor is recorded before the unit moves there.
        toDodge = toFloor?.content
        if (from != to) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "${model.pos} -> ${dest.pos}")


            // Facing follows the larger axis of the offset. An offset of (3,1) faces EAST and
            // (2,-3) faces SOUTH. A tie such as (1,1) goes by the y sign and faces NORTH, and an
            // offset that differs only in height falls back to EAST.
            model.modelDir =
                if (abs(dest.pos.minus(model.pos).xx) > abs(dest.pos.minus(model.pos).yy))
                    if (dest.pos.minus(model.pos).xx > 0) ModelDir.EAST else ModelDir.WEST
                else if (dest.pos.minus(model.pos).yy > 0) ModelDir.NORTH else if (dest.pos.minus(model.pos).yy < 0) ModelDir.SOUTH else ModelDir.EAST
            model.setUnit(dest.pos)

            // final position will be applied via animation, but we
            // should set the intermediate position so that we can
            // get the rest of the command queue worked out

            cm.modelsChanged.add(model)
        }
    }

    override fun endMotion() {
        (model.view as UnitView).apply {

            moveAction?.let {
                clearActions()
                match()
            }
        }
    }
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val view = (model.view as UnitView)

        // Landing on water or ice hides the shadow during the leap; setShadowAndRipple runs again
        // once the leap ends.
        if (toFloor?.waterTerrain is WaterTerrain) view.drawShadow = false
        else if (toFloor?.waterTerrain is IceTerrain) view.drawShadow = false

        // it is now safe to look at the model
        moveAction =
            view.leapAction(to.xx, to.yy, to.zz)
                .then (
                        ExtActions.execute {
                            view.vu = view.anims[EAnim.IDLE]
                            onCommandDone()
                            view.setShadowAndRipple()
                        }
                      )

        // if the moveaction is null, then nothing is happening
        if (moveAction != null)
            view += moveAction!!
        else onCommandDone()
    }

    /**
     * Restores the unit only when a source floor was found, and snaps the view to match. It always
     * returns false.
     */
    override fun undo(): Boolean {
        super.undo()
        fromFloor?.let {
            Global.mc.currentRoom?.setUnit(model, it, true)
            model.view?.match()
        }
        return false
    }

}
