package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalBossRewardOption1 : () -> Reward {
    /**
     * Reads RewardGenerator.abyssalRewardSkillBook on each call; same outcome as
     * AbyssalBossRewardOption5.
     */
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSkillBook())
}
