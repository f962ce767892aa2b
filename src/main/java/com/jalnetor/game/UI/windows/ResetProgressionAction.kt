/*
 * Callback that resets the progression file and, if the current screen is the menu, refreshes its
 * meta progress label to match.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen

internal object ResetProgressionAction : () -> Unit {
    override fun invoke() {
        SaveManager.resetProgressionFile()
        val screen = Global.game.screen
        if (screen is MenuScreen) screen.setMetaProgressLabel()
    }
}
