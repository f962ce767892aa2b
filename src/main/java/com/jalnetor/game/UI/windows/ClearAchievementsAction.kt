/*
 * Parameterless callback that clears achievements through Global.ac, doing nothing when it is
 * null.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global

internal object ClearAchievementsAction : () -> Unit {
    override fun invoke() {
        Global.ac?.clearAchievements()
    }
}
