/*
 * A portal that, on a non-undo arrival, queues a command that either leaves the dungeon for town
 * or ends the game when the party leader is dead.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.gsm
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.command.CInitiateLighting
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class PortalToTownDevice : DeviceModel() {

    init {
        name = "portal_to_town"
        bottomVUName = "empty"
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        if (!undo) {
            // The work is put into afterCommandQueue as an anonymous command, so the state switch
            // happens when queued commands run, not during the arrival itself.
            cm.afterCommandQueue.add(
                object : Command() {
                    override var name: String = "Open World Map"

                    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
                        super.applyModelChange(mc, cm)
                        // A dead leader's corpse is removed from the room and its view refreshed
                        // before switching to the game-over state.
                        if (Global.mc.playerParty?.leader?.state == EUnitState.DEAD) {
                            Global.mc.playerParty?.leader?.corpse?.removeFromRoom()
                            Global.mc.playerParty?.leader?.corpse?.matchView()
                            gsm?.currentState = GameOverState
                        } else {
                            // Lighting is started slowly and the town init state is told a dungeon
                            // came before, both ahead of the state switch.
                            Global.cm.runCommand(CInitiateLighting().apply { slow = true })
                            TownInitState.setDungeonBefore = true
                            gsm?.currentState = TownInitState
                        }
                    }

                    // reset does nothing, so applying this command leaves nothing to restore.
                    override fun reset() {
                    }
                }
            )
        }
    }
}
