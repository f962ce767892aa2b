/*
 * Orders abilities ascending by mana cost times ten plus cooling time; cost 2, cooling 3 gives 23.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.abilities.Ability

internal class AbilityMeleeComparator: Comparator<Ability> {
    override fun compare(o1: Ability, o2: Ability): Int {
        return (o1.info.manaCost * 10 + o1.coolingTime).compareTo(o2.info.manaCost * 10 + o2.coolingTime)
    }
}
