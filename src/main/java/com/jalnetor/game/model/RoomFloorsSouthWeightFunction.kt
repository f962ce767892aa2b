/*
 * Turns getFloorsSouthWeight into a one-floor function with middleY fixed.
 */
package com.jalnetor.game.model

internal class RoomFloorsSouthWeightFunction(private val middleY: Int) :
        (FloorModel) -> Int {
    override fun invoke(floor: FloorModel): Int {
        return getFloorsSouthWeight(middleY, floor)
    }
}
