package com.jalnetor.game.ai

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

/**
 * Orders units by their distance to the obstacle.
 */
internal class RangedDestroyObsComparator(private val obs: Model) : Comparator<UnitModel> {
    override fun compare(o1: UnitModel, o2: UnitModel): Int {
        // Equal distances compare as 0, so sort stability decides tie order.
        return compareValues(o1.dist1(obs), o2.dist1(obs))
    }
}
