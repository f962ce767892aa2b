/*
 * Callable run when the pass-the-turn warning is confirmed. It puts the town into pass-the-turn
 * quest mode.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.Global

internal object PassTheTurnQuestConfirmAction: () -> Unit {
    override fun invoke() {
        Global.mc.town.passTheTurnQuestMode()
    }
}
