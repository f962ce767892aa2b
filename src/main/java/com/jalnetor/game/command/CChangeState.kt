/*
 * Sets the global game state machine to a fixed state when the command's model change is applied.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class CChangeState(val state:GameState) : Command() {
    override var name = "ChangeState"
    var restore=true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
       // If Global.gsm is null, the safe call skips the assignment and the command does nothing.
       Global.gsm?.currentState=state;
    }

    override val hasMotion: Boolean = false

    override fun reset() {
       super.reset();
        // Restore is only reset to true here and is not read in this code.
        restore=true
    }


}
