package com.jalnetor.game.generators

import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

class FinalBossRewardOption7(private val dungeonDifficulty: Int
) :
    () -> Reward {
    /**
     * Souls instead of gear, as many as an abyssal boss gives at this difficulty.
     */
    override fun invoke(): Reward {
        return Reward(EStat.Soul, EconomyManager.getAbyssalBossSoulAmount(dungeonDifficulty))
    }

}
