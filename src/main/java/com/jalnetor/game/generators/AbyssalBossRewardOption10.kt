/*
 * Grants EXP equal to RewardGenerator.xpReward times pick(1.5f) times one plus goldExpBonus,
 * truncated to Int.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal class AbyssalBossRewardOption10(val goldExpBonus: Float) : () -> Reward {
    override fun invoke()   = Reward(EStat.EXP, (RewardGenerator.xpReward * pick(1.5f) * (goldExpBonus + 1)).toInt())
}
