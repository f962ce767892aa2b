/*
 * Callable given to the confirm window. When run, it switches the game state to AIState.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.AIState

internal object EndTurnAIConfirmAction: () -> Unit {
    override fun invoke() {
        Global.gsm?.currentState = AIState
    }
}
