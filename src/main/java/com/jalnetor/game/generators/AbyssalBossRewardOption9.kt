/*
 * Grants Soul with an amount drawn anew by Randomizer.static.nextIntFromTo(7, 12) on every call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal object AbyssalBossRewardOption9 : () -> Reward {
    override fun invoke()   = Reward(EStat.Soul, Randomizer.static.nextIntFromTo(7, 12))
}
