/*
 * Grants the RewardGenerator.getAbyssalRewardSpellBook result, the same outcome as
 * AbyssalBossRewardOption2.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalBossRewardOption6 : () -> Reward {
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSpellBook())
}
