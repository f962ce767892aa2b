/*
 * Orders slots by item price, highest first, because the arguments are swapped; a missing item
 * counts as price zero.
 */
package com.jalnetor.game.model

class DropMostExpensiveWeaponsComparator : Comparator<Slot> {
    override fun compare(slot1: Slot, slot2: Slot): Int {
        return compareValues(slot2.itemModel?.price ?: 0, slot1.itemModel?.price ?: 0)
    }
}
