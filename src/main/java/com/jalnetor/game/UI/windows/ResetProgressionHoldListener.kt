/*
 * Input listener for the reset-progression button; every path opens a confirm dialog that runs
 * ResetProgressionAction. When the long-press setting is off, a touch opens the dialog at once.
 * Otherwise a coroutine fills the button's HotKeyActor progress every 25 ms and opens the dialog
 * only after the button has been held for delayMillis. Exit and touchUp clear buttonPressed, which
 * cancels the hold, and pressCount lets a newer press stop an older polling loop.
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

class ResetProgressionHoldListener(
    private val thisButton: Group,
    private val delayMillis: Long,
    private val settingsWindow: SettingsWindow
) : InputListener() {
    /**
     * Makes the hover sound play once per entry; exit resets it.
     */
    var soundPlayed = false
    var buttonPressed = false
    /**
     * Incremented on each held press; each coroutine keeps its own value and stops once a newer
     * press has changed it.
     */
    private var pressCount = 0
    override fun enter(
        event: InputEvent?,
        x: Float,
        y: Float,
        pointer: Int,
        fromActor: Actor?
    ) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
            TooltipManager.releaseTooltip()
        }
    }

    override fun exit(
        event: InputEvent?,
        x: Float,
        y: Float,
        pointer: Int,
        toActor: Actor?
    ) {
        // Leaving the button counts as releasing it, so a hold in progress is canceled.
        buttonPressed = false
        soundPlayed = false
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // In info mode or on a disabled Button nothing happens.
        if (!Global.infoMode && (thisButton !is Button || !thisButton.isDisabled)) {
            val setting = Settings.setting
            // A null setting falls through to the hold path.
            if (setting != null && !setting.longPress) {
                SoundManager.playSound("button_click2.wav")
                settingsWindow.confirmWindow.setAndOpenWindow(
                    null,
                    I18NManager.getBundle("sure_to_reset_progression_message"),
                    ResetProgressionAction,
                    I18NManager.getBundle("accept"),
                    true
                )
            } else {
                buttonPressed = true
                val thisPress = ++pressCount
                // Progress is drawn on the first HotKeyActor child, if any; without one the timing
                // still runs.
                val hotKeyActor = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                val start = System.currentTimeMillis()
                var canceled = false
                var timeElapsed: Long = 0
                // Fill the hot key progress while the button is held; releasing it cancels the action
                KtxAsync.launch(handler) {
                    // timeElapsed is still 0 here, so this only skips the wait when delayMillis is
                    // zero or negative, opening the dialog immediately.
                    if (timeElapsed < delayMillis) {
                        delay(25)
                        while (true) {
                            // Stops when the button is no longer clickable, has been released, or
                            // a newer press began, and resets the progress to zero.
                            if (!thisButton.isClickable() || !buttonPressed || thisPress != pressCount) {
                                canceled = true
                                hotKeyActor?.progress = 0F
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start
                            // Example: with delayMillis 1000, progress is about 0.5 after 500 ms,
                            // and the loop ends once 1000 ms have passed.
                            hotKeyActor?.progress = timeElapsed / delayMillis.toFloat()
                            if (timeElapsed >= delayMillis) break
                            delay(25)
                        }
                    }
                    if (!canceled) {
                        hotKeyActor?.progress = 0F
                        SoundManager.playSound("button_click2.wav")
                        settingsWindow.confirmWindow.setAndOpenWindow(
                            null,
                            I18NManager.getBundle("sure_to_reset_progression_message"),
                            ResetProgressionAction,
                            I18NManager.getBundle("accept"),
                            true
                        )
                    }
                }
            }
        }
        // Returning true claims the touch, so touchUp reaches this listener even when no action
        // was taken.
        return true
    }
}
