/*
 * Adds one randomly chosen elemental mastery stat, scaled by item level, and sets a suffix that
 * matches the chosen mastery.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.basics.pick
import com.jalnetor.game.stats.EStat

class ItemModelAddRareProperty22(
    private val itemLevel: Int,
    private val model: ItemModel
) : () -> Unit {
    override fun invoke() {
        // Integer math: levels 1 to 3 give 1, levels 4 to 6 give 2, and level 7 gives 3.
        val x: Int = (itemLevel - 1) / 3 + 1
        val rand: EStat = pick(
            arrayOf(
                EStat.FIRE_MASTERY, EStat.ICE_MASTERY, EStat.LIGHTNING_MASTERY,
                EStat.DARK_MASTERY, EStat.HOLY_MASTERY, EStat.POISON_MASTERY
            )
        )


        model.addStat(rand, x)
        // Each of the six listed masteries has its own suffix, and any other stat leaves the
        // suffix as it was.
        when (rand) {
            EStat.FIRE_MASTERY -> model.suffix = "fire_mastery"
            EStat.ICE_MASTERY -> model.suffix = "ice_mastery"
            EStat.LIGHTNING_MASTERY -> model.suffix = "lightning_mastery"
            EStat.DARK_MASTERY -> model.suffix = "dark_mastery"
            EStat.HOLY_MASTERY -> model.suffix = "holy_mastery"
            EStat.POISON_MASTERY -> model.suffix = "poison_mastery"
            else ->{}
        }
    }
}
