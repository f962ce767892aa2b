/*
 * Scores a floor by its negated dist1 from doorFloor, so farther floors score lower.
 */
package com.jalnetor.game.model

class PartyCenterPositionNegDistance(private val doorFloor: Model) : (FloorModel) -> Double {
    override fun invoke(floor: FloorModel): Double {
        return -doorFloor.dist1(floor).toDouble()
    }

}
