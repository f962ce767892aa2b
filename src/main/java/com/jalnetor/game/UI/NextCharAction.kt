/*
 * Sends the NEXT_CHAR input to InputManager and always returns true.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

internal object NextCharAction : () -> Boolean {
    override fun invoke(): Boolean {
        InputManager.setKey(GameInput.NEXT_CHAR)
        return true
    }
}
