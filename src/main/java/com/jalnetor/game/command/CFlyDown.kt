/*
 * Places a unit on the floor at its own coordinates and animates its view down to that floor's top
 * height. applyModelChange finds the floor and stores it; applyMotion reads it to build the move,
 * so the two must run in that order. endMotion stops the animation and syncs the view at once, and
 * undo takes the model out of the room.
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
import kotlin.jvm.Transient
import ktx.actors.then

class CFlyDown(model : Model) : Command() {
    override var name: String = "Fly down"
    var model = model
    var floor: FloorModel? = null
    override var hasMotion = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // With no room or no floor at xx,yy, floor stays null, the unit is not placed, and
        // applyMotion adds no action.
        val floor = Global.mc.currentRoom?.get(model.xx,model.yy)
        this.floor = floor
        if (floor != null) Global.mc.currentRoom?.setUnit(model, floor)
    }

    override fun undo(): Boolean {
        model.removeFromRoom()
        model.view?.match()
        return false
    }

    @Transient
    var moveAction: Action? = null

    override fun endMotion() {
        // Only acts if applyMotion built an action; the view's running actions are cleared before
        // the view is re-synced.
        if (moveAction != null) {
            val view = model.view as? UnitView
            view?.clearActions()
            view?.setPosition(view.x, view.logicalY, 100f)
            view?.match()
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val view = model.view as? UnitView
        // A local copy lets the var be smart-cast to non-null inside the if.
        val floor = floor
        if (view != null && floor != null) {
            // Only z changes: x and logicalY stay fixed while the view descends over 0.4s to the
            // floor's top height, converted by ViewController.toZ.
            moveAction = ExtActions.moveTo(view.x, view.logicalY, ViewController.toZ(floor.topHeight), 0.4f)
                    .then(ExtActions.execute {
                        view?.setShadowAndRipple()
                        view?.match()
                        onCommandDone()
                    })
            view.addAction(moveAction)
        }
    }

    override fun reset() {
    }

}
