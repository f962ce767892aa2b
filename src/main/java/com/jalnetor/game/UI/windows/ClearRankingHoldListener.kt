/*
 * Handles presses on the ranking-clear button. When long press is on, the button must be held for
 * delayMillis before the confirmation window opens; otherwise one press opens it at once.
 * touchDown starts a coroutine on handler that checks the press every 25 ms and passes a progress
 * fraction to the first HotKeyActor child. Both touchUp and exit clear buttonPressed, which
 * cancels a hold. pressCount lets a running check see that a newer press has replaced it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class ClearRankingHoldListener(
    private val thisButton: Group,
    private val delayMillis: Long,
) : InputListener() {
    /**
     * Makes the hover sound play once per entry; exit resets it.
     */
    var soundPlayed = false
    var buttonPressed = false
    /**
     * Each press takes the next number, and a coroutine whose captured number no longer matches
     * stops.
     */
    private var pressCount = 0
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
            TooltipManager.releaseTooltip()
        }
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Leaving the button counts as a release, so dragging off cancels a hold.
        buttonPressed = false
        soundPlayed = false
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Presses are ignored in info mode or on a disabled Button; a Group that is not a Button
        // is always treated as enabled.
        if (!Global.infoMode && ((thisButton !is Button) || (!thisButton.isDisabled)))
            // A null setting or a null longPress value still takes the hold path, since only an
            // explicit false skips it.
            if (Settings.setting?.longPress != false) {
                buttonPressed = true
                val thisPress = ++pressCount
                var canceled = false
                var hotKeyActor: HotKeyActor? = null

                // Only the first HotKeyActor child gets progress; with none, the hold still works
                // but shows nothing.
                val children = thisButton.children
                for (child in children) {
                    if (child is HotKeyActor) {
                        hotKeyActor = child
                        break
                    }
                }
                val start = System.currentTimeMillis()
                var timeElapsed = 0L
                // Polls the press every 25 ms, showing progress until the delay is reached or the press is released
                KtxAsync.launch(handler) {
                    // If delayMillis is zero or negative, polling is skipped and the window opens
                    // immediately.
                    if (timeElapsed < delayMillis) {
                        delay(25)
                        while (true) {
                            if (!thisButton.isClickable() || !buttonPressed || thisPress != pressCount) {
                                canceled = true
                                hotKeyActor?.progress = 0f
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start
                            // With delayMillis 1000, holding for 250 ms gives a progress of 0.25;
                            // the last value can go slightly above 1.
                            hotKeyActor?.progress = (timeElapsed / delayMillis.toFloat())
                            if (timeElapsed >= delayMillis)
                                break
                            delay(25)
                        }
                    }
                    if (!canceled) {
                        // Clears the bar so it does not stay full behind the window.
                        hotKeyActor?.progress = 0f
                        SoundManager.playSound("button_click2.wav")
                        Windows.confirmWindow.setAndOpenWindow(
                            null,
                            I18NManager.getBundle("sure_to_clear_ranking_message"),
                            ClearRankingAction,
                            I18NManager.getBundle("accept"),
                            true
                        )
                    }

                }
            } else {
                SoundManager.playSound("button_click2.wav")
                Windows.confirmWindow.setAndOpenWindow(
                    null,
                    I18NManager.getBundle("sure_to_clear_ranking_message"),
                    ClearRankingAction,
                    I18NManager.getBundle("accept"),
                    true
                )
            }
        // Claims every touch, even ignored ones, so touchUp is still delivered to this listener.
        return true
    }


}
