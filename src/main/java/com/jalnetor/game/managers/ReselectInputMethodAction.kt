/*
 * Reapplies the current InputManager.inputMethod by passing it back into setIM.
 */
package com.jalnetor.game.managers

object ReselectInputMethodAction: () -> Unit{
    override fun invoke() {
        InputManager.setIM(InputManager.inputMethod)
    }
}
