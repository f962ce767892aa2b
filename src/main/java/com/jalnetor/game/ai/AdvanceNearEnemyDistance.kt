/*
 * Scores a unit by its dist1 distance from the fixed destination tile, as a Double.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

internal class AdvanceNearEnemyDistance(private val destTile: FloorModel) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double = destTile.dist1(unit).toDouble()
}
