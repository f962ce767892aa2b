/*
 * Sorts floors ascending by dist1 from the floor in centerPosition plus their absolute hStep
 * difference from it, so near floors on similar height come first.
 */
package com.jalnetor.game.model

import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class PartySetEnemiesFromHighGroundComparator3<T>(
    private val centerPosition: Ref.ObjectRef<FloorModel>
) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {

        return compareValues(
            (centerPosition.element.dist1(o1 as FloorModel) + abs(
                centerPosition.element.modelHeight.hStep - o1.modelHeight.hStep
            )), (centerPosition.element.dist1(
                o2 as FloorModel
            ) + abs(centerPosition.element.modelHeight.hStep - o2.modelHeight.hStep))
        )
    }
}
