/*
 * Ends the player's turn from the end-turn button, either at once or after a timed hold. touchDown
 * checks its guards, then either calls endTurn directly or starts a coroutine that polls the hold.
 * The coroutine runs only while buttonPressed stays true, and touchUp and exit clear that flag,
 * which stops it. endTurn sends the request to a confirm window, a message or a direct switch of
 * the state machine to AIState. The enter/exit pair plays a click sound once per hover.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getHandler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

internal class EndTurnButtonTouchDownListener(private val thisButton: Group, private val delayMillis: Long, private val headUpDisplay: HeadUpDisplay) : InputListener() {
    /**
     * Set by touchDown in hold mode and cleared by touchUp and exit. Releasing or leaving the
     * button before the delay ends the poll loop without ending the turn.
     */
    var buttonPressed: Boolean = false
    /**
     * Keeps the hover click from repeating while the pointer stays on the button; exit resets it
     * so the next entry plays it again.
     */
    var soundPlayed: Boolean = false
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed){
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
        // In info mode, or when the group is a disabled Button, the touch is still consumed by
        // returning true, but no turn action starts.
        if (Global.infoMode || thisButton is Button && thisButton.isDisabled ) return true
        // Missing settings count as hold mode being on.
        if (Settings.setting == null || Settings.setting!!.longPress) {
            buttonPressed = true
            var hotKey: HotKeyActor? = null
            // The first HotKeyActor child, if there is one, shows hold progress. Without one the
            // hold still works, just with no progress shown.
            for (actor in thisButton.children) {
                if (actor is HotKeyActor) {
                    hotKey = actor
                    break
                }
            }
            val firstPressedTime = System.currentTimeMillis()
            var pressedTime: Long
            var actionDone = false
            // The turn only ends once the button has been held for the whole delay
            KtxAsync.launch(getHandler()) {
                pressedTime = 0L
                // Polls every 25 ms. Progress is elapsed time over delayMillis: 500 ms held
                // against a 1000 ms delay gives 0.5. actionDone makes endTurn fire once per press
                // even if the button stays held.
                while (buttonPressed && !actionDone) {
                    delay(25)
                    pressedTime = System.currentTimeMillis() - firstPressedTime
                    hotKey?.progress = pressedTime.toFloat() / delayMillis
                    if (pressedTime >= delayMillis) {
                        actionDone = true
                        SoundManager.playSound("button_click2.wav")
                        endTurn()
                    }
                }
                // Cleared whether the loop ended by release or by completing the hold.
                hotKey?.progress = 0f
            }
            return true
        }
        else {
            SoundManager.playSound("button_click2.wav")
            endTurn()
            return true
        }
    }

    /**
     * Does nothing while the HUD locks input. In the town state the turn is not passed directly. A
     * game-over quest shows a message, and otherwise a confirm window opens with the invasion or
     * quest warning action. Elsewhere, when confirmEndTurn is set and the HUD reports a confirm is
     * needed, the confirm window runs EndTurnAIConfirmAction; otherwise the state machine moves
     * straight to AIState.
     */
    private fun endTurn() {
        if (!headUpDisplay.lockInput) {
            if (Global.gsm?.currentState == TownState) {
                if (Global.mc.hasGameOverQuest()) MessageManager.showBigMessage(bundle("cannot_pass_turn_when_game_over_message"))
                else if (Global.mc.hasInvasion()) Windows.confirmWindow.setAndOpenWindow(bundle("invasion_warning_title"), bundle("invasion_warning_text"), InvasionWarningConfirmAction)
                else Windows.confirmWindow.setAndOpenWindow(bundle("pass_the_turn_quest_warning_title"), bundle("pass_the_turn_quest_warning_desc"), PassTheTurnQuestConfirmAction)
                return
            }
            if (Settings.setting != null && Settings.setting!!.confirmEndTurn && headUpDisplay.needEndTurnConfirm) Windows.confirmWindow.setAndOpenWindow(
                I18NManager.getBundle("still_has_ap_title"),
                I18NManager.getBundle("still_has_ap_message"),
                EndTurnAIConfirmAction)
            else Global.gsm?.currentState = AIState
        }
    }
}
