/*
 * Sends the ROTATER input to InputManager and always returns true.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

internal object MobileRotateAction : () -> Boolean {
    override fun invoke(): Boolean {
        InputManager.setKey(GameInput.ROTATER)
        return true
    }

}
