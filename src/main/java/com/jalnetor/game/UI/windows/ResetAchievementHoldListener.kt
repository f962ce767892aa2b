/*
 * Guards the achievement reset behind a confirm window, opened either at once or only after the
 * button is held for delayMillis. touchDown starts a coroutine that polls every 25 ms and fills
 * the progress of the button's first HotKeyActor child. touchUp and exit clear buttonPressed,
 * which the coroutine reads to cancel the hold. A completed hold opens the confirm window of the
 * given SettingsWindow with ClearAchievementsAction.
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

class ResetAchievementHoldListener(
    private val thisButton: Group,
    private val delayMillis: Long,
    private val window: SettingsWindow
) : InputListener() {
    /**
     * Set by touchDown and cleared by touchUp or exit; the running hold loop checks it on every
     * tick.
     */
    var buttonPressed = false
    /**
     * Each press takes a new number, so an older loop sees a mismatch and stops once a newer
     * touchDown begins.
     */
    private var pressCount = 0
    /**
     * Keeps the hover sound to one play per entry; exit resets it.
     */
    var soundPlayed = false

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
            TooltipManager.releaseTooltip()
        }
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        buttonPressed = false
        soundPlayed = false
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (Global.infoMode) return true
        if (thisButton is Button && thisButton.isDisabled) return true
        // Only an explicit false takes the instant path; a null setting falls through to the hold.
        if (Settings.setting?.longPress == false) {
            SoundManager.playSound("button_click2.wav")
            showConfirmDialog()
            return true
        }
        buttonPressed = true
        val thisPress = ++pressCount
        val hotKeyActor = thisButton.children.filterIsInstance<HotKeyActor>().firstOrNull()
        val startTime = System.currentTimeMillis()
        var currentTime: Long
        var elapsed = 0L
        var canceled = false

        // Button must be held for delayMillis; releasing or leaving it cancels the action
        KtxAsync.launch(handler) {
            while(true) {
                if (elapsed >= delayMillis) {
                    break
                }
                delay(25)
                // Cancels when the button is no longer clickable, was released or left, or a newer
                // press took over, and empties the bar.
                if (!thisButton.isClickable() || !buttonPressed || thisPress != pressCount) {
                    hotKeyActor?.progress = 0f
                    canceled = true
                    break
                }
                currentTime = System.currentTimeMillis()
                elapsed = currentTime - startTime
                // Fraction of the hold done, e.g. 250 ms of a 1000 ms delay gives 0.25; the last
                // tick can slightly pass 1 before the loop exits.
                hotKeyActor?.progress = 1f * elapsed / delayMillis
            }

            // Reached only by a full hold, so the bar is reset before the dialog opens.
            if (!canceled) {
                hotKeyActor?.progress = 0f
                SoundManager.playSound("button_click2.wav")
                showConfirmDialog()
            }
        }

        return true
    }

    private fun showConfirmDialog() {
        window.confirmWindow.setAndOpenWindow(
            null,
            I18NManager.getBundle("sure_to_reset_achievement_message"),
                ClearAchievementsAction,
            I18NManager.getBundle("accept"), true
        )
    }
}
