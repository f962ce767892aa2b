/*
 * Grants Rage of 100, 200 or 300, as chosen by pick on each call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Reward
import com.jalnetor.game.stats.EStat

internal object AbyssalRewardOption7 : () -> Reward {
    override fun invoke()   = Reward(EStat.Rage, pick(100, 200, 300))
}
