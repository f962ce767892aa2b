package com.jalnetor.game.model

import java.util.Comparator

public class RoomFloorsFarComparator(private val xxOrigin: Int, private val yyOrigin: Int) :
        Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        // Orders by dist1 from the origin, largest value first; ties compare as 0.
        return compareValues(floorTwo.dist1(xxOrigin, yyOrigin), floorOne.dist1(xxOrigin, yyOrigin))
    }
}
