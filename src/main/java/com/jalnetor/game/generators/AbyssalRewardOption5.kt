/*
 * Grants Gold equal to RewardGenerator.goldReward times one plus goldExpBonus, truncated to Int;
 * for example, 100 with a bonus of 0.25 gives 125.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal class AbyssalRewardOption5(val goldExpBonus: Float) : () -> Reward {
    override fun invoke()   = Reward(EStat.Gold, (RewardGenerator.goldReward * (goldExpBonus + 1)).toInt())
}
