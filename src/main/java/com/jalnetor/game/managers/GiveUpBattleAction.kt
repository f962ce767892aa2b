/*
 * Callback for giving up: during a battle it ends the player's battle as lost and clears party and
 * team state. Then it returns any current dungeon to town.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Town

internal class GiveUpBattleAction(private val currentDungeon: Dungeon?, private val town: Town): () -> Unit {
    override fun invoke() {
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            Global.mc.playerParty?.onBattleEnd(false)
            BattleManager.clearPartyStateAndTeamArray()
        }
        this.currentDungeon?.returnToTownQuestMode(town, false)
    }
}
