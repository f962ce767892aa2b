/*
 * Runs the battle-start button. Hovering plays a click once and clears any tooltip. A press starts
 * the battle flow either at once or, when long press is on, only after the button is held for
 * delayMillis. The hold runs as a KtxAsync coroutine that polls every 25 ms and reads
 * buttonPressed. touchUp and exit clear that flag, so releasing or leaving the button cancels the
 * hold. Once the press counts, and unless the HUD locks input, it opens a confirm window, moves to
 * PrepareBattleState or moves to BattleInit.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * The listener polls thisButton for isClickable and searches its children for a HotKeyActor, whose
 * progress shows the hold. If thisButton is a disabled Button, the listener swallows its presses.
 */
class BattleStartButtonListener(private val thisButton: Group, private val delayMillis: Long, private val headUpDisplay: HeadUpDisplay): InputListener() {
    /**
     * Set on the first enter and cleared on exit, so the hover click sounds once per visit even if
     * enter fires again.
     */
    var soundPlayed = false
    /**
     * True while a long press is held. The hold coroutine reads it on each poll and cancels once
     * touchUp or exit clears it.
     */
    var buttonPressed = false

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if(!soundPlayed){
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
        // Info mode or a disabled Button consumes the press without acting, and returning true
        // still claims the touch.
        if(Global.infoMode || (thisButton is Button && thisButton.isDisabled)){
            return true
        }

        // A null setting counts as long press on, and only an explicit false takes the immediate
        // path.
        if(Settings.setting?.longPress != false){
            buttonPressed = true

            // The coroutine reads buttonPressed through this reference on each poll, so it sees
            // the changes that touchUp and exit make later.
            val me = this
            val hotKeyActor: HotKeyActor? = thisButton.children.find{ child -> child is HotKeyActor } as HotKeyActor?
            val start = System.currentTimeMillis()
            var timeElapsed: Long = 0L
            var canceled = false

            // Hold-to-confirm: fills the hotkey progress until the delay elapses or the press is released
            KtxAsync.launch(handler) {
                // With a positive delay this holds on entry. With a zero or negative delay the
                // wait is skipped and the action runs at once.
                if(timeElapsed < delayMillis){
                    delay(25)

                    while(true){
                        if(!thisButton.isClickable() || !me.buttonPressed){
                            canceled = true
                            hotKeyActor?.progress = 0f
                            break
                        }

                        timeElapsed = System.currentTimeMillis() - start
                        // Progress is the share of the delay held so far. With delayMillis 1000,
                        // 500 ms gives 0.5. The last poll can set a value a little above 1 before
                        // the loop breaks.
                        hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis

                        if(timeElapsed >= delayMillis){
                            break
                        }
                        else {
                            delay(25)
                        }
                    }
                }

                // Progress is reset before acting so the bar does not stay full after a completed
                // hold.
                if(!canceled){
                    hotKeyActor?.progress = 0f
                    SoundManager.playSound("button_click2.wav")
                    // A locked HUD still gets the release sound but no window or state change.
                    if(!headUpDisplay.lockInput){
                        // confirmEndTurn must be explicitly true. A null setting skips the confirm
                        // window.
                        if(Settings.setting?.confirmEndTurn == true){
                            Windows.confirmWindow.setAndOpenWindow(I18NManager.getBundle("start_battle_title"),
                                I18NManager.getBundle("start_battle_desc"), BattleStartConfirmAction)
                        }
                        else if(Global.mc.setNextPlayerParty()){
                            // When setNextPlayerParty returns true, the phase for the new current
                            // party index is shown before entering PrepareBattleState. When it
                            // returns false, BattleInit follows.
                            PrepareBattleState.showPhase(Global.mc.env.currentPartyIndex)
                            Global?.gsm?.currentState = PrepareBattleState
                        }
                        else{
                            Global.gsm?.currentState = BattleInit
                        }
                    }
                }
            }
        }
        else {
            // Without long press the same flow runs on the press itself, with no hold and no
            // progress display.
            SoundManager.playSound("button_click2.wav")
            if(!headUpDisplay.lockInput){
                if(Settings.setting?.confirmEndTurn == true){
                    Windows.confirmWindow.setAndOpenWindow(I18NManager.getBundle("start_battle_title"),
                        I18NManager.getBundle("start_battle_desc"), BattleStartConfirmAction)
                }
                else if(Global.mc.setNextPlayerParty()){
                    PrepareBattleState.showPhase(Global.mc.env.currentPartyIndex)
                    Global?.gsm?.currentState = PrepareBattleState
                }
                else{
                    Global.gsm?.currentState = BattleInit
                }
            }
        }

        // Returning true claims the touch, so scene2d delivers the matching touchUp to this
        // listener.
        return true
    }
}
