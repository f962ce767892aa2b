/*
 * Grants a BookModel for one of ten listed skill stats, chosen by pick and passed by name with
 * true.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.stats.EStat

internal object AbyssalBossRewardOption11 : () -> Reward {
    override fun invoke()   = Reward(BookModel(pick(arrayOf(
        EStat.ELT_MAG_LVL,
        EStat.NATURE_MAG_LVL,
        EStat.HOLY_MAG_LVL,
        EStat.DARK_MAG_LVL,
        EStat.MELEE_COMBAT_LVL,
        EStat.RANGED_COMBAT_LVL,
        EStat.WARDING_LVL,
        EStat.SHADOW_ARTS_LVL,
        EStat.SURVIVAL_LVL,
        EStat.ENGINEERING_LVL)).name, true)
    .also {
        // Sets the book to a single copy and clears setMax after it is built.
        it.amount = 1
        it.setMax = false
    })
}
