/*
 * Holds per-level mastery modifiers for one weapon stat as three optional integer tables, each
 * read with the same rule. A level past the end of a table returns its last entry, and a missing
 * table returns a default: 100 for accuracy and amount, 0 for penalty reduction.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

class MasteryInfo : StatModifier.ModOwner {
    var accModForLevel: IntArray? = null
    var amountModForLevel: IntArray? = null
    var penaltyReduceForLevel: IntArray? = null
    override var name = ""
    lateinit var weaponType: EStat

    fun getAccMod(level: Int): Int {
        if (accModForLevel != null) {
            // For a table of 90, 100, 110, level 1 gives 100 and level 5 gives 110; level must be
            // non-negative.
            if (level >= accModForLevel!!.size) {
                return accModForLevel!!.last()
            } else
                return accModForLevel!![level]
        }
        return 100
    }

    fun getAmountMod(level: Int): Int {
        if (amountModForLevel != null) {
            if (level >= amountModForLevel!!.size) {
                return amountModForLevel!!.last()
            } else
                return amountModForLevel!![level]
        }
        return 100
    }

    fun getPenaltyReduceMod(level: Int): Int {
        if (penaltyReduceForLevel != null) {
            if (level >= penaltyReduceForLevel!!.size) {
                return penaltyReduceForLevel!!.last()
            } else
                return penaltyReduceForLevel!![level]
        }
        return 0
    }

}
