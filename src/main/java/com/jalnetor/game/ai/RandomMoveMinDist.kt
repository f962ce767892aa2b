/*
 * Scores a unit by dist1 to the floor, or a flat 4.0 when the floor is over 1.4 above the unit's
 * floor.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

internal class RandomMoveMinDist(private val floor: FloorModel) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        val heightDiff = floor.topHeight.h - (unit.floor()?.topHeight?.h
                ?: 0f)
        return if (heightDiff > 1.4f) 4.0 else unit.dist1(floor).toDouble()
    }
}
