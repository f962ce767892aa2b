package com.jalnetor.game.model

class DropMostExpensiveWeaponsComparator : Comparator<Slot> {
    override fun compare(o: Slot, o1: Slot): Int {
        // Descending by value, empty slots count as 0: values 5, 10 sort 10 first.
        return compareValues(o1.itemModel?.price ?: 0, o.itemModel?.price ?: 0)
    }
}
