/*
 * Fades out and removes a temporary visual effect held in the current target data's temp0 slot;
 * applyMotion runs the fade, while endMotion removes the same actor through the global command
 * manager.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.view.VFXActor
import ktx.actors.then

class CRemoveTempEffect : Command() {
    override fun reset() {
    }
    override var name = "RemoveTempEffect"
    override val hasMotion = true

    override fun endMotion() {
        super.endMotion()
        Global.cm.currentTargetData?.temp0?.apply {
            (view as VFXActor).remove()
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val effect = cm.currentTargetData?.temp0

        // With no stored effect the command finishes at once; otherwise it reports completion only
        // after the half-second fade ends and the actor is removed.
        if (effect != null){
            (effect.view as VFXActor).addAction(Actions.fadeOut(0.5f).apply {
                color = effect.color
            } then ExtActions.execute {
                (effect.view as VFXActor).remove()
                onCommandDone()
            })
        } else {
            onCommandDone()
        }
    }
}
