/*
 * Runs the AI party's turn in battle as a game state. init checks for battle and AI units, then
 * launches a coroutine that runs the party-level AI and then actAI. actAI walks the AI units one
 * at a time, dispatches each chosen action and suspends until onCycleDone resumes it. When no unit
 * is left, the state moves to PhaseEndState. exit cancels the job, and player input can toggle
 * fast-forward or pan the view.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CastingMagic
import com.jalnetor.game.perks.DelayedCaster
import com.jalnetor.game.stats.EStat

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

object AIState : GameState() {
    /**
     * Holds the suspended AI loop between dispatching an action and the end of its command cycle;
     * only one waiter is kept, so a later call overwrites an earlier one.
     */
    var continuation: Continuation<Unit>? = null
    suspend fun waitUntilCycleDone() = suspendCoroutine { r -> continuation = r }

    var aiJob: Job? = null
    override var stateName: String = "AI State"
    var aic: AIController? = null

    /**
     * Reset from the fastEnemy setting on every init and copied into Global.cm.fastForward at each
     * cycle end.
     */
    var fastForward = false

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        Global.vc.hideFloorCursor = true
        Global.mc.selectedModel = null
        aic = Global.mc.currentParty?.aic
        fastForward = Settings.setting?.fastEnemy ?: false
        // enrollAIUnits is only called when the first two checks pass; if any check fails, the
        // turn ends at once with the undo counter cleared.
        if (Global.mc.metaState == Environment.EMetaState.Battle && aic != null
            && aic!!.enrollAIUnits()
        ) {
            Global.vc.endMousePan()
            // The party-level AI runs to completion before the per-unit loop in actAI starts.
            KtxAsync.launch(handler) {
                aic?.actPartyAI(AIController.debugPartyAI)
                actAI()
            }
        } else {
            Global.cm.undoCounter = 0
            gsm.currentState = PhaseEndState
        }
        Global.hud?.ffButton?.isVisible = true
    }

    override fun exit() {
        super.exit()
        // Cancelling the job and dropping the continuation stops a pending cycle end from resuming
        // a loop that belongs to a state already left.
        aiJob?.cancel()
        continuation = null
        aiJob = null

        Global.mc.selectedModel = null
        // A player party with exactly one member gets that unit reselected on leaving.
        if (Global.mc.currentParty == Global.mc.playerParty && Global.mc.playerParty?.members?.size == 1) {
            Global.mc.selectedModel = Global.mc.playerParty?.activeUnit
        }

        Global.vc.hideFloorCursor = false
        Global.hud?.ffButton?.isVisible = false

    }

    // ---------------------------------------------------------
    // launch AI action
    fun actAI() {
        // The local copy keeps the null check valid inside the coroutine even if the field changes
        // later.
        val aic = aic
        if (aic != null) {
            aiJob = KtxAsync.launch(handler) {
                if (gsm.debug && Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "AI context")
                // continue with the selected unit, otherwise pick the next one
                var unit = Global.mc.selectedModel
                if (unit == null) unit = aic.selectNextAIUnit()

                // The loop ends only when selectNextAIUnit returns null.
                while (unit != null) {
                    if (gsm.debug && Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug(
                        "DEBUG",
                        "Unit ${unit.name} selected"
                    )

                    var targetData: TargetData? = null
                    // skip current unit if they don't have ap
                    if (unit.get(EStat.AP) > 0 && unit.state != EUnitState.DEAD) {
                        Global.mc.selectedModel = unit
                        targetData = aic.selectTargetData(unit)
                    }
                    if (targetData != null) {
                        // On true, the coroutine waits for onCycleDone, and continue skips
                        // selectNextAIUnit so the same unit is checked again with its remaining
                        // AP. On false, the next unit is picked.
                        if (applyTargetData(unit, targetData)) {
                            waitUntilCycleDone()
                            // the same unit may act again
                            continue
                        }
                    } else if (!unit.ignoreState() && unit.unitType == EUnitType.CHAR) {
                        if (!unit.isPanicked()) {
                            val target = unit.party?.aic?.autoFacing(unit)
                            if (target != null && target != unit.modelDir) {
                                unit.modelDir = target
                                unit.matchView()
                            }
                        }
                        unit.setAP(0)
                        unit.state = EUnitState.DONE
                    }
                    unit = aic.selectNextAIUnit()
                }
                Global.mc.selectedModel = null
                Global.cm.undoCounter = 0
                gsm.currentState = PhaseEndState
            }
        }
        // This logs right after launching, before the coroutine's work has finished.
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "actAI done")
    }

    /**
     * Returns true only when an action was dispatched and a cycle end will follow. For a raged
     * ability on a DelayedCaster that lacks rage, it instead returns false after possibly queuing
     * a delayed cast.
     */
    fun applyTargetData(unit: UnitModel, targetData: TargetData): Boolean {
        if (targetData.raged && unit.hasPerk { it is DelayedCaster }) {

            // Example: party rage 2 against rageCost 3 takes the delayed path, while rage 3 goes
            // on to run the ability normally.
            if ((unit.party?.rage ?: 0) < targetData.rageCost) {
                val primaryTarget = targetData.primaryTarget!!
                val floor = primaryTarget.floor()
                if (floor != null) {
                    val collied = TargetComputer.getTargetCollied(
                        unit,
                        targetData.ability,
                        floor,
                        false,
                        ChooseTargetState.targetData
                    )
                    // The CastingMagic perk is added only when the collision check lands on the
                    // primary target's own coordinate; otherwise nothing is queued.
                    if (collied?.floor()?.coord == primaryTarget.coord) {
                        val ability = targetData.ability
                        Global.cm.runCommands(
                            *arrayOf(
                                CAddPerk(
                                    unit,
                                    null,
                                    CastingMagic(ability!!, primaryTarget)
                                )
                            )
                        )
                        // A disposable item ability also queues removal of the item in tempSlot,
                        // as the normal path does.
                        if (ability.disposableItemAbility) {
                            Global.cm.addDerivedCommand(
                                CItem(
                                    CItem.EItemCommand.REMOVE,
                                    null,
                                    Global.cm.tempSlot!!
                                )
                            )
                        }
                    }
                } else if (!unit.ignoreState()) {
                    // With no floor under the target, the unit is finished so the loop does not
                    // pick it again.
                    unit.setAP(0)
                    unit.state = EUnitState.DONE
                }
                return false
            }
        }

        // Fast-forward is applied before the commands run, so this action already plays sped up.
        if (fastForward) Global.cm.fastFoward()
        Global.cm.runTargetData(targetData)
        if (targetData.ability.disposableItemAbility) {
            Global.cm.addDerivedCommand(CItem(CItem.EItemCommand.REMOVE, null, Global.cm.tempSlot!!))
        }
        return true
    }

    fun toggleFastForward() {
        fastForward = !fastForward
        if (fastForward) {
            Global.cm.fastFoward()
            MessageManager.showMessage(bundle("fast_forward"))
        } else {
            MessageManager.showMessage(bundle("normal_speed"))
        }
    }

    // ---------------------------------------------------------
    // Input Listeners
    override fun onInputReceived(input: GameInput): Boolean {
        super.onInputReceived(input)
        // Since && binds tighter than ||, END always toggles, while SELECT toggles only when the
        // HUD is not touch-only.
        if ((!Global.isTouchOnlyHUD() && input == GameInput.SELECT || input == GameInput.END)) {
            toggleFastForward()
            return true
        }

        when (input) {
            GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
                Global.vc.panDigital(input)
                return true
            }

            // Cancel inputs only end an active mouse pan and still return false.
            GameInput.CANCEL, GameInput.CANCEL_OR_MENU, GameInput.CANCEL_N_UNDO -> if (Global.vc.mousePanning) Global.vc.toggleMousePan()
            GameInput.TOGGLE_PAN -> Global.vc.toggleMousePan()
            else -> {
            }
        }
        return false
    }

    override fun onCycleDone() {
        super.onCycleDone()
        val c = continuation
        // Clearing the field before resuming means a second cycle end finds nothing to resume.
        continuation = null
        c?.resume(Unit)
        // Re-applies the toggle to the command manager after every cycle.
        Global.cm.fastForward = fastForward
    }
}
