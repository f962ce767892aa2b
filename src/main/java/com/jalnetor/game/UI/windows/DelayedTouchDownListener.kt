/*
 * Buys the trap selected in a TrapSetterWindow and places it on the window's floor, either at once
 * or after the button is held. touchDown ignores presses in info mode or on a disabled button,
 * then branches on the longPress setting. A short press buys immediately. A long press starts a
 * coroutine that polls every 25 ms and fills the button's HotKeyActor progress until delayMillis
 * has passed. A purchase logs the trap, asks the floor's TrapSetter to construct it, subtracts the
 * price from party gold and hides the window's table. touchUp and exit clear buttonPressed, which
 * stops a running hold.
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
import com.jalnetor.game.basics.getHandler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.devices.TrapSetter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class DelayedTouchDownListener(val thisButton: Group, val delayMillis: Long, val window: TrapSetterWindow):
    InputListener() {
    /**
     * Limits the hover click to one play per entry; exit resets it so the next enter plays it
     * again.
     */
    var soundPlayed = false
    /**
     * Set only by a long-press touchDown and polled by the hold coroutine, so clearing it in
     * touchUp or exit cancels the hold.
     */
    var buttonPressed = false

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if(!soundPlayed) {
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
        // Returning true still claims the touch, so the press is consumed without buying anything.
        if (Global.infoMode || (thisButton is Button && thisButton.isDisabled)) {

            return true
        }
        // A missing settings object or longPress value yields false, so the hold path is the
        // default; only longPress == false buys immediately.
        val isShortPress = Settings.setting?.longPress?.let{!it}?: false
        if(isShortPress) {
            SoundManager.playSound("button_click2.wav")
            window.buttonSelected?.also {
                // A null party counts as 0 gold. Example: 30 gold against a price of 40 shows the
                // not-enough-gold message and leaves the table open.
                if ((Global.mc.playerParty?.gold ?: 0) >= it.price) {
                    window.floor?.also { floor ->
                        val trapSetter = floor.deviceOnFloor as? TrapSetter
                        window.buttonSelected?.also { selected ->
                            LogManager.addLog(LogManager.ELogType.LOG_AddTrap, I18NManager.getObjName(selected.trapName))
                            trapSetter?.constructOrSetTrap(Global.mc.currentRoom, selected.trapName, null, floor.coord, true)
                            Global.mc.playerParty?.addGold(-selected.price)
                            SoundManager.playSoundRandomPitch("construct.wav")
                        }
                        window.hideTable()
                    }
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1f)
                }
            }
        }
        else {
            window.buttonSelected?.also {
                if ((Global.mc.playerParty?.gold ?: 0) >= it.price) {
                    // Gold is checked only here, at press time, and not again when the hold
                    // completes.
                    if (window.floor != null) {
                        buttonPressed = true
                        // Progress is shown on the first HotKeyActor child; without one the hold
                        // still works but shows nothing.
                        val hotKeyActor = thisButton.children.find { it is HotKeyActor } as? HotKeyActor
                        var canceled = false
                        val startTime: Long = System.currentTimeMillis()
                        var timeElapsed:Long = 0

                        KtxAsync.launch(getHandler()) {
                            // Hold to confirm: progress fills until delayMillis elapses or the press is released
                            if (timeElapsed < delayMillis) {
                                delay(25L)
                                // The loop ends early when the button stops being clickable or
                                // when touchUp or exit clears buttonPressed.
                                while (thisButton.isClickable() && buttonPressed) {
                                    timeElapsed = System.currentTimeMillis() - startTime
                                    // Example: with delayMillis 1000, a hold of 250 ms gives
                                    // progress 0.25.
                                    hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis

                                    if (timeElapsed >= delayMillis) {
                                        break
                                    }
                                    delay(25L)
                                }
                                // Reached after an early release, so the bar resets and the
                                // purchase is skipped.
                                if (timeElapsed < delayMillis) {
                                    canceled = true
                                    hotKeyActor?.progress = 0f
                                }
                            }
                            if (!canceled) {
                                hotKeyActor?.progress = 0f
                                SoundManager.playSound("button_click2.wav")
                                // The selection and floor are read again after the hold, so a
                                // selection change during the hold decides which trap is bought.
                                window.buttonSelected?.also { selected ->
                                    window.floor?.also { floor ->
                                        val trapSetter = floor.deviceOnFloor as? TrapSetter
                                        LogManager.addLog(
                                            LogManager.ELogType.LOG_AddTrap,
                                            I18NManager.getObjName(selected.trapName)
                                        )
                                        trapSetter?.constructOrSetTrap(Global.mc.currentRoom, selected.trapName, null, floor.coord, true)
                                        Global.mc.playerParty?.addGold(-selected.price)
                                        SoundManager.playSoundRandomPitch("construct.wav")
                                    }
                                    window.hideTable()
                                }
                            }
                        }
                    }
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1f)
                }
            }
        }
        return true
    }
}
