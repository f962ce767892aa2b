/*
 * Orders floors by the absolute hStep difference from the target height, smallest penalty first.
 */
package com.jalnetor.game.model

import java.util.Comparator

public class RoomFloorsToMakePuddlesComparator(private val height: Height) :
        Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        return compareValues(getPenalty(floorOne), getPenalty(floorTwo))
    }

    private fun getPenalty(floor: FloorModel): Int {
        return (floor.modelHeight.hStep - height.hStep).let {
            // Differences from -1 to 1 count as 0, so 2 and -2 both give 2.
            if (Math.abs(it) <= 1) 0
            else if (it > 0) it
            else -it
        }
    }
}
