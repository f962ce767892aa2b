package com.jalnetor.game.model

import java.util.Comparator

public class RoomBonusStartPositionsComparator(private val doorFloor: FloorModel) : Comparator<FloorModel> {
    /**
     * Height outweighs distance only while dist1 stays under 100: height 3 at dist1 5 scores 295,
     * height 2 at dist1 0 scores 200.
     */
    override fun compare(floorOne: FloorModel, floorTwo: FloorModel): Int {
        // Higher floors come first; among equal heights, floors closest to the door come first

        return compareValues(floorTwo.modelHeight.h * 100 - floorTwo.dist1(doorFloor),
                floorOne.modelHeight.h * 100 - floorOne.dist1(doorFloor))
    }
}
