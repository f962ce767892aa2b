/*
 * Orders units by the declaration order of their aiType enum, lower ordinals first.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

internal class AiTypeComparator : Comparator<UnitModel> {
    override fun compare(o1: UnitModel, o2: UnitModel): Int {
        return compareValues(o1.aiType.ordinal, o2.aiType.ordinal)
    }
}
