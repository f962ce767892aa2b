/*
 * Runs the same hold-to-activate loop as a suspend task. Every 25 ms it checks
 * listener.buttonPressed and fills the hot key progress bar, and it runs toRun only if the hold
 * reaches delayMillis. Elapsed time, the cancel flag and the hot key actor are kept in Ref boxes,
 * so the launching code sees their updates.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

class DelayedTouchDownTask(
    private val timeElapsed: Ref.LongRef,
    private val delayMillis: Long,
    private val thisButton: Group,
    private val listener: DelayedTouchDownListener2,
    private val canceled: Ref.BooleanRef,
    private val hotKeyActor: Ref.ObjectRef<HotKeyActor?>,
    private val start: Long,
    private val toRun: () -> Boolean
) {
    suspend fun run() {
        while (timeElapsed.element < delayMillis) {
            delay(25)
            if (thisButton.isClickable() && listener.buttonPressed) {
                timeElapsed.element = System.currentTimeMillis() - start
                hotKeyActor.element?.progress = timeElapsed.element / delayMillis.toFloat()
            } else {
                // If the button is released or no longer clickable, the task sets canceled and
                // empties the bar before leaving the loop.
                canceled.element = true
                hotKeyActor.element?.progress = 0f
                break
            }
        }
        if (!canceled.element) {
            hotKeyActor.element?.progress = 0f
            SoundManager.playSound("button_click2.wav")
            toRun()
        }
    }
}
