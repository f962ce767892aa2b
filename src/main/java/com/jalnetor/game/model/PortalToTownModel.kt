/*
 * A portal unit that, when activated, queues a command to run after the current command queue.
 * That command checks the player party's leader: if the leader is dead, its corpse is removed from
 * the room and the game switches to GameOverState; otherwise lighting is started slowly and the
 * game switches to TownInitState.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.command.CInitiateLighting
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class PortalToTownModel: UnitModel(){

    init {
        name = "portal_to_town"
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Global.cm.afterCommandQueue.add(object: Command(){
            override var name: String = "Open World Map"

            override fun applyModelChange(mc: ModelController, cm: CommandManager)
            {
                super.applyModelChange(mc, cm)

                if (Global.mc.playerParty?.leader?.state == EUnitState.DEAD)
                {
                    Global.mc.playerParty?.leader?.corpse?.removeFromRoom()
                    Global.mc.playerParty?.leader?.corpse?.matchView()
                    Global.gsm?.currentState = GameOverState
                }
                else {
                    Global.cm.runCommand(CInitiateLighting().apply { this.slow = true })
                    // The flag is set before currentState changes, so it is already in place when
                    // TownInitState becomes current.
                    TownInitState.setDungeonBefore = true
                    Global.gsm?.currentState = TownInitState
                }
            }

            override fun reset()
            {

            }
        })
    }
}
