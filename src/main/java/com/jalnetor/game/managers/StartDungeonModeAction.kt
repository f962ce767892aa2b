/*
 * Callback that starts dungeon mode for its party through GameSessionManager.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.model.Party

internal class StartDungeonModeAction(private val party : Party) : () -> Unit{
    override fun invoke() {
        GameSessionManager.startDungeonModeInner(party)
    }
}
