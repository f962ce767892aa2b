/*
 * Sorts floors ascending by a cost measured from the floor held in centerPosition, read on each
 * compare call, so that the cheapest floors come first.
 */
package com.jalnetor.game.model

import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class PartySetEnemiesFarFromAlliesComparator<T>(private val centerPosition: Ref.ObjectRef<FloorModel>) :
    Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val dist1 = centerPosition.element.dist1(o1 as FloorModel)
        val dist2 = centerPosition.element.dist1(o2 as FloorModel)
        // Any dist1 above 3 is tripled, and each height step of difference adds 3: dist 4 with a
        // 1-step gap costs 12 + 3 = 15, while dist 3 on the same height costs 3.
        return compareValues(
            (if (dist1 > 3) 3 * dist1 else dist1) + abs(
                centerPosition.element.modelHeight.hStep - o1.modelHeight.hStep
            ) * 3, (if (dist2 > 3) 3 * dist2 else dist2) + abs(
                centerPosition.element.modelHeight.hStep - o2.modelHeight.hStep
            ) * 3
        )
    }
}
