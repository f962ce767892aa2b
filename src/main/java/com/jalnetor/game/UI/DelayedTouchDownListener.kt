package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.CardActionState
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * 应用卡牌按钮的长按监听器
 */
class DelayedTouchDownListener(
    private val thisButton: Group,
    private val delay: Long,
    private val headUpDisplay: HeadUpDisplay
) : InputListener() {
    /** 是否已发音标记 */
    var soundPlayed: Boolean = false

    /** 按住状态标记 */
    var buttonPressed: Boolean = false

    /**
     * 指针进入按钮时
     * @param event Event
     * @param x Float
     * @param y Float
     * @param pointer Int
     * @param fromActor Actor?
     */
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Latch so the hover sound plays once per entry; exit clears it for the next entry.
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav") // 播放按钮点击音效
            TooltipManager.releaseTooltip()
        }
    }

    /**
     * 指针离开按钮时
     * @param event Event
     * @param x Float
     * @param y Float
     * @param pointer Int
     * @param toActor Actor?
     */
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Clearing buttonPressed here cancels a running hold loop at its next 25 ms check.
        buttonPressed = false
        soundPlayed = false
    }

    /**
     * 按压解除
     * @param event Event
     * @param x Float
     * @param y Float
     * @param pointer Int
     * @param button Int
     */
    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    /**
     * 按压刚开始
     * @param event Event
     * @param x Float
     * @param y Float
     * @param pointer Int
     * @param button Int
     * @return Boolean
     */
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (Global.infoMode) return true  // 状态信息中，不可操作
        if (thisButton is Button) if (thisButton.isDisabled) return true // 禁用状态时不可操作
        // Only an explicit false applies immediately; a null setting falls through to the
        // long-press path.
        if (Settings.setting?.longPress == false) {
            SoundManager.playSound("button_click2.wav") // 播放按钮确定音效
            if (!headUpDisplay.lockInput) {
                CardActionState.applyNoTargetCardAndDone() // 应用无目标卡牌并完成
            }
            return true
        }
        buttonPressed = true
        // Only the first HotKeyActor child shows progress; without one the hold still works, just
        // without feedback.
        val hotKeyActor = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
        var timeElapsed: Long = 0
        var canceled = false
        // Elapsed time is measured against this clock rather than by summing the sleeps, so slow
        // ticks do not stretch the hold. With delay 500 and 250 ms held, progress is 0.5.
        val start = System.currentTimeMillis()
        KtxAsync.launch(handler) {
            while (timeElapsed < delay) {
                delay(25)
                // 长按处理, 期间鼠标移开或释放则中止
                if (!thisButton.isClickable() || !buttonPressed) {
                    canceled = true
                    hotKeyActor?.progress = 0f
                    break
                }
                timeElapsed = System.currentTimeMillis() - start
                // 击键指示更新
                hotKeyActor?.progress = timeElapsed.toFloat() / delay
            }
            if (!canceled) {
                hotKeyActor?.progress = 0f
                SoundManager.playSound("button_click2.wav") // 播放按钮确定音效
                // lockInput is read when the hold completes, so the confirm sound plays even if
                // input is then locked.
                if (!headUpDisplay.lockInput) {
                    CardActionState.applyNoTargetCardAndDone() // 应用无目标卡牌并完成
                }
            }
        }
        // Returning true in every branch keeps this listener receiving touchUp for the pointer.
        return true
    }

}
