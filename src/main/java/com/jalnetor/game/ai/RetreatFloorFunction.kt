/*
 * Scores a floor for retreat as the smallest dist1 distance from any enemy to it, via minValue; a
 * null result scores 0.0.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

class RetreatFloorFunction(private val enemies: List<UnitModel>) : Function1<FloorModel, Double> {
    override fun invoke(floor: FloorModel): Double {
        return enemies.minValue(RetreatFloorDistanceFunction(floor))?.toDouble() ?: 0.0
    }
}
