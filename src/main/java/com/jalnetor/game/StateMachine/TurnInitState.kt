/*
 * Starts each turn. In battle, it first advances the per-battle turn counter and the player's
 * total battle turns. It then logs the turn, runs a CTurnInit command through the command queue
 * and resets the current party. In battle it finally applies the room's bonus resources and
 * reinforcements, keyed to the new turn count. When the cycle finishes, it restores ffModifier and
 * hands control to PhaseInitState.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.command.CTurnInit
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment

object TurnInitState : GameState() {
    override var stateName: String = "Turn Init"
    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            Global.mc.env.turnAfterBattle++
            Global.mc.env.playerStats?.let { it.totalBattleTurn += 1 }
        }

        // Logged after the increment above, so the entry carries this turn's number.
        LogManager.addLog(LogManager.ELogType.LOG_TurnInit, Global.mc.env.turnAfterBattle)
        Global.cm.commandQueue.add(CTurnInit())
        Global.cm.runCommands()
        Global.mc.resetCurrentParty()

        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            Global.mc.currentRoom?.setBonusResource(Global.mc.env.turnAfterBattle)
            if (Global.mc.metaState == Environment.EMetaState.Battle) {
                Global.mc.currentRoom?.checkAndAddReinforce()
            }
        }
    }
    override fun onCycleDone() {
        super.onCycleDone()
        // Falls back to 1f when no settings are loaded.
        ViewController.ffModifier = Settings.setting?.FFModifier ?: 1f
        gsm.currentState = PhaseInitState
    }
}
