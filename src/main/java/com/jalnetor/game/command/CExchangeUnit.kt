/*
 * Moves a model to the position to and remembers its source floor so undo can put it back. to is
 * lateinit and is read in applyModelChange, so it must be assigned before that call.
 * applyModelChange changes the model and marks it changed; applyMotion then snaps the view to the
 * model and finishes at once.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelPosition

class CExchangeUnit(model: Model, dest: Model) : Command() {
    override var name: String = "Exchange Unit"
    lateinit var from: ModelPosition
    lateinit var to: ModelPosition

    var rnd: Boolean = false

    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null

    var model: Model = model
    var dest: Model = dest
    override val hasMotion: Boolean = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // Captured before setUnit moves the model, so it still holds the starting position.
        from = ModelPosition(model.pos)
        fromFloor = mc.currentRoom?.get(from)
        toFloor = mc.currentRoom?.get(to)
        // When from and to compare equal, the model is not moved and not marked changed.
        if (from != to) {
            // Logged only at debug level, and it prints dest.pos rather than to.
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", model.pos.toString() + " -> " + dest.pos.toString())
            model.setUnit(to)
            cm.modelsChanged.add(model)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        model.matchView()
        onCommandDone()
    }

    override fun undo(): Boolean {
        super.undo()
        // fromFloor is null when there was no current room or no floor at the start position; then
        // nothing is restored.
        val f = fromFloor

        if (f != null) {
            Global.mc.currentRoom?.setUnit(model, f, true)
            model.view?.match()
        }
        return false
    }

    override fun reset() {
    }
}
