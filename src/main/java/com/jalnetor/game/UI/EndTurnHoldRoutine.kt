/*
 * Waits out a hold on the end-turn button, then performs the end-turn action. It polls every 25
 * ms, filling hotKeyActor's progress, and cancels if the button stops being clickable or the
 * listener's buttonPressed drops. Elapsed time, the cancel flag and the hotkey actor come in as
 * mutable Ref holders, so the caller sees what the routine writes.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.UI.windows.Windows
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Hold-to-confirm: fills the hotkey progress until the delay elapses or the press is released
internal suspend fun endTurnHoldRoutine(timeElapsed: Ref.LongRef, delayMillis: Long, thisButton: Group, listener: EndTurnButtonTouchDownListener,
                                      canceled: Ref.BooleanRef, hotKeyActor: Ref.ObjectRef<HotKeyActor?>, start: Long, headUpDisplay: HeadUpDisplay) {

    // If the caller's elapsed time already reaches delayMillis, the wait is skipped and control
    // goes straight to the action.
    if(timeElapsed.element < delayMillis){
        delay(25)

        while (true) {
            if (!thisButton.isClickable() || !listener.buttonPressed) {
                canceled.element = true
                hotKeyActor.element?.progress = 0f
                break
            }

            timeElapsed.element = System.currentTimeMillis() - start
            // Progress is the share of the delay held so far. With delayMillis 800, 400 ms gives
            // 0.5.
            hotKeyActor.element?.progress = timeElapsed.element.toFloat() / delayMillis

            if (timeElapsed.element >= delayMillis) {
                break
            } else {
                delay(25)
            }
        }
    }

    if (!canceled.element) {
        hotKeyActor.element?.progress = 0f
        SoundManager.playSound("button_click2.wav")
        if (!headUpDisplay.lockInput) {
            // In town the turn never passes here directly. A game-over quest blocks it with a
            // message. Otherwise a confirm window opens, with text chosen by hasInvasion.
            if (Global?.gsm?.currentState == TownState) {
                if (Global.mc.hasGameOverQuest()) {
                    MessageManager.showBigMessage(bundle("cannot_pass_turn_when_game_over_message"))
                } else {
                    if (Global.mc.hasInvasion()) {
                        Windows.confirmWindow.setAndOpenWindow(
                            bundle("invasion_warning_title"),
                            bundle("invasion_warning_text"), InvasionWarningConfirmAction)
                    } else {
                        Windows.confirmWindow.setAndOpenWindow(
                            bundle("pass_the_turn_quest_warning_title"),
                            bundle("pass_the_turn_quest_warning_desc"), PassTheTurnQuestConfirmAction)
                    }
                }
            } else {
                // Outside town, a confirm window opens only if confirmEndTurn is explicitly true
                // and the HUD reports needEndTurnConfirm. Otherwise AIState starts at once.
                if (Settings.setting?.confirmEndTurn == true && headUpDisplay.needEndTurnConfirm) {
                    Windows.confirmWindow.setAndOpenWindow(
                        I18NManager.getBundle("still_has_ap_title"),
                        I18NManager.getBundle("still_has_ap_message"), EndTurnAIConfirmAction)
                } else {
                    Global.gsm?.currentState = AIState
                }
            }
        }
    }
}
