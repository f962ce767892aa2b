/*
 * Callback that stores its key code in MouseGameInputSelectWindow's shared field, then opens that
 * window; it always returns true.
 */
package com.jalnetor.game.UI.windows

internal class KeyCodeSelectAction(private val keyCode: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        MouseGameInputSelectWindow.keyCode = keyCode
        MouseGameInputSelectWindow.open()
        return true
    }
}
