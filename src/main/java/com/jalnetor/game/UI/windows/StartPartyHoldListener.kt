/*
 * Starts the party shown in a PartySelectionWindow, after a single press or a hold depending on
 * the longPress setting. Both paths refuse a party that is not unlocked and show a message
 * instead. On the hold path, a coroutine polls every 25 ms and fills the HotKeyActor progress.
 * Once delayMillis has passed, it launches startParty. pressCount tags each press so an older hold
 * loop cancels itself when a newer press begins.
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
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class StartPartyHoldListener(
    private val thisButton: Group,
    private val delayMillis: Long,
    private val window: PartySelectionWindow,
    owner: PartySelectionWindow
) : InputListener() {

    var soundPlayed = false
    var buttonPressed = false
    /**
     * Incremented on each hold press; a loop cancels once the count no longer matches the value it
     * captured, so only the latest press can complete.
     */
    private var pressCount = 0

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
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
        // A missing setting counts as long-press; only an explicit false takes the immediate
        // branch.
        if (!(Settings.setting?.longPress ?: true)) {
            SoundManager.playSound("button_click2.wav")
            // != true treats a missing party as locked.
            if (window.party?.isUnlocked() != true) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_unlocked_yet_message"))
                return true
            }
            window.party?.let {
                KtxAsync.launch(handler) {
                    window.startParty(it)
                }
            }
        } else {
            if (!(window.party?.isUnlocked() ?: false)) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_unlocked_yet_message"))
                return true
            }
            buttonPressed = true
            // Captured by this press's coroutine for comparison against later presses.
            val thisPress = ++pressCount
            val hotKeyActor = thisButton.children.find { it is HotKeyActor } as? HotKeyActor
            val startTime = System.currentTimeMillis()
            var timeElapsed = 0L
            var canceled = false

            // Hold to confirm: fill the hot key progress until the delay has passed or the press ends
            KtxAsync.launch(handler) {
                // Each pass waits 25 ms before checking, so completion is seen up to one tick
                // late. A delayMillis of 0 or less skips the loop and starts at once.
                while (timeElapsed < delayMillis) {
                    delay(25)
                    // Example: a release and a quick re-press set buttonPressed back to true, but
                    // the first loop's thisPress of 1 no longer equals pressCount 2, so that loop
                    // cancels.
                    if (!thisButton.isClickable() || !buttonPressed || pressCount != thisPress) {
                        canceled = true
                        hotKeyActor?.progress = 0f
                        break
                    }
                    timeElapsed = System.currentTimeMillis() - startTime
                    // Example: 500 ms into a 2000 ms hold, progress is 0.25.
                    hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis.toFloat()
                }
                if (!canceled) {
                    hotKeyActor?.progress = 0f
                    SoundManager.playSound("button_click2.wav")
                    // The party is read again at completion, so a change during the hold decides
                    // which party starts.
                    window.party?.let {
                        KtxAsync.launch(handler) {
                            window.startParty(it)
                        }
                    }
                }
            }
        }
        return true
    }
}
