/*
 * Plays a 1.5-second tremble animation on a floor's view and signals completion when it ends; no
 * model state changes.
 */
package com.jalnetor.game.command

import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.view.FloorView
import ktx.actors.then

class CTremble(floor:FloorModel) : Command() {
    var floorModel:FloorModel = floor
    var applied = false
    var applyToUnit = false

    override val hasMotion: Boolean
        get() = true

    override var name = "Tramble"

    override fun reset() {
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // Completion is signalled only through the action chain, so a view that is not a FloorView
        // gets no animation and onCommandDone is not called here.
        if (floorModel.view is FloorView) {
            val view = (floorModel.view as FloorView)
            view.addAction(FloorView.TrambleAction(1.5f) then ExtActions.execute {
                onCommandDone()
            })
        }
    }
}
