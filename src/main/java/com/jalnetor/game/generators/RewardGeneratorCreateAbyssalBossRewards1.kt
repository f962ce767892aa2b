package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

private object RewardGeneratorCreateAbyssalBossRewards1 : () -> Reward {
    /**
     * Reads RewardGenerator.abyssalRewardSkillBook on each call; same outcome as
     * AbyssalBossRewards5.
     */
    override fun invoke()   = Reward(RewardGenerator.abyssalRewardSkillBook)
}
