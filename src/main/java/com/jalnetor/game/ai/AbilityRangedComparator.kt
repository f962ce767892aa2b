/*
 * Orders abilities ascending by mana cost times ten plus cooling time, so mana weighs tenfold.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.abilities.Ability

internal class AbilityRangedComparator: Comparator<Ability> {
    override fun compare(o1: Ability, o2: Ability): Int {
        return (o1.info.manaCost * 10 + o1.coolingTime).compareTo(o2.info.manaCost * 10 + o2.coolingTime)
    }
}
