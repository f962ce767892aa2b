package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

/**
 * Units with a lower sum of distance to the given unit and aiType ordinal come first.
 */
internal class AutoFacingComparator(private val unit: UnitModel) : Comparator<UnitModel> {
    override fun compare(o1: UnitModel, o2: UnitModel): Int {
        // Worked example: one extra tile of distance ties with an aiType ordinal one higher.
        return compareValues(o1.dist1(unit) + o1.aiType.ordinal,
                o2.dist1(unit) + o2.aiType.ordinal)
    }
}
