package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class SkirmishPartyCompositionWindowStartButtonTouchListener(
    private val thisButton: Group,
    val delay: Long,
    val window: SkirmishPartyCompositionWindow

) : InputListener() {
    var soundPlayed = false
    var buttonPressed = false // Indicates if the button is currently pressed

    /**
     * The hover sound plays once per entry; exit clears soundPlayed so the next entry plays it
     * again.
     */
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
        }
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        buttonPressed = false
        soundPlayed = false // Reset sound played state when exiting the button area
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Returning true still claims the touch, so this listener also receives the matching
        // touchUp.
        if (Global.infoMode) {
            return true
        }

        if (thisButton is Button && thisButton.isDisabled) {
            return true
        }

        // Without long press the action fires immediately
        if (Settings.setting?.longPress == false) {
            SoundManager.playSound("button_click2.wav")
            val party = window.party

            if (party == null || !party.isUnlocked()) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_unlocked_yet_message"))
                return true
            }

            if (window.party != null) {
                if (window.partyIndex == 0) {
                    // either start the fight or go on with the composition of the second party
                    if (Windows.skirmishWindow.playEvent()) {
                        Windows.skirmishWindow.startSkirmish()
                    }
                    else {
                        // Switches this window to composing the second party instead of starting
                        // the fight.
                        window.partyIndex = 1
                        Windows.skirmishWindow.setParty2()
                        window.party = Windows.skirmishWindow.player2
                        window.update()
                    }

                } else {
                    // start the fight
                    Windows.skirmishWindow.startSkirmish()
                }
            }


            return true
        }

        val party = window.party
        if (party == null || !party.isUnlocked()) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_unlocked_yet_message"))
            return true
        }


        buttonPressed = true

        var againHotKey: HotKeyActor? = null

        // First direct child of the button that is a HotKeyActor
        againHotKey = thisButton.children.firstOrNull { it is HotKeyActor } as HotKeyActor?

        // Get the current time to track how long the button is pressed
        val startTime = System.currentTimeMillis()
        var elapsedTime = 0L
        // This local shadows the hover field and limits the confirm sound to once per press.
        var soundPlayed = false

        // Coroutine to handle pressing delay and visual feedback
        KtxAsync.launch(handler) {
            // Polls every 70 ms until touchUp or exit clears buttonPressed, which ends the loop
            // and restores the colour.
            while (buttonPressed) {
                elapsedTime = System.currentTimeMillis() - startTime

                // With delay 0 the action fires on the first pass, before the division below can
                // run.
                if (elapsedTime >= delay) {
                    if (!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click2.wav")
                    }

                    thisButton.setColor(1f, 1f, 1f, 1f)
                    againHotKey?.setColor(1f, 1f, 1f, 1f)
                    // Cleared before acting, so the loop cannot trigger the action a second time.
                    buttonPressed = false

                    // window.party is read again because the window may have changed while the
                    // button was held.
                    if (window.party == null) return@launch

                    if (window.partyIndex == 0) {
                        // either start the fight or go on with the composition of the second party
                        if (Windows.skirmishWindow.playEvent()) {
                            Windows.skirmishWindow.startSkirmish()
                        }
                        else {
                            window.partyIndex = 1
                            Windows.skirmishWindow.setParty2()
                            window.party = Windows.skirmishWindow.player2
                            window.update()
                        }

                    } else {
                        // start the fight
                        Windows.skirmishWindow.startSkirmish()

                    }
                    return@launch
                }

                // Display the progression of color change before the delay passes
                val colorProgress = elapsedTime / delay.toFloat()
                thisButton.setColor(
                    1f - colorProgress, // Red decreases
                    1f - 0.5f * colorProgress, // Green decreases slower than red
                    1f - 0.5f * colorProgress, // Blue decreases slower than red
                    1f
                )

                // Wait 70ms before the next color change (adjust the speed here)
                delay(70L)
            }

            // Released before the delay passed
            thisButton.setColor(1f, 1f, 1f, 1f)
        }

        // Claims the touch so touchUp reaches this listener and ends the hold.
        return true
    }
}
