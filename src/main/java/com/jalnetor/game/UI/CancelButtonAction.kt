/*
 * Callable that records GameInput.CANCEL as the key in InputManager and always returns true.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

internal object CancelButtonAction: () -> Boolean {
    override fun invoke(): Boolean {
        InputManager.setKey(GameInput.CANCEL)
        return true
    }
}
