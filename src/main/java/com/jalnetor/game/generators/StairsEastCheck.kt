package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import java.util.ArrayList

//    check that path has place for stairs
//    if there are enough stairs count stop checking
internal class StairsEastCheck(
    private val nearFloors: ArrayList<FloorModel>,
    private val y1: Int,
    private val y2: Int,
    private val room: Room,
    private val x2: Int,
    private val higher: Boolean
) : () -> Boolean
{
    // Returns true when no stair set was counted as added, which means keep checking; false means
    // enough stairs, so checking stops.
    override fun invoke(): Boolean
    {
        // The caller's list is reused as scratch space, so earlier contents are discarded before
        // the column east of x2 is collected.
        nearFloors.clear()
        for (y in y1..y2)
        {
            val trr = room[x2 + 1, y]
            // Cells outside the room are skipped, so neighbouring list entries need not be
            // adjacent cells.
            if (trr != null) nearFloors.add(trr)
        }

//                    get amount of stair sets
        val amountOfStairsPerPath = Randomizer.static.nextIntFromTo(2, 4)

//                    add stairs if space available
        var addedStairs = false
        // Strictly greater keeps the nextInt bound at least 1; e.g. 6 floors and 3 stairs gives a
        // bound of 3, so a start of 0..2 reaches index 5 at most.
        if (nearFloors != null && nearFloors.size > amountOfStairsPerPath)
        {
//                    get start of place where we will add stairs
            val roomPlaceForStairs = Randomizer.static.nextInt(nearFloors.size - amountOfStairsPerPath)
//                        add stairs
            for (s in 0 until amountOfStairsPerPath)
            {

//                            check the height step of this trr model
                val potentialStairsFloor = nearFloors[roomPlaceForStairs + s]
                // Only floors at the bottom height step become stairs here.
                if (potentialStairsFloor.modelHeight.hStep == RoomGenerator.bottomHeightStep)
                {

                    potentialStairsFloor.reservedType = FloorModel.EReservedType.ERoute
//                                    raise height
                    potentialStairsFloor.raiseHeight(room, true)
//                                    change tiles
                    potentialStairsFloor.tileSetName =
                        if (room.theme.highTileSetName != null) room.theme.highTileSetName else room.theme.normalTileSetName
                    potentialStairsFloor.tileNames?.clear()
                    potentialStairsFloor.setTileNames()
//                                    mark the floor beyond the stairs as route
                    val topTrr = room[potentialStairsFloor.coord + Coord(1, 0)]
                    if (topTrr != null)
                    {
                        topTrr.noWater = true
                        topTrr.reservedType = FloorModel.EReservedType.ERoute
                    }
//                                    lower the floor on the other side

                    val bottomtrr = potentialStairsFloor.coord + Coord(-1, 0)
                    // Only a higher path lowers the floor on the path side, at x - 1.
                    if (higher)
                    {
                        val bottomFloor = room[bottomtrr]
                        if (bottomFloor != null)
                        {
                            bottomFloor.lowerHeight(room, true)
                            bottomFloor.reservedType = FloorModel.EReservedType.ERoute
                        }
                    }
                    // Each stair placed has a 0.4 ratio of counting as added; if none is counted,
                    // the result is true.
                    if (Randomizer.static.isInRatio(0.4f)) addedStairs = true
                }
            }
        }
//                    if no place for stairs found
        return !addedStairs
    }
}
