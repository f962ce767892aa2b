/*
 * Shows a text message over an optional model and completes at once, without waiting for the
 * message to end; a null model shows nothing.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.Model

class CShowMessage : Command{


    override val hasMotion: Boolean = true

    override var name = "CShowMessage"

    var delay: Float? = 1f
    var model:Model? = null
    var str:String

    constructor(model: Model?, str:String) {
        this.model = model
        this.str = str


    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // A null delay falls back to one second.
        model?.showMessage(str, delay ?: 1f)
        onCommandDone()
    }

    override fun reset() {

    }
}
