/*
 * Runs as a coroutine while the start button is held. A hotkey progress bar fills until holdTime
 * passes, and releasing early cancels the action.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.DelayedTouchDownListener2
import com.jalnetor.game.managers.SoundManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Polls every 25 ms while the start button is held, then starts the skirmish or switches to the second party
suspend fun startButtonHold (
    timeElapsed: Ref.LongRef,
    holdTime: Long,
    thisButton: Group,
    touch: DelayedTouchDownListener2,
    canceled: Ref.BooleanRef,
    hotKeyActor: Ref.ObjectRef<*>,
    start: Long,
    window: SkirmishPartyCompositionWindow
) {
    // If the time is already up when this is called, the wait is skipped and only the canceled
    // flag decides.
    if (timeElapsed.element < holdTime) {
        delay(25)
        // Elapsed time is measured from start, not summed from delays. For example, with holdTime
        // 1000 and 500 ms elapsed, progress is 0.5.
        while ((thisButton.isClickable()) && touch.buttonPressed) {
            timeElapsed.element = System.currentTimeMillis() - start
            (hotKeyActor.element as HotKeyActor?)?.progress = timeElapsed.element / (holdTime.toFloat())
            if (timeElapsed.element >= holdTime) break
            delay(25)
        }
        // This also runs after the break, so letting go right at the end still cancels.
        if (!thisButton.isClickable() || !touch.buttonPressed) {
            canceled.element = true
            (hotKeyActor.element as HotKeyActor?)?.progress = 0f
        }
    }
    if (!canceled.element) {
        (hotKeyActor.element as HotKeyActor?)?.progress = 0f
        SoundManager.playSound("button_click2.wav")
        if (window.party != null) {
            if (window.partyIndex == 0) {
                if (Windows.skirmishWindow.playEvent()) {
                    Windows.skirmishWindow.startSkirmish()
                } else {
                    // setParty2 runs before player2 is read, so the window switches to the freshly
                    // set second party.
                    window.partyIndex = 1
                    Windows.skirmishWindow.setParty2()
                    window.party = Windows.skirmishWindow.player2
                    window.update()
                }
            } else {
                Windows.skirmishWindow.startSkirmish()
            }
        }
    }
}
