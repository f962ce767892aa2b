/*
 * Runs an activation when a button is released: the shared activateTargetData is reset and
 * refilled with the selected model as caster and the content as primary target. It is then checked
 * against the tutorial and run.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.UnitModel

internal class ChooseAbilityOnButtonUp(private val content: UnitModel?, private val selected: UnitModel?) : () -> Unit {

    override fun invoke() {
        ChooseAbilityState.activateTargetData.reset()
        ChooseAbilityState.activateTargetData.caster = Global.mc.selectedModel!!
        ChooseAbilityState.activateTargetData.primaryTarget = content

        // If a running tutorial answers false, the method stops here, leaving the target data
        // filled but with no command run and no state change.
        if (TutorialManager.isRunning && !TutorialManager.onApplyAbility(
                ChooseAbilityState.activateTargetData?.caster,
                ChooseAbilityState.activateTargetData?.primaryTarget?.run { ChooseAbilityState.activateTargetData?.primaryTarget?.floor() },
                ChooseAbilityState.activateTargetData?.ability
            )
        ) {
            return
        }
        if (!InGameTipManager.isRunning) {
            // For a character target, a CSetDir built from content and selected is added to
            // afterCommandQueue before the target data runs.
            if (content?.unitType == EUnitType.CHAR) {
                Global.cm.afterCommandQueue.add(CSetDir(content, selected!!))
            }
            Global.cm.runTargetData(ChooseAbilityState.activateTargetData!!)
            ChooseAbilityState.gsm.currentState = PlayerActingState
        }
    }
}
