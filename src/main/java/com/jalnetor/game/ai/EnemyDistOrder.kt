/*
 * Orders unit-distance pairs ascending by the distance in the second component, ignoring the unit.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

internal class EnemyDistOrder: Comparator<Pair<UnitModel?, Double>> {
    override fun compare(o1: Pair<UnitModel?, Double>, o2: Pair<UnitModel?, Double>): Int {
        return o1.second.compareTo(o2.second)
    }
}
