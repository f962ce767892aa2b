/*
 * Sorts slots ascending by item price, so the priciest ends last; an empty slot or null price
 * counts as 0.
 */
package com.jalnetor.game.model

import kotlin.comparisons.compareValues

class PartyGetMostPreciousItemSlotComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as Slot).itemModel?.price?:0,
            (o2 as Slot).itemModel?.price?:0
        )
    }
}
