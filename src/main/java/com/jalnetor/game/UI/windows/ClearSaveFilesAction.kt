/*
 * Parameterless callback that asks SaveManager to clear all save files.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.save.SaveManager

internal object ClearSaveFilesAction : () -> Unit {
    override fun invoke() {
        SaveManager.clearSaveFiles()
    }
}
