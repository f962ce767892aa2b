package com.jalnetor.game.model

import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.managers.I18NManager

// Determines the capabilities of a unit on thinking
enum class EPerception(val level: Int) {
    /** Could consider combos of own skills or abilities in decisions */
    Utilize(4),
    /** Does not consider combos of own skills, rather predicts attack and movement patterns of other units */
    Predict(3),
    /** Does not consider combos of own skills or predict patterns, rather reacts to immediate needs with a fixed set of priorities */
    Normal(2),
    /** Does not do any thinking at all, reacts to conditions when they become very extreme */
    NoPerception(1),
    /** Does not do any thinking or reacting at all. Responds to mandatory requests for immediately movement, attacking or guarding */
    None(0);

    /**
     * Compares level, not declaration order. Constants are declared from level 4 down, so ordinal
     * comparisons would come out reversed.
     */
    infix fun asSmartAs(other: EPerception): Boolean = level >= other.level

    fun smarterThan(other: EPerception): Boolean = level > other.level

    companion object {

        /**
         * Cached once so callers do not allocate a new array each time.
         */
        val values = values()

        fun get(level: Int) = values.getBounded(values.size - 1 - level)

    }

    fun atMost(v: EPerception) = get(level.coerceAtMost(v.level))
    fun atLeast(v: EPerception) = get(level.coerceAtLeast(v.level))

    /**
     * The bundle key is the constant's name, for example "EPerception.Normal"; renaming a constant
     * needs a matching bundle entry.
     */
    fun getName(): String = I18NManager.getBundle("EPerception.$this")

    /**
     * The description key adds "_desc", as in "EPerception.Normal_desc".
     */
    fun getDesc(): String = I18NManager.getBundle("EPerception.${this}_desc")
}
