/*
 * Takes a model out of its room and raises its view above the floor it stood on. The floor is read
 * when the command is built, before applyModelChange removes the model, so undo can place the
 * model back there and resync its view. Without a floor, undo leaves the room alone but still
 * reports success. applyMotion rematches the view and then lifts it over 0.3 before signalling
 * completion.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.Action
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.UnitView
import ktx.actors.then

class CFlyUp(var model: Model) : Command() {
    @Transient
    var moveAction: Action? = null
    override var hasMotion: Boolean = true
    override var name = "Fly up"
    /**
     * Must be captured before applyModelChange runs, because removal from the room happens there.
     */
    var floor: FloorModel? = model.floor()


    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        model.removeFromRoom()

    }

    override fun undo(): Boolean {
        super.undo()
        if (floor != null) {
            Global.mc.currentRoom?.setUnit(model, floor!!, true)
            model.view?.match()
        }

        return true;
    }

    override fun endMotion() {
        if (moveAction != null) {
            val view = model.view as? UnitView
            view?.clearActions()
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val view = model.view as? UnitView
        view?.match()

        view?.apply {
            drawShadow = false
            drawRipple = false
            floorState = UnitView.FloorState.onFloor
            // A floor of height 1 gives 3, and no floor gives 3 as well.
            val height = if (this@CFlyUp.floor != null) (this@CFlyUp.floor?.modelHeight?.h ?: 0f) + 2f else 3f
            // x and logicalY are kept, so only the view's depth value changes.
            moveAction = ExtActions.moveTo(x, logicalY, ViewController.toZ(height), 0.3f).then(ExtActions.execute {
                onCommandDone()

            })
            addAction(moveAction)
        }

    }

    override fun reset() {
    }
}
