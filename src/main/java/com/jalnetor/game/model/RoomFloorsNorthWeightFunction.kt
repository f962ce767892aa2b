/*
 * Turns getFloorsNorthWeight into a one-floor function with middleY fixed.
 */
package com.jalnetor.game.model

internal class RoomFloorsNorthWeightFunction(private val middleY: Int) :
        (FloorModel) -> Int {
    override fun invoke(floor: FloorModel): Int {
        return getFloorsNorthWeight(middleY, floor)
    }
}
