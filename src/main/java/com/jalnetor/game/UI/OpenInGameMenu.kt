package com.jalnetor.game.UI

import com.jalnetor.game.UI.windows.Windows

/**
 * Opens the in-game menu window
 */
object OpenInGameMenu : () -> Boolean {
    /**
     * Always reports true after opening the window.
     */
    override fun invoke(): Boolean {
        Windows.inGameMenuWindow.open()
        return true
    }
}
