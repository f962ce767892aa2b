/*
 * Attaches a hold-to-activate listener to this Group, so a touch-down runs toRun either at once or
 * after the touch has been held for delay milliseconds. The held path runs when the long-press
 * setting is on or absent. Hovering plays a click sound once and drops any tooltip. touchUp and
 * exit clear buttonPressed, which the coroutine started by touchDown checks every 25 ms while it
 * fills the first HotKeyActor child's progress bar. In info mode, or when this is a disabled
 * Button, the touch is consumed without running anything.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

inline fun Group.onDelayedTouchDown(crossinline toRun: () -> Boolean, delay: Long) {
    object: InputListener() {
        /**
         * The launched coroutine reads this flag; clearing it in touchUp or exit cancels the
         * pending run on its next tick.
         */
        var buttonPressed = false
        var soundPlayed = false
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            if(!soundPlayed) {
                soundPlayed = true
                SoundManager.playSound("button_click.wav")
                TooltipManager.releaseTooltip()
            }
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
            // Moving onto a child still counts as inside the group, so neither the press nor the
            // sound flag is reset.
            if (toActor != null && toActor.isDescendantOf(this@onDelayedTouchDown)) return
            buttonPressed = false
            soundPlayed = false
        }

        override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
            buttonPressed = false
            super.touchUp(event, x, y, pointer, button)
        }

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if(!Global.infoMode) {
                if (this@onDelayedTouchDown is Button && this@onDelayedTouchDown.isDisabled) return true
                // A null Settings.setting compares unequal to false, so the delayed path is used
                // then too.
                if (Settings.setting?.longPress != false) {
                    buttonPressed = true
                    val hotKeyActor =
                        this@onDelayedTouchDown.children.filterIsInstance<HotKeyActor>().firstOrNull()
                    val start = System.currentTimeMillis()
                    var timeElapsed = 0L
                    var canceled = false
                    // Fill the hot key progress while the button is held; run only once the delay has passed
                    KtxAsync.launch(handler) {
                        // Elapsed time comes from the clock, not from counting ticks. With delay
                        // 500 the loop ends on the first tick at or past 500 ms. With delay 0 it
                        // never runs, and toRun fires as soon as the coroutine starts.
                        while (timeElapsed < delay) {
                            kotlinx.coroutines.delay(25)
                            if (this@onDelayedTouchDown.isClickable() && buttonPressed) {
                                timeElapsed = System.currentTimeMillis() - start
                                hotKeyActor?.progress = timeElapsed / delay.toFloat()
                            } else {
                                canceled = true
                                hotKeyActor?.progress = 0f
                                break
                            }
                        }
                        if (!canceled) {
                            hotKeyActor?.progress = 0f
                            SoundManager.playSound("button_click2.wav")
                            toRun()
                        }
                    }
                } else {
                    SoundManager.playSound("button_click2.wav")
                    toRun()
                }
            }
            // Returning true even in info mode claims the touch, so this listener still receives
            // touchUp.
            return true
        }
    }.let { this.addListener(it) }
}
