/*
 * Covers the span while a player action plays out. init shows the cancel and fast-forward buttons
 * and hides the floor cursor, and exit undoes the same changes except the end-turn button. During
 * Inspection, a cancel input undoes the ability unless fast-forward is on. When the cycle ends,
 * onCycleDone resets the command manager and picks the next state: game over or battle end on
 * player loss, battle preparation when a living hostile party is in the room, or ability, unit or
 * phase-end selection from the selected unit's state. Progress is saved outside Tutorial and
 * Skirmish.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party.EPartyType
import com.jalnetor.game.save.SaveManager

object PlayerActingState : GameState() {
    override var stateName = "Player Acting State"
    /**
     * Not read in this object; onCycleDone sets it back to null on every path that routes by the
     * selected unit or party progress.
     */
    var mainAbility: Ability? = null

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        // init and exit toggle the same widgets in opposite directions and must stay paired; the
        // end-turn button is hidden here but exit does not show it again.
        Global.hud?.endTurnButton?.setVisible(false)
        Global.hud?.ffButton?.setVisible(true)

        Global.hud?.cancelButton?.setVisible(true)

        Global.vc.hideFloorCursor = true
    }

    override fun exit() {
        super.exit()

        Global.hud?.cancelButton?.setVisible(false)
        Global.vc.hideFloorCursor = false

        Global.hud?.ffButton?.setVisible(false)
    }

    override fun onInputReceived(input: GameInput): Boolean {
        // Cancel is handled only in Inspection with fast-forward off; returning true reports the
        // input as handled, and every other input returns false.
        if (!Global.cm.fastForward && Global.mc.metaState == EMetaState.Inspection) {
            if (input.isCancel()) {
                Global.cm.undoAbility()
                return true
            }
        }

        return false
    }

    override fun onCycleDone() {
        super.onCycleDone()

        // The command manager is reset before any routing, whichever state is chosen next.
        Global.cm.reset()

        // All routing is skipped if the current state is no longer this one by the time the cycle
        // ends.
        if (gsm.currentState == this) {
            if (Global.gameMode != EGameMode.Skirmish) {
                val playerParty = Global.mc.playerParty
                // Annihilation is tested before checkLost, so a fully annihilated party goes to
                // GameOverState rather than BattleEndState.
                if (playerParty?.isPlayerPartyAnnihilated() == true) {
                    Global.gsm?.currentState = GameOverState
                    return
                } else if (playerParty?.checkLost() == true) {
                    BattleEndState.playerWin = false
                    gsm.currentState = BattleEndState
                    return
                }

                val parties = Global.mc.currentRoom?.parties
                if (parties != null) {
                    for (party in parties) {
                        if (Global.mc.metaState == EMetaState.Inspection) {
                            // Only the first hostile, animate party with a living member matters.
                            // Selection is cleared, units are reset to player positions, the state
                            // moves to PrepareBattleState, and player alignment drops by 1.
                            if (party != null && party.hostile && party.partyType != EPartyType.InAnimate && !party.areAllMembersDied()) {
                                Global.mc.selectedModel = null
                                val currentRoom = Global.mc.currentRoom
                                if (currentRoom != null) {
                                    val fromDir = if (currentRoom.fromDoorIndex in 0 until 4) currentRoom.fromDoorIndex else ModelDir.SOUTH.v
                                    currentRoom.resetUnitsToPlayerPositions()
                                    gsm.currentState = PrepareBattleState
                                    Global.mc.playerParty?.addAlignment(-1)
                                }

                                // Returns after the first match, so the remaining parties and the
                                // save below are not reached.
                                return
                            }
                        }
                    }
                }
            }

            // The PrePareBattle meta state goes back to PrepareBattleState without touching the
            // selection or saving.
            if (Global.mc.metaState == EMetaState.PrePareBattle) {
                gsm.currentState = PrepareBattleState
            } else {
                val selectedModel = Global.mc.selectedModel
                if (selectedModel != null) {
                    // Auto-facing applies only to a living CHAR in Battle. matchView runs only
                    // when autoFacing returns a direction that differs from the current one.
                    if (selectedModel.state != EUnitState.DEAD && Global.mc.metaState == EMetaState.Battle && selectedModel.unitType == EUnitType.CHAR) {
                        val newDir = selectedModel.party?.aic?.autoFacing(
                            selectedModel
                        )
                        if (newDir != null && newDir != selectedModel.modelDir) {
                            selectedModel.modelDir = newDir
                            selectedModel.matchView()
                        }
                    }

                    // A dead unit is deselected, and the phase ends if the current party reports
                    // isDone; otherwise another unit is chosen.
                    if (selectedModel.state == EUnitState.DEAD) {
                        Global.mc.selectedModel = null
                        if (Global.mc.currentParty?.isDone() == true) {
                            gsm.currentState = PhaseEndState
                        } else {
                            gsm.currentState = ChooseCharState
                        }
                    } else if (selectedModel.state == EUnitState.DONE) {
                        // A finished unit keeps its selection in Inspection and returns to ability
                        // choice; in battle it is deselected so another unit can be picked.
                        if (Global.mc.metaState == EMetaState.Inspection) {
                            gsm.currentState = ChooseAbilityState
                        } else {
                            Global.mc.selectedModel = null
                            gsm.currentState = ChooseCharState
                        }
                    } else {
                        gsm.currentState = ChooseAbilityState
                    }

                    // The save happens after the next state is set, so the saved environment
                    // reflects the updated selection.
                    if (Global.gameMode != EGameMode.Tutorial && Global.gameMode != EGameMode.Skirmish) {
                        SaveManager.saveEnv(Global.mc)
                    }
                    mainAbility = null
                } else {
                    // With no unit selected, isDone on the current party decides between ending
                    // the phase and choosing another unit.
                    if (Global.mc.currentParty?.isDone() == true) {
                        gsm.currentState = PhaseEndState
                    } else {
                        gsm.currentState = ChooseCharState
                    }
                    mainAbility = null

                    if (Global.gameMode != EGameMode.Tutorial && Global.gameMode != EGameMode.Skirmish) {
                        SaveManager.saveEnv(Global.mc)
                    }
                }
            }
        }
    }
}
