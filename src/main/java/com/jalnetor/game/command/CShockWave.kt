/*
 * Plays a shockwave effect at a model's floor view, raised by the model's top height, and finishes
 * at once. It changes no model state and does nothing visible for views that are not floors.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.FloorView

class CShockWave(var model: Model) : Command()
{
    override var name: String = "Shockwave"
    override val hasMotion: Boolean
        get() = true

    override fun reset() {}

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        (model.view as? FloorView)?.let { w ->
            Global.vc.setShockWave(w.x, w.y + ViewController.toZ(model.topHeight))
        }
        // This runs whether or not the effect was shown, so the command never waits for it.
        onCommandDone()
    }
}
