/*
 * Starts each party's phase. It advances the model to the next party and may queue a phase banner:
 * for the player during battle, or for another party when control passes to a different team. It
 * then always queues CPhaseInit and runs the command queue. onCycleDone picks the next state: game
 * over, battle end, a surrender prompt, ChooseCharState or AIState. All shared state lives on
 * Global (model, HUD, command manager), and skipEffect is a one-shot flag consumed by init.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CPhaseInit
import com.jalnetor.game.command.CShowPhase
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.LogManager.ELogType.LOG_PhaseInit
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.Party.EPartyType

object PhaseInitState : GameState() {
    // When set, the next phase start skips the phase banner and goes straight to onCycleDone
    @Transient
    var skipEffect = false
    override var stateName = "Phase Init"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        // The previous party is captured before setNextParty so the team comparison further down
        // can tell whether control moved to another team.
        val pre = Global.mc.currentParty
        Global.mc.setNextParty()
        val nextParty = Global.mc.currentParty
        if (nextParty != null) {
            if (skipEffect) {
                // The flag is cleared first so it affects only one phase start; CPhaseInit is
                // still queued and the command queue still runs after onCycleDone has picked a
                // state.
                skipEffect = false
                onCycleDone()
            } else {
                if (nextParty.partyType == EPartyType.Player) {
                    Global.hud?.updateQuickSlots(Global.mc.playerParty)
                    if (Global.mc.env.metaState == EMetaState.Battle) {
                        LogManager.addLog(LOG_PhaseInit, bundle("ally"))

                        val cPhase = CShowPhase()
                        if (Global.gameMode == EGameMode.Skirmish) {
                            // Skirmish numbers phases one-based from currentPartyIndex, so index 0
                            // shows as 1 in green and index 1 shows as 2 in red.
                            cPhase.text = I18NManager.getBundle("player_phase_n", (Global.mc.env.currentPartyIndex + 1).toString())
                            cPhase.color = if (Global.mc.env.currentPartyIndex == 0) Color.GREEN else Color.RED
                        } else {
                            cPhase.text = I18NManager.getBundle("player_phase")
                        }

                        Global.cm.commandQueue.add(cPhase)
                    }
                } else if (pre == null || pre.teamIndex != nextParty.teamIndex) {
                    // No banner is shown when the incoming party already reports checkLost.
                    if (Global.mc.env.metaState == EMetaState.Battle && !nextParty.checkLost()) {
                        if (Global.mc.env.metaState == EMetaState.Battle) {
                            LogManager.addLog(LOG_PhaseInit, bundle("enemy"))
                            val cPhase = CShowPhase()
                            cPhase.text = I18NManager.getBundle("enemy_phase")
                            Global.cm.commandQueue.add(cPhase)
                        }
                    }
                }
            }

            Global.cm.commandQueue.add(CPhaseInit(nextParty))
            if (Global.cm.commandQueue.isNotEmpty()) {
                Global.cm.runCommands()
            } else if (Global.gameMode != EGameMode.Skirmish) {
                if (Global.mc.playerParty?.checkDefeated() == true) {
                    if (Global.mc.playerParty?.leader?.isDead == true) {
                        Global.gsm?.currentState = GameOverState
                    } else {
                        BattleEndState.playerWin = false
                        gsm.currentState = BattleEndState
                    }
                } else if (Global.mc.currentParty?.partyType == EPartyType.Player) {
                    gsm.currentState = ChooseCharState
                } else {
                    gsm.currentState = AIState
                }
            }
        }
    }

    /**
     * Runs after the phase start; init also calls it directly when skipEffect is set.
     */
    override fun onCycleDone() {
        super.onCycleDone()
        // In Skirmish (pvc) the defeat, loss and surrender checks are all skipped, and routing
        // goes only by whether the current party is the player's.
        val pvc = Global.gameMode == EGameMode.Skirmish
        // checkDefeated is tested before checkLost, so a defeated player goes to GameOverState
        // even if checkLost would also be true.
        if (!pvc && Global.mc.playerParty?.checkDefeated() == true) {
            Global.gsm?.currentState = GameOverState
        } else if (!pvc && Global.mc.playerParty?.checkLost() == true) {
            BattleEndState.playerWin = false
            gsm.currentState = BattleEndState
        } else {
            if (!pvc && Global.mc.currentParty?.checkSurrenderCondition() == true) {
                // The window cannot be closed, so one of the two callbacks must set the next
                // state; the return below leaves the state unchanged until the player answers.
                Windows.confirmWindow.setAndOpenWindow(
                    null,
                    bundle("want_surrender_message") + "\n\n" + (Global.mc.currentParty?.surrenderResultInfo
                        ?: ""),
                    {
                        // Accepting calls surrender and ends the phase through PhaseEndState,
                        // without choosing a unit.
                        Global.mc.currentParty?.surrender()
                        gsm.currentState = PhaseEndState
                    },
                    {
                        // Declining calls removeSurrenderCondition and then continues exactly as
                        // the no-prompt branch would, by party type.
                        Global.mc.currentParty?.removeSurrenderCondition()
                        if (Global.mc.currentParty?.partyType == EPartyType.Player) {
                            gsm.currentState = ChooseCharState
                        } else {
                            gsm.currentState = AIState
                        }
                    },
                    closable = false
                )
                return
            } else if (Global.mc.currentParty?.partyType == EPartyType.Player) {
                gsm.currentState = ChooseCharState
            } else {
                gsm.currentState = AIState
            }
        }
    }
}
