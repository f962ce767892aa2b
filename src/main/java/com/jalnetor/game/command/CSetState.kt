/*
 * Switches the game state machine to the given state during the model-change phase, doing nothing
 * when Global.gsm is null; state is marked transient for serialization.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class CSetState constructor(@Transient var state: GameState):Command()
{
    override var name = "SetState"
    override var hasMotion: Boolean = false
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        Global.gsm?.currentState = state
    }
    override fun reset() {
    }
}
