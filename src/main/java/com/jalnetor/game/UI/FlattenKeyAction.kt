/*
 * Toggles FUNCTION as a held key: it releases the key when down, otherwise holds it, and always
 * returns true.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

internal object FlattenKeyAction : () -> Boolean {
    override fun invoke(): Boolean {
        if(InputManager.isButtonDown(GameInput.FUNCTION)) InputManager.releaseKey(GameInput.FUNCTION)
        else InputManager.holdKey(GameInput.FUNCTION)
        return true
    }

}
