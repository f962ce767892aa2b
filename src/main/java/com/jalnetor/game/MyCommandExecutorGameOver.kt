/*
 * Runs a freshly built parallel command, waits 300 ms, then switches the global state machine, if
 * one exists, to the game-over state.
 */
package com.jalnetor.game

import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.command.CParallel
import kotlinx.coroutines.delay

suspend fun gameOver() {
    val cp = CParallel()

    Global.cm.runCommands(cp)
    delay(300L)
    Global.gsm?.currentState = GameOverState
}
