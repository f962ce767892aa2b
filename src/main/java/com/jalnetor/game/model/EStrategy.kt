/*
 * Unit strategies whose name, short name and description come from I18NManager under keys built
 * from the constant name.
 */
package com.jalnetor.game.model

import com.jalnetor.game.managers.I18NManager

enum class EStrategy {
    Aggressive, Neutral, Defensive,
    HoldPosition, Retreat, RetreatFromRoom
    ;

    fun getName(): String = I18NManager.getBundle("EStrategy.$this")

    fun getSimpleName(): String = I18NManager.getBundle("EStrategy.${this}_simple")

    fun getDesc(): String = I18NManager.getBundle("EStrategy.${this}_desc")

    /**
     * These comparisons use declaration order: earlier constants count as more aggressive. So
     * Aggressive.asAggressiveAs(Neutral) is true, and Retreat.asDefensiveAs(HoldPosition) is true.
     * Reordering the constants changes both results.
     */
    fun asAggressiveAs(other: EStrategy): Boolean = compareTo(other) <= 0

    fun asDefensiveAs(other: EStrategy): Boolean = compareTo(other) >= 0
}
