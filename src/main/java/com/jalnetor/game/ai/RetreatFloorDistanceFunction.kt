package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

/**
 * Distance from a unit to the candidate floor, measured with dist1.
 */
class RetreatFloorDistanceFunction(private val floor: FloorModel) : Function1<UnitModel, Double> {
    override fun invoke(p1: UnitModel) = p1.dist1(floor).toDouble()
}
