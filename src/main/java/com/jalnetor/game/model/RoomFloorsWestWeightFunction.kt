/*
 * Turns getFloorsWestWeight into a one-floor function with middleX fixed.
 */
package com.jalnetor.game.model

internal class RoomFloorsWestWeightFunction(private val middleX: Int) :
        (FloorModel) -> Int {
    override fun invoke(floor: FloorModel): Int {
        return getFloorsWestWeight(middleX, floor)
    }
}
