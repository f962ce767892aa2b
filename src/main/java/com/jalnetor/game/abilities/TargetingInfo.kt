/*
 * Holds an ability's targeting settings: what the target area may contain or pass through, how
 * many hits it makes, and its range and height limits. Each level-based getter reads from an
 * optional per-level array when one is set and otherwise falls back to the single value. Private
 * fields have no setters, so they are filled by JSON parsing, as ThrowItemInfo does.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.basics.getBounded

class TargetingInfo {
    var targetingType = TargetingType.Walk

    var pitContain = false
    var emptyContain = false
    var originContain = false
    var allyContain = false
    var enemyContain = false
    var obsContain = false
    var wallContain = false
    var casterExclude = false
    var containType: String? = null
    var emptyPass = false
    var allyPass = false
    var enemyPass = false
    var obsPass = false
    var wallPass = false
    var hittingTimes = 1
    // hitting times for each level
    var hittingTimesForLevel: IntArray? = null
    var minRange = 0
    private var maxRange = 0
    // max range for each level
    private var maxRanges: IntArray? = null
    private var maxRangeRageBonus = 0
    private var rectangular = false
    private var rectangularForLevel: BooleanArray? = null
    var heightFromOrigin = false
    private var minHeight = 0f
    private var maxHeight = 0f
    private var minHeights: FloatArray? = null
    private var maxHeights: FloatArray? = null


    fun rectangular(level: Int): Boolean {
        // Levels count from 1, and the index is clamped into the array: level 0 reads entry 0, and
        // level 5 with three entries reads entry 2.
        rectangularForLevel?.let {return it[minOf(it.size-1, maxOf(0, level-1))]}
        return rectangular
    }

    fun getHittingTime(level: Int): Int {
        hittingTimesForLevel?.let { return it.getBounded(level - 1) }
        return hittingTimes
    }


    fun maxRange(level:Int, raged: Boolean): Int {
        // The rage bonus is added on top of either source: with maxRanges [2,3], level 2 and a
        // bonus of 1, a raged caster gets 4.
        val bonus = if(raged) maxRangeRageBonus else 0
        maxRanges?.let {return bonus + it[minOf(it.size-1, maxOf(0, level-1))]}
        return bonus + maxRange
    }

    fun minHeight(level:Int): Float {
        minHeights?.let {return it[minOf(it.size-1, maxOf(0, level-1))]}
        return minHeight
    }

    fun maxHeight(level: Int): Float {
        maxHeights?.let {return it[minOf(it.size-1, maxOf(0, level-1))]}
        return maxHeight
    }
}
