/*
 * Flags a unit as marked: a coroutine on the handler dispatcher adds a marker and shows "!!!" over
 * the unit, then removes the marker after a delay.
 */
package com.jalnetor.game.command

import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class CShowMarked : Command{


    override var name = "Show Marker command"


    override fun reset() {

    }
    override val hasMotion: Boolean = true


    var unit:UnitModel

    constructor(unit: UnitModel) {
        this.unit = unit
    }

    override fun applyMotion(cm: CommandManager){
        super.applyMotion(cm)

        KtxAsync.launch(handler) {

            MarkedDrawer.addMarker(unit)
            unit?.showMessage("!!!")

            // Signalling done before the delay lets later commands proceed while the marker stays
            // visible; with ffModInv at 0.5, it stays for 500 ms.
            onCommandDone()
            // Keep the marker visible for a second, scaled by the fast-forward modifier
            delay((1000*ViewController.ffModInv).toLong())

            MarkedDrawer.removeMarker(unit)
        }
    }
}
