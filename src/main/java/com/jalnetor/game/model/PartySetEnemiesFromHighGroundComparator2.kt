/*
 * Sorts floors so higher hStep comes first, then farther from doorFloor: hStep 2 at dist 5 gives
 * -205, ahead of hStep 1 at dist 50 with -150.
 */
package com.jalnetor.game.model

import kotlin.comparisons.compareValues

class PartySetEnemiesFromHighGroundComparator2<T>(
    private val doorFloor: Model
) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            -100 * (o1 as FloorModel).modelHeight.hStep - (doorFloor.dist1(o1)),
            -100 * (o2 as FloorModel).modelHeight.hStep - (doorFloor.dist1(o2))
        )
    }
}
