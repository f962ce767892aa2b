/*
 * Orders floors ascending by dist1 from the origin floor plus twice topHeight.hStep, so near
 * floors with a small hStep come first.
 */
package com.jalnetor.game.model

import java.util.Comparator

public class RoomEmptyFloorToThrowComparator(private val originFloor: FloorModel) :
        Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        return compareValues(floorOne.dist1(originFloor) + floorOne.topHeight.hStep * 2,
                floorTwo.dist1(originFloor) + floorTwo.topHeight.hStep * 2)
    }
}
