/*
 * Parameterless callback that asks SaveManager to delete the stored rankings.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.save.SaveManager

internal object ClearRankingAction : () -> Unit {
    override fun invoke() {
        SaveManager.deleteRankings()
    }
}
