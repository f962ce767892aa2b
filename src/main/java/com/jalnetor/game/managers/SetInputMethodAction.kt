/*
 * Applies the input method captured at construction by passing it to InputManager.setIM.
 */
package com.jalnetor.game.managers

class SetInputMethodAction(private val inputMethod: InputManager.InputMethodInfo): () -> Unit {
    override fun invoke() {
        InputManager.setIM(inputMethod)
    }
}
