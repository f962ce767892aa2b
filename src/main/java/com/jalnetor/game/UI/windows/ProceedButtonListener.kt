/*
 * Handles input for the abyssal proceed button. Entering plays a click sound and releases the
 * tooltip, once per hover. A press confirms at once when the long-press setting is off; otherwise
 * a coroutine polls every 25 ms until holdTime passes, filling the HotKeyActor progress. touchUp
 * and exit clear buttonPressed, which cancels the hold. Confirmation needs a difficulty setting
 * harder than the window's backup; otherwise a message is shown.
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
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProceedButtonListener(private val thisButton: Group, private val holdTime: Long, private val window: AbyssalDifficultyWindow) : InputListener() {
    /**
     * Stops repeated enter events from replaying the sound until exit resets it.
     */
    var soundPlayed = false
    var buttonPressed = false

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
        // In info mode or on a disabled button, the touch is consumed and nothing happens.
        if (Global.infoMode || (thisButton is Button && thisButton.isDisabled)) {
            return true
        }
        // Only an explicit false skips the hold, so a null setting still requires the long press.
        if (Settings.setting?.longPress == false) {
            SoundManager.playSound("button_click2.wav")
            val ds = window.difficultySetting
            if (ds != null && ds.isMoreDifficultThan(window.difficultySettingBackup)) {
                // The flag is set before windows close, so a close handler that checks it keeps
                // the setting instead of restoring the backup.
                window.apply = true
                Global.vc.closeAllWindows()
                window.difficultySetting?.difficultyChanged()
                // If there is no world, the gate uses difficulty 10.
                Global.mc.createAndInitAbyssalGate(Global.mc.world?.worldDifficulty ?: 10, 12)
                SoundManager.playSound("button_click2.wav")
            } else {
                MessageManager.showBigMessage(bundle("should_be_more_difficult_message"))
            }
            return true
        }
        buttonPressed = true
        val hotKeyActor = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor

        val start = System.currentTimeMillis()
        var t = 0L
        var canceled = false
        // Hold the button for holdTime ms, updating the progress indicator every 25 ms
        KtxAsync.launch(handler) {
            // t is still 0 here, so the wait runs whenever holdTime is positive; with holdTime 0
            // it confirms at once.
            if (t < holdTime ) {
                delay(25)
                while (true) {
                    // Releasing or leaving the button, or the button becoming unclickable, cancels
                    // the hold within about one 25 ms tick.
                    if (!thisButton.isClickable() || !buttonPressed) {
                        canceled = true
                        hotKeyActor?.progress = 0f
                        break
                    }
                    val currentTime = System.currentTimeMillis()
                    t = currentTime - start
                    // With holdTime 800, a tick at 400 ms sets progress to 0.5, and the loop ends
                    // at the first tick where t reaches 800.
                    hotKeyActor?.progress = t.toFloat() / holdTime
                    if (t >= holdTime) {
                        break
                    }
                    delay(25)
                }
            }
            if (!canceled) {
                // Progress is cleared on success just as on cancel, so the indicator never stays
                // full.
                hotKeyActor?.progress = 0f
                SoundManager.playSound("button_click2.wav")
                val ds = window.difficultySetting
                if (ds != null && ds.isMoreDifficultThan(window.difficultySettingBackup)) {
                    window.apply = true
                    Global.vc.closeAllWindows()
                    window.difficultySetting?.difficultyChanged()
                    Global.mc.createAndInitAbyssalGate(Global.mc.world?.worldDifficulty ?: 10, 12)
                    SoundManager.playSound("button_click2.wav")
                } else {
                    MessageManager.showBigMessage(bundle("should_be_more_difficult_message"))
                }
            }
        }
        // Returning true claims the touch, so scene2d later delivers touchUp here, which is what
        // ends a hold.
        return true
    }
}
