/*
 * Jumps a unit's view back to the given x, y, z over 0.15 seconds, optionally plays a landing
 * sound, then signals that the command is done. The motion runs as an action chain on the
 * UnitView, so completion comes from that chain and not from applyMotion returning.
 */
package com.jalnetor.game.command

import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign
import ktx.actors.then

class CBounceBack(var model: UnitModel, var x: Float, var y: Float, var z: Float, var playSound: Boolean) : Command() {
    override var name: String = "Bounce Back"

    override fun reset() {
        super.reset()
        x = 0f
        y = 0f
        z = 0f
        playSound = false
    }

    override val hasMotion = true
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        (model.view as? UnitView)?.plusAssign(ExtActions.jumpTo(x, y, z, 0.15f).then(ExtActions.execute {
            if (playSound) {
                SoundManager.playSound("land.wav")
            }
            // Completion fires only once the jump has finished, whether or not the sound played.
            onCommandDone()
        }))
    }
}
