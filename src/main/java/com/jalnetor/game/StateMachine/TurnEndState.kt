/*
 * Ends a turn by calling each party's turn-end hook and then each turn perk's onTurnEnd, and then
 * hands over to TurnInitState.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global

object TurnEndState: GameState() {
    override var stateName = "Turn End"
    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        
        Global.mc.env.parties?.forEach {
            it.onPartyTurnEnd()
        }

        val turnPerks = Global.mc.turnPerks
        if (turnPerks != null && turnPerks.size > 0) {
            // iterate over a snapshot so perks may change the list meanwhile
            Global.mc.turnPerks?.let { perks ->
                perks.begin().forEach {
                    it?.onTurnEnd()
                }
                perks.end()
            }
        }

        // If commands are still running, the switch waits for onCycleDone.
        if(!Global.cm.cmRunning) {
            gsm.currentState = TurnInitState
        }
    }

    override fun onCycleDone() {
        gsm.currentState = TurnInitState
    }
}
