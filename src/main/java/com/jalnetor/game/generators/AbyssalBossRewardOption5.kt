/*
 * Grants the RewardGenerator.getAbyssalRewardSkillBook result, the same outcome as
 * AbyssalBossRewardOption1.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalBossRewardOption5 : () -> Reward {
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSkillBook())
}
