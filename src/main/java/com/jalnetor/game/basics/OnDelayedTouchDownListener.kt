/*
 * Runs an action for a button either after the button has been held for `delay` milliseconds or at
 * once, depending on the long-press setting. `touchDown` first calls `beforeRun` as a gate. In
 * long-press mode it sets `buttonPressed` and launches a coroutine that polls every 5 ms, tilting
 * and scaling the button, until the delay passes or the press ends. `touchUp` and `exit` clear
 * `buttonPressed`, which the loop sees on its next poll and which stops `toRun`. `enter` plays the
 * click sound once until `exit` resets `soundPlayed`.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class OnDelayedTouchDownListener(
    val thisButton: Group,
    val beforeRun: () -> Boolean,
    val toRun: () -> Boolean,
    val delay: Long,
) : InputListener() {

    var soundPlayed = false
    var buttonPressed: Boolean = false

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
        }
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Moving the pointer onto one of the button's own children is not treated as leaving, so
        // the hold and sound state are kept.
        if (toActor != null && toActor.isDescendantOf(thisButton)) return
        buttonPressed = false
        soundPlayed = false
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // In info mode the touch is consumed and nothing is run.
        if (Global.infoMode) {
            return true
        }
        // A disabled `Button` consumes the touch and runs nothing.
        if (thisButton is Button && thisButton.isDisabled) {
        } else {
            val setting = Settings.setting
            // A missing setting is treated like long press being enabled.
            if (setting == null || setting.longPress) {
                if (!beforeRun()) {
                    return true
                }
                buttonPressed = true
                val hotKey = thisButton.children.firstOrNull { it is HotKeyActor } as HotKeyActor?
                val startTime = System.currentTimeMillis()
                KtxAsync.launch(handler) {
                    // With a hot key child present, the loop also keeps going after release while
                    // that key stays held.
                    while ((buttonPressed || hotKey != null) && ((System.currentTimeMillis() - startTime) < delay)) {

                        if (hotKey != null && !buttonPressed && !Gdx.input.isKeyPressed(hotKey.key)) {
                            break
                        }

                        // `x` and `y` are the coordinates of the initial touch, fixed for the
                        // whole loop.
                        if (x < 0 || x > thisButton.width || y < 0 || y > thisButton.height) {
                            buttonPressed = false
                            break
                        }
                        thisButton.rotation = -5f
                        if (((System.currentTimeMillis() - startTime) < delay / 5)) {
                            // The button grows only during the first fifth of the delay; with
                            // delay 1000 and 100 ms elapsed, scale is 1.2 × (1 + 0.1 × 1) = 1.32.
                            thisButton.setScale(1.2f * (1f + (((System.currentTimeMillis() - startTime) / 1000f)) * (delay / 1000f)))
                        }
                        kotlinx.coroutines.delay(5)
                    }
                    thisButton.rotation = 0f
                    thisButton.setScale(1f)
                    if (buttonPressed) {
                        val endTime = System.currentTimeMillis()
                        thisButton.setScale(1.2f)
                        val time = endTime - startTime;
                        // `toRun` fires only if the press survived until the full delay had
                        // elapsed.
                        if (time >= delay) {
                            toRun()
                            thisButton.setScale(1f)

                        } else {
                            thisButton.setScale(1f)
                        }
                    }
                }
                // Returning true keeps this listener receiving the matching `touchUp`.
                return true
            } else {
                SoundManager.playSound("button_click2.wav")
                if (!beforeRun()) {
                    return true
                }

                toRun()

            }
        }
        return true
    }

}
