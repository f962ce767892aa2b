/*
 * Grants the book from RewardGenerator.getAbyssalRewardSpellBook, read fresh on each call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalBossRewardOption2 : () -> Reward {
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSpellBook())
}
