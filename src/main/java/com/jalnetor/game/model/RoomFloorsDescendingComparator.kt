/*
 * Sorts floors by any comparable selector value, largest first, because compareValues receives the
 * arguments swapped.
 */
package com.jalnetor.game.model

import java.util.Comparator

public class RoomFloorsDescendingComparator<T : Comparable<T>>(private val selector: (FloorModel) -> T) :
        Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        return compareValues(selector(floorTwo), selector(floorOne));
    }
}
