package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitModel

class CSwapGears (model: UnitModel): Command() {
    lateinit var unit: UnitModel // Core model to apply
    override var name = "Swap Gears"
    override val hasMotion = true

    init {
        unit = model
    }

    override fun reset(){

    }

    /**
     * With a null inventory the toggle is skipped, and undo skips it too.
     */
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // Toggle alt weapons
        unit.inventory?.toggleAltWeapons()
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // Sync the view with the model
        unit.matchView()

       // Refresh the game state machine
       Global.gsm?.update()

        // Finish
        onCommandDone()
    }

    /**
     * Toggling is its own inverse, so undo toggles again. It resyncs the view directly.
     */
    override fun undo(): Boolean {
        // Toggle back and refresh the view
        unit.inventory?.toggleAltWeapons()
        unit.matchView()
        return super.undo()
    }
}
