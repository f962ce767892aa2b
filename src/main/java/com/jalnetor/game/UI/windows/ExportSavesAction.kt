/*
 * Callback that exports saves through SaveManager and always reports true.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.save.SaveManager

internal object ExportSavesAction : () -> Boolean {
    override fun invoke(): Boolean {
        SaveManager.exportSaves()
        return true
    }
}
