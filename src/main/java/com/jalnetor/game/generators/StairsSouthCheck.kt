package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import java.util.ArrayList

//    check that path has place for stairs
//    if there are enough stairs count stop checking
internal class StairsSouthCheck(
    private val nearFloors: ArrayList<FloorModel>,
    private val x1: Int,
    private val x2: Int,
    private val room: Room,
    private val y2: Int,
    private val higher: Boolean
) : () -> Boolean
{
    // Returns true when no stair set was counted as added, which means keep checking; false means
    // enough stairs, so checking stops.
    override fun invoke(): Boolean
    {
        // The caller's list is reused as scratch space, so earlier contents are discarded before
        // the row south of y2 is collected.
        nearFloors.clear()
        for (x in x1..x2)
        {
            val trr = room[x, y2 + 1]
            // Cells outside the room are skipped, so neighbouring list entries need not be
            // adjacent cells.
            if (trr != null) nearFloors.add(trr)
        }

//                    get amount of stair sets
        val amountOfStairsPerPath = Randomizer.static.nextIntFromTo(2, 4)

//                    add stairs if space available
        var addedStairs = false
        // Strictly greater keeps the nextInt bound at least 1; e.g. 5 floors and 2 stairs gives a
        // bound of 3, so a start of 0..2 reaches index 4 at most.
        if (nearFloors != null && nearFloors.size > amountOfStairsPerPath)
        {
//                    get start of place where we will add stairs
            val roomPlaceForStairs = Randomizer.static.nextInt(nearFloors.size - amountOfStairsPerPath)
//                        add stairs
            for (s in 0 until amountOfStairsPerPath)
            {

//                            check the height step of this trr model
                val potentialStairsFloor = nearFloors[roomPlaceForStairs + s]
                // Only floors at the bottom height step become stairs; others in the run are
                // passed over.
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
                    val topTrr = room[potentialStairsFloor.coord + Coord(0, 1)]
                    if (topTrr != null)
                    {
                        topTrr.noWater = true
                        topTrr.reservedType = FloorModel.EReservedType.ERoute
                    }
//                                    lower the floor on the other side

                    val bottomtrr = potentialStairsFloor.coord + Coord(0, -1)
                    // Only a higher path lowers the floor on the path side, at y - 1.
                    if (higher)
                    {
                        val bottomFloor = room[bottomtrr]
                        if (bottomFloor != null)
                        {
                            bottomFloor.lowerHeight(room, true)
                            bottomFloor.reservedType = FloorModel.EReservedType.ERoute
                            // Here the lowered floor is also given the new tile set and rebuilt
                            // names.
                            bottomFloor.tileSetName =
                                    if (room.theme.highTileSetName != null) room.theme.highTileSetName else room.theme.normalTileSetName
                            bottomFloor.tileNames?.clear()
                            bottomFloor.setTileNames()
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
