/*
 * Turns getFloorsEastWeight into a one-floor function with middleX fixed.
 */
package com.jalnetor.game.model

internal class RoomFloorsEastWeightFunction(private val middleX: Int) :
        (FloorModel) -> Int {
    override fun invoke(floor: FloorModel): Int {
        return getFloorsEastWeight(middleX, floor)
    }
}
