/*
 * Grants the book from RewardGenerator.getAbyssalRewardSpellBook, read on each call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward

internal object AbyssalRewardOption2 : () -> Reward {
    override fun invoke()   = Reward(RewardGenerator.getAbyssalRewardSpellBook())
}
