/*
 * Orders floors by a penalty on their hStep difference from the target height, smallest first.
 */
package com.jalnetor.game.model

import java.util.Comparator

public class RoomFloorsToMakeGrassComparator(private val height: Height) :
        Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        return compareValues(calculateWeight(floorOne), calculateWeight(floorTwo))
    }

    private fun calculateWeight(floor: FloorModel): Int {
        val delta = floor.modelHeight.hStep - height.hStep
        // A difference within one step costs 0, higher floors cost the delta, and lower floors
        // cost ten times it, so -3 gives 30.
        val penalty = if (Math.abs(delta) <= 1) 0 else
            if (delta > 0) delta
            else -delta * 10
        return penalty
    }
}
