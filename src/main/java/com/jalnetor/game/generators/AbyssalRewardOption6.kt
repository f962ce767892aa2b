/*
 * Grants Soul with an amount from Randomizer.static.nextIntFromTo(3, 5), drawn anew on each call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal object AbyssalRewardOption6 : () -> Reward {
    override fun invoke()   = Reward(EStat.Soul, Randomizer.static.nextIntFromTo(3, 5))
}
