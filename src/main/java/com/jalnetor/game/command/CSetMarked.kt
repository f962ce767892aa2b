/*
 * Records that one unit has marked another, then in the motion phase draws the markers on the
 * marked unit and ends the command after a pause.
 */
package com.jalnetor.game.command

import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class CSetMarked(val marker: UnitModel, val toBeMarked: UnitModel): Command() {
    override var name = "Mark Unit"
    override val hasMotion = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        marker.markedTarget = toBeMarked
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        KtxAsync.launch(handler) {
            MarkedDrawer.setAndDrawMarkersOf(toBeMarked)
            // The pause is 500 ms scaled by ffModInv, so a value of 0.5 gives 250 ms;
            // onCommandDone waits until the pause ends.
            delay((500 * ViewController.ffModInv).toLong())
            onCommandDone()
        }
    }

    override fun reset() {
    }
}
