/*
 * Grants HP of 30, 50 or 75, chosen by pick, and passes true as the third Reward argument.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal object AbyssalRewardOption8 : () -> Reward {
    override fun invoke()   = Reward(EStat.HP, pick(30, 50, 75), true)
}
