/*
 * Starts a party's phase and clears the global undo counter, without any motion.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Party

class CPhaseInit(var party: Party) : Command() {
    override val hasMotion = false

    override fun applyModelChange(mc: ModelController, cm : CommandManager) {
        super.applyModelChange(mc, cm)
        party.onPartyPhaseInit()
        // This resets Global.cm, not the cm argument.
        Global.cm.undoCounter = 0
    }

    override fun undo(): Boolean {
        super.undo()
        // Undo does not restore the earlier state. It marks each member that does not ignore state
        // as DONE with zero AP.
        party.members.forEach {
            if(!it.ignoreState()) {
                it.state = EUnitState.DONE
                it.setAP(0)
            }
        }
        return false
    }

    override var name = "Phase Init"
    override var systemCommand = true
    override fun reset() {}
}
