/*
 * Scores an ability by its maximum range for its level and raged state, as a Double.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.abilities.Ability

class MaxSupportRangeAbilityFunction : Function1<Ability, Double> {
    override fun invoke(ability: Ability) = ability.info.rangeInfo.maxRange(ability.level, ability.raged).toDouble()
}
