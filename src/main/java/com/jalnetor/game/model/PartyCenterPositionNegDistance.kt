package com.jalnetor.game.model

/**
 * Negated, so the floor nearest the door gets the largest value.
 */
class PartyCenterPositionNegDistance(private val doorFloor: Model) : (FloorModel) -> Double {
    override fun invoke(p1: FloorModel): Double {
        return -doorFloor.dist1(p1).toDouble()
    }

}
