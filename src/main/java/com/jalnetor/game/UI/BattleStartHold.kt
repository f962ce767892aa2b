/*
 * Drives the hold-to-confirm step of the battle start button. It polls every 25 ms until the time
 * since start reaches delay, filling the hot-key actor's progress, and stops once the button is
 * unclickable or the listener reports release. A finished hold plays the confirm sound. Unless
 * input is locked, it then moves on to the next player party's preparation or to battle init,
 * optionally behind a confirm window.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay

/**
 * 战斗开始按钮长按处理
 * @param delay Long
 * @param thisButton Group
 * @param listener BattleStartButtonListener
 * @param hotKeyActor HotKeyActor?
 * @param start Long
 * @param headUpDisplay HeadUpDisplay
 */
internal suspend fun battleStartHold(
    delay: Long,
    thisButton: Group,
    listener: BattleStartButtonListener,
    hotKeyActor: HotKeyActor?,
    start: Long,
    headUpDisplay: HeadUpDisplay
) {
    // 按钮按住持续时间检测
    var timeElapsed: Long = 0
    var canceled = false
    // Time counts from the caller's start, so a delay of zero or less skips polling and confirms
    // at once.
    while (timeElapsed < delay) {
        delay(25)
        // 长按自动下一步处理, 期间鼠标移开或释放则中止
        if (!thisButton.isClickable() || !listener.buttonPressed) {
            canceled = true
            hotKeyActor?.progress = 0f
            break
        }
        // Progress below is elapsed over delay: with delay 1000 and 250 ms elapsed it is 0.25.
        timeElapsed = System.currentTimeMillis() - start
        // 击键指示更新
        hotKeyActor?.progress = timeElapsed.toFloat() / delay
    }
    // 长按中止时不处理
    if (!canceled) {
        hotKeyActor?.progress = 0f
        SoundManager.playSound("button_click2.wav") // 播放按钮确定音效
        if (!headUpDisplay.lockInput) {
            // A null setting fails this check, so the party step runs without asking.
            if (Settings.setting?.confirmEndTurn == true) {
                Windows.confirmWindow.setAndOpenWindow(
                    I18NManager.getBundle("start_battle_title"),
                    I18NManager.getBundle("start_battle_desc"),
                    {
                        // Runs only on confirm; true means another player party must prepare,
                        // otherwise battle init starts.
                        if (Global.mc.setNextPlayerParty()) {
                            PrepareBattleState.showPhase(Global.mc.env.currentPartyIndex)
                            Global.gsm?.currentState = PrepareBattleState
                        } else { // 没有下一个玩家队伍
                            Global.gsm?.currentState = BattleInit
                        }
                    }
                )
            } else {
                if (Global.mc.setNextPlayerParty()) {
                    PrepareBattleState.showPhase(Global.mc.env.currentPartyIndex)
                    Global.gsm?.currentState = PrepareBattleState
                } else { // 没有下一个玩家队伍
                    Global.gsm?.currentState = BattleInit
                }
            }
        }
    }
}
