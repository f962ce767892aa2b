/*
 * Orders ReinforceElt entries ascending by turnLeft, so the fewest turns come first; any other
 * element type fails the cast.
 */
package com.jalnetor.game.model

import kotlin.comparisons.compareValues

class PartyAddReinforcesComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ReinforceElt).turnLeft, (o2 as ReinforceElt).turnLeft)
    }
}
