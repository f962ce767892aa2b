/*
 * Scores a unit by its dist1 distance to the acting unit, as a Double.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

internal class NearestEnemyFloorDistance(private val unitToAct: UnitModel) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        return unit.dist1(unitToAct).toDouble()
    }
}
