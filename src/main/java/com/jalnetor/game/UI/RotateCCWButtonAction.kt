/*
 * Handles the right rotate button: unless Global.cm.cmRunning, it reports ROTATER to a running
 * tutorial and calls rotateScreen(true) on the current room view, if any.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TutorialManager

/**
 * 旋转按键(右)处理
 */
object RotateCCWButtonAction : () -> Boolean {
    override fun invoke(): Boolean {
        if (!Global.cm.cmRunning) { // cm 运行中不可操作
            if (TutorialManager.isRunning) { // 新手教程相关处理
                TutorialManager.onInputReceived(GameInput.ROTATER)
            }
            Global.vc.currentRoomView?.rotateScreen(true) // 房间视图旋转
        }
        // Returns true even when nothing ran.
        return true
    }

}
