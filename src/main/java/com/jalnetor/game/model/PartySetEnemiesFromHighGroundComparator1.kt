/*
 * Sorts floors ascending by negated door distance minus the smallest party distance, so floors far
 * from doorFloor and from every party come first; with null partiesExist, only door distance
 * counts.
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.minValue
import kotlin.comparisons.compareValues

class PartySetEnemiesFromHighGroundComparator1<T>(
    private val doorFloor: Model,
    private val partiesExist: List<Party>?,
) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            -doorFloor.dist1(o1 as FloorModel).toDouble() - (partiesExist?.minValue(
                PartyHighGroundPartyDistance(o1)
            ) ?: 0.0),
            -doorFloor.dist1(o2 as FloorModel).toDouble() - (partiesExist?.minValue(
                PartyHighGroundPartyDistance(o2)
            ) ?: 0.0)
        )
    }
}
