/*
 * Decides, when a unit arrives through this door outside an undo, whether the run ends or
 * continues. A dead party leader ends it: the leader's corpse is taken out of the room, its view
 * is updated, and the game switches to the game over state. Otherwise the door adds a one-off
 * command to afterCommandQueue, which opens the world map window for the current world rather than
 * opening it during the arrival.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class RouteChooseDoor: DoorDevice() {
    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        if(!undo){
            val leader = Global.mc.playerParty?.leader
            // With no party or no leader this comparison is false, so the map path is taken.
            if(leader?.state == EUnitState.DEAD){
                leader.corpse?.removeFromRoom()
                leader.corpse?.matchView()
                Global.gsm?.currentState = GameOverState
            }
            else {
                Global.cm.afterCommandQueue.add(object : Command() {
                    override var name: String = "Open World Map"
                    // The command keeps no state of its own, so there is nothing to reset.
                    override fun reset() {}
                    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
                        super.applyModelChange(mc, cm)
                        Windows.worldMapWindow.world = Global.mc.world
                        Windows.worldMapWindow.open()
                    }
                })
            }
        }
    }
}
