package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

/**
 * Scores a unit by its dist1 distance to the destination tile.
 */
internal class AdvanceNearEnemyDistance(private val destTile: FloorModel) : (UnitModel) -> Double {
    override fun invoke(p1: UnitModel): Double = destTile.dist1(p1).toDouble()
}
