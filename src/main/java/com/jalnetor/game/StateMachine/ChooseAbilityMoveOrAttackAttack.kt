/*
 * Completes an attack chosen from the ability menu: it aims the stored target data at the chosen
 * floor and fills in its splash targets. A running tutorial can veto the attack; if it doesn't,
 * the target data goes to the command manager.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

internal class ChooseAbilityMoveOrAttackAttack(
    private val attackTargetData: TargetData?,
    private val targetFloor: FloorModel
) : () -> Unit {

    override fun invoke() {
        // Decide a target and call command manager
        attackTargetData?.primaryTarget = targetFloor
        if (attackTargetData != null) {
            // The splash list is rebuilt from the caster, the floor just set as primary target and
            // the ability, so it follows targetFloor.
            attackTargetData?.targetList = TargetComputer.computeSplash(
                attackTargetData?.caster as UnitModel,
                attackTargetData!!.primaryTarget!!,
                null,
                attackTargetData!!.ability
            )
        }

        if (TutorialManager.isRunning && !TutorialManager.onApplyAbility(
                attackTargetData?.caster,
                attackTargetData?.primaryTarget?.run { attackTargetData?.primaryTarget?.floor() },
                attackTargetData?.ability
            )
        ) {
            return
        }
        // While a tip is running, nothing is dispatched and the state stays put; otherwise
        // runTargetData goes first, then the pie menu closes and PlayerActingState takes over.
        if (!InGameTipManager.isRunning) {
            Global.cm.runTargetData(attackTargetData!!)
            Global.hud?.pieMenu?.close()
            ChooseAbilityState.gsm.currentState = PlayerActingState
        }
    }
}
