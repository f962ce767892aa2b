/*
 * Sorts floors ascending by dist1 measured from the origin floor, nearest first, and ties compare
 * as 0.
 */
package com.jalnetor.game.model

import java.util.Comparator

public class RoomStartPositionsComparator (private val originFloor: FloorModel) : Comparator<FloorModel> {
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        return compareValues(originFloor.dist1(floorOne), originFloor.dist1(floorTwo))
    }
}
