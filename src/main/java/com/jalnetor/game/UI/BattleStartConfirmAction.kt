package com.jalnetor.game.UI

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.PrepareBattleState

internal object BattleStartConfirmAction: () -> Unit {
    /**
     * Confirming the battle start moves to the next player party's preparation, or starts the
     * battle when no player party is left.
     */
    override fun invoke() {
        if (Global.mc.setNextPlayerParty()) {
            PrepareBattleState.showPhase(Global.mc.env.currentPartyIndex)
            Global.gsm?.currentState = PrepareBattleState
        } else {
            Global.gsm?.currentState = BattleInit
        }
    }
}
