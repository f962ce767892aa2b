/*
 * Turns getFloorsCenterWeight into a one-floor function by fixing middleX and middleY.
 */
package com.jalnetor.game.model

internal class RoomFloorsCenterWeightFunction(
        private val middleX: Int, private val middleY: Int) :
        (FloorModel) -> Int {
    override fun invoke(floor: FloorModel): Int {
        return getFloorsCenterWeight(middleX, middleY, floor)
    }
}
