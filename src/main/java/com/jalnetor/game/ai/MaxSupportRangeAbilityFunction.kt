package com.jalnetor.game.ai

import com.jalnetor.game.abilities.Ability

/**
 * Same range computation as MaxAttackRangeAbilityFunction; only the type differs.
 */
class MaxSupportRangeAbilityFunction : Function1<Ability, Double> {
    override fun invoke(p1: Ability) = p1.info.rangeInfo.maxRange(p1.level, p1.raged).toDouble()
}
