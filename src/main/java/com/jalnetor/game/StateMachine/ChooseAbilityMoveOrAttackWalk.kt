/*
 * Completes a walk chosen from the ability menu, using the walkTargetData shared on
 * ChooseAbilityState. It applies the same tutorial veto and tip check as an attack, then switches
 * to PlayerActingState.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Environment

internal object ChooseAbilityMoveOrAttackWalk : () -> Unit {

    override fun invoke() {
        // Decide a target and call command manager
        if (TutorialManager.isRunning && !TutorialManager.onApplyAbility(
                ChooseAbilityState.walkTargetData?.caster,
                ChooseAbilityState.walkTargetData?.primaryTarget?.run { ChooseAbilityState.walkTargetData?.primaryTarget?.floor() },
                ChooseAbilityState.walkTargetData?.ability
            )
        ) {
            return
        }
        if (!InGameTipManager.isRunning) {
            // Fast forwarding is requested only when the fast exploration setting is on and the
            // meta state is Inspection, and always before the walk is run.
            if (Settings.setting?.toggleFastExploration == true && Global.mc.metaState == Environment.EMetaState.Inspection) {
                Global.cm.fastFoward()
            }
            Global.cm.runTargetData(ChooseAbilityState.walkTargetData!!)
            Global.hud?.pieMenu?.close()
            // The walk's ability becomes PlayerActingState.mainAbility before the state switch.
            PlayerActingState.mainAbility = ChooseAbilityState.walkTargetData?.ability
            ChooseAbilityState.gsm.currentState = PlayerActingState
        }
    }
}
