package com.jalnetor.game.ai

import com.jalnetor.game.abilities.Ability

/**
 * Scores an ability by its maximum range at its current level and rage state.
 */
class MaxAttackRangeAbilityFunction : Function1<Ability, Double> {
    override fun invoke(p1: Ability) = p1.info.rangeInfo.maxRange(p1.level, p1.raged).toDouble()
}
