/*
 * Turns a press on a return-to-town button into a trip back to town: through the entrance in the
 * examine-room state, otherwise via the current dungeon's quest-mode return. Presses are ignored
 * in info mode or while the button is a disabled Button. With long press enabled the trip needs
 * the button held for the given delay, while a coroutine fills a HotKeyActor child's progress;
 * without it the trip starts at once. Hovering plays a click sound once per entry and drops any
 * tooltip.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class ReturnToTownTouchListener(private val thisButton: Group, private val delay: Long, private val hud: HeadUpDisplay) : InputListener() {

    /**
     * Cleared on release or exit; the hold coroutine watches it to cancel.
     */
    var buttonPressed = false
    /**
     * Keeps the hover sound from repeating until the pointer exits.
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
        if (!Global.infoMode && (thisButton !is Button || !thisButton.isDisabled)) {
            // A null setting counts as enabled, so long press is the default.
            if (Settings.setting?.longPress != false) {
                buttonPressed = true
                val hotKeyActor = thisButton.children.filterIsInstance<HotKeyActor>().firstOrNull()
                val startTime = System.currentTimeMillis()
                var timeElapsed = 0L
                var canceled = false

                // The button must be held for the whole delay; releasing or leaving it cancels the action
                KtxAsync.launch(handler) {
                    // timeElapsed starts at 0, so this branch is skipped only when delay is zero
                    // or negative, firing the action at once.
                    if (timeElapsed < delay) {
                        delay(25)
                        while (true) {
                            if (thisButton.isClickable() && buttonPressed) {
                                timeElapsed = System.currentTimeMillis() - startTime
                                // Fraction of the delay held, e.g. 500 of 1000 ms gives 0.5; the
                                // last poll may pass 1.
                                hotKeyActor?.progress = timeElapsed.toFloat() / delay
                                if (timeElapsed < delay) delay(25) else break
                            } else {
                                hotKeyActor?.progress = 0f
                                canceled = true
                                break
                            }
                        }
                    }
                    if (!canceled) {
                        hotKeyActor?.progress = 0f
                        SoundManager.playSound("button_click2.wav")
                        if (!hud.lockInput) {
                            if (Global.gsm?.currentState == ExamineRoomState) Global.mc.returnToTownFromEntrance()
                            else Global.mc.currentDungeon?.returnToTownQuestMode(Global.mc.town, true)
                        }
                    }
                }
                // Returning true keeps touch events coming to this listener so touchUp clears
                // buttonPressed.
                return true
            }
            SoundManager.playSound("button_click2.wav")
            if (!hud.lockInput) {
                if (Global.gsm?.currentState == ExamineRoomState) Global.mc.returnToTownFromEntrance()
                else Global.mc.currentDungeon?.returnToTownQuestMode(Global.mc.town, true)
            }
        }
        return true
    }
}
