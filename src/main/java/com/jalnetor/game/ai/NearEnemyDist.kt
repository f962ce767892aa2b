/*
 * Gives a unit's dist1 distance to a fixed floor, converted to Double.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

internal class NearEnemyDist(private val floor: FloorModel) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        return unit.dist1(floor).toDouble()
    }
}
