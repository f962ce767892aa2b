/*
 * Pans the camera to a model's view over duration, waits afterDelay, then signals that the command
 * is done. Each run reuses the shared translate action from Global.vc, resetting it and pointing
 * it at the view. The chain is queued on the current room's view.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.showEffect
import ktx.actors.then

class CCenterCamera(var model: Model, var duration: Float) : Command() {
    var afterDelay = 0f
    var setMarker: Boolean = false
    override var name = "CenterCamera"
    override val hasMotion = true

    override fun reset() {
    }

    @Transient
    var action: TemporalAction? = null
    override fun endMotion() {
        super.endMotion()
        action?.finish()
    }
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val v = model.view as? ActorView
        // A model without an ActorView has nothing to center on, so the command completes at once.
        if (v == null) {
            onCommandDone()
            return
        }
        var ca = Global.vc.translateToAction.apply {
            reset()
            setView(v,duration)
        }
        action = ca
        // With setMarker, a red cursor effect is shown 30 units above the model before the pan
        // starts.
        if (setMarker) {
            Global.mc.currentRoom?.view?.let {view ->
                view.addAction(ExtActions.execute{
                    showEffect("new_cursor_red_enemy", model, Vector3(0f,0f,30f))
                }
                        .then(ca)
                        .then(Actions.delay(afterDelay))
                        .then(ExtActions.execute {
                    onCommandDone()
                }))
            }

        } else {
            Global.mc.currentRoom?.view?.let {view ->
                view.addAction(ca
                        .then(Actions.delay(afterDelay))
                        .then(ExtActions.execute {
                            onCommandDone()
                        }))
            }
        }


    }


}
