/*
 * Builds a fresh EXP reward on each call: xpReward times one picked factor times one plus
 * goldExpBonus, truncated toward zero.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal class AbyssalRewardOption9(val goldExpBonus: Float) : () -> Reward {
    /**
     * Scaled by one of three factors then truncated: 100 × 0.75 × 1.2 = 90.
     */
    override fun invoke()   = Reward(EStat.EXP, (RewardGenerator.xpReward * pick(0.5f, 0.75f, 1.0f) * (goldExpBonus + 1)).toInt())
}
