/*
 * Measures a unit's dist1 distance to one fixed floor, as a Double for scoring.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

class RetreatFloorDistanceFunction(private val floor: FloorModel) : Function1<UnitModel, Double> {
    override fun invoke(unit: UnitModel) = unit.dist1(floor).toDouble()
}
