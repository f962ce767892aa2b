/*
 * Grants the book from RewardGenerator.getAbyssalRewardSkillBook, read on each call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalRewardOption1 : () -> Reward {
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSkillBook())
}
