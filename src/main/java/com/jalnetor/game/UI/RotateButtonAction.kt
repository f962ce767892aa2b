/*
 * Handles the left rotate button: unless Global.cm.cmRunning, it reports ROTATEL to a running
 * tutorial and calls rotateScreen(false) on the current room view, if any.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TutorialManager

/**
 * 旋转按键(左)处理
 */
object RotateButtonAction : () -> Boolean {
    override fun invoke(): Boolean {
        if (!Global.cm.cmRunning) { // cm 运行中不可操作
            if (TutorialManager.isRunning) { // 新手教程相关处理
                TutorialManager.onInputReceived(GameInput.ROTATEL)
            }
            Global.vc.currentRoomView?.rotateScreen(false) // 房间视图旋转
        }
        // Returns true even when nothing ran.
        return true
    }
}
