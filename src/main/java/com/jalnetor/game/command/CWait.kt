/*
 * Holds the command sequence for a given number of seconds by running a delay action on the
 * current room's view.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import ktx.actors.then

class CWait(time: Float) : Command() {
    var waitTime = time
    override var name = "Wait"

    override fun reset() {
    }

    override val hasMotion: Boolean
        get() = true

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // Waits under 0.0001 seconds, zero and negative included, finish at once; with no room
        // view the method returns without signalling completion.
        if (waitTime < 0.0001f) {
            onCommandDone()
        }
        else {
            val view = Global.mc.currentRoom?.view?:return
            view.addAction(Actions.delay(waitTime) then ExtActions.execute {
                onCommandDone()
            })
        }
    }
}
