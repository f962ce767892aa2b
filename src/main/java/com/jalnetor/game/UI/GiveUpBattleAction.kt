/*
 * Callback that hands the give-up request to GameSessionManager.giveUpBattle.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.managers.GameSessionManager

internal object GiveUpBattleAction : () -> Unit {
    override fun invoke() {
        GameSessionManager.giveUpBattle()
    }

}
