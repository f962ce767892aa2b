/*
 * Advances the perk phases of every party in the environment, then ends this party's phase,
 * without any motion.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Party

class CPhaseEnd(var party: Party) : Command() {
    override val hasMotion = false
    override var systemCommand = true
    override fun applyModelChange(mc: ModelController, cm : CommandManager) {
        super.applyModelChange(mc, cm)
        // A null parties list skips only the perk step.
        mc.env.parties?.forEach {
            it.increasePerkPhases()
        }
        party.onPartyPhaseEnd()
    }

    override var name = "Phase End"
    override fun reset() {}
}
