/*
 * Turns a numeric size and a room's door layout into a RoomTemplate. createRoomTemplate picks a
 * grid from getTemplate, marks which cells carry tiles or belong to the room, and may mirror or
 * rotate the grid. It then gives every row and column a tile width so the tiled cells roughly
 * cover the requested area, and finally calls assignRoomStartPosAndSize. Symmetry flags force
 * mirrored rows or columns to share widths. setWater and setSnow change terrain floor by floor on
 * an already built Room; setSnow skips floors that setWater already turned to water, so water must
 * come first for the two to combine.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.asKotlinRandom

// This section builds room templates from a size and symmetry flags, sizes the cells of a
// template, and applies water or snow terrain to the floors of a room.
// Members used here that are declared in the other sections:
// fun getTemplate(i: Int): Array<IntArray>
// fun symmCol(template: Array<Array<RoomElt>>): Array<Array<RoomElt>>
// fun symmRow(template: Array<Array<RoomElt>>): Array<Array<RoomElt>>
// fun symmYeX(template: Array<Array<RoomElt>>): Array<Array<RoomElt>>
// fun rot1(template: Array<Array<RoomElt>>): Array<Array<RoomElt>>
// class RoomElt
// var coord: Coord
// var sizeX: Int
// var sizeY: Int
// var hasTile: Boolean
// var includedInRoom: Boolean  (set only)
// class RoomTemplate
class RoomGenerator {

    companion object {
        /**
         * Floors whose height step is at or below this value are turned to water by setWater.
         */
        private var bottomHeightStep = 3
    }

    fun createRoomTemplate(
        dungeon: Dungeon?,
        roomInfo: DungeonFloorGenerator.RoomInfo?,
        xSymm: Boolean,
        ySymm: Boolean,
        diagSymm: Boolean,
        i: Int
    ): RoomTemplate {
        // A null roomInfo yields a template with no position or doors set, and it is treated as
        // neither long nor single-door.
        val longMap = roomInfo?.longMap ?: false

        // A room with a single door gets a template suited to a dead end,
        // rotated when that door faces along the first axis
        var rotate = false
        var singleDoor = false
        if (roomInfo != null) {
            for (dir in 0 until 4) {
                // Matches when a door's two neighbouring sides have no door. The opposite side is
                // not checked, so doors on two facing sides also match. rotate ends true only for
                // dir 0 or 2.
                if (roomInfo.hasDoor[dir] && !roomInfo.hasDoor[(dir + 1) % 4]
                    && !roomInfo.hasDoor[(dir + 3) % 4]
                ) {
                    rotate = dir % 2 == 0
                    singleDoor = true
                    break
                }
            }
        }

        // For example, i = 90 gives a value from 90 to 99. This scaled value, not i, drives both
        // the template choice and the target tile count below.
        val scaledSize = (i * Randomizer.static.nextFloatFromTo(1.0f, 1.1f)).toInt()
        // Size bands are up to 95, up to 120, and above. Diagonal symmetry only restricts the
        // choice in the smallest band.
        val template = getTemplate(
            if (scaledSize <= 95) {
                if (diagSymm) pick(arrayOf(6, 9))
                else if (longMap) pick(arrayOf(6, 8))
                else if (singleDoor) pick(arrayOf(6, 6, 4, 9, 8))
                else pick(arrayOf(4, 9, 9))
            } else if (scaledSize <= 120) {
                if (longMap) pick(arrayOf(8))
                else if (singleDoor) pick(arrayOf(9, 9, 8, 8, 12))
                else pick(arrayOf(9, 12))
            } else {
                if (longMap) pick(arrayOf(8, 12))
                else if (singleDoor) pick(arrayOf(9, 8, 8, 12, 16))
                else pick(arrayOf(9, 12, 16))
            }
        )

        val roomTemplate = RoomTemplate()
        if (roomInfo != null) {
            roomTemplate.xx = roomInfo.coord.xx
            roomTemplate.yy = roomInfo.coord.yy
            roomTemplate.hasDoor = roomInfo.hasDoor
        }
        val templateSizeX = sizeOf(template, 0)
        val templateSizeY = sizeOf(template, 1)
        roomTemplate.elts = Array(templateSizeX) { Array(templateSizeY) { RoomElt() } }

        var tileCount = 0
        for (x in 0 until sizeOf(roomTemplate.elts, 0)) {
            for (y in 0 until sizeOf(roomTemplate.elts, 1)) {
                // A value of 1 marks a tiled cell, any other nonzero value keeps the cell in the
                // room without a tile, and 0 leaves it out. The chosen template needs at least one
                // 1, because tileCount divides targetArea below.
                if (template[x][y] == 1) {
                    roomTemplate.elts[x][y].hasTile = true
                    tileCount++
                }
                roomTemplate.elts[x][y].includedInRoom = template[x][y] != 0
            }
        }

        // Rooms with diagonal symmetry keep the template orientation. Long or single-door rooms
        // are only rotated, and only when rotate is set. Other rooms get each mirror
        // independently, each gated by isInRatio(0.5f).
        if (!diagSymm) {
            if (!longMap && !singleDoor) {
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmCol(roomTemplate.elts)
                }
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmRow(roomTemplate.elts)
                }
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmYeX(roomTemplate.elts)
                }
            } else if (rotate) {
                roomTemplate.elts = rot1(roomTemplate.elts)
            }
        }

        // Read after the transforms, so the sizes describe the final grid.
        val gridX = sizeOf(roomTemplate.elts, 0)
        val gridY = sizeOf(roomTemplate.elts, 1)
        // Redistributes the cell sizes until the tiles cover enough of the target area
        while (true) {
            for (x in 0 until sizeOf(roomTemplate.elts, 0)) {
                for (y in 0 until sizeOf(roomTemplate.elts, 1)) {
                    // Coordinates are assigned after mirroring and rotating so each element's
                    // coord equals its final grid index.
                    roomTemplate.elts[x][y].coord = Coord(x, y)
                }
            }
            // Example: a 3x3 grid with 5 tiled cells and scaledSize 100 gives targetArea 100*9/5 =
            // 180 and scale sqrt(20) ≈ 4.47, so totalX = totalY = 13 and area = 169.
            val targetArea = scaledSize * gridX * gridY / tileCount
            val scale = sqrt(scaledSize.toFloat() / tileCount)
            var totalX = (gridX * scale).toInt()
            var totalY = (gridY * scale).toInt()
            // Each side is capped at 17 tiles, moving the excess to the other side
            if (totalX > 17) {
                // Example: 20x10 becomes 17x11, since 20*10/17 truncates to 11. The truncation
                // keeps the product at or just below the original.
                totalY = totalX * totalY / 17
                totalX = 17
            }
            if (totalY > 17) {
                totalX = totalX * totalY / 17
                totalY = 17
            }
            val area = totalX * totalY
            val diffBase = abs(area - targetArea)
            val diffWider = abs((totalX + 1) * totalY - targetArea)
            val diffTaller = abs(totalX * (totalY + 1) - targetArea)
            val minDiff = min(min(diffBase, diffWider), diffTaller)
            // On ties, widening is preferred over growing taller, and both are preferred over
            // keeping the base. Continuing the example: base is off by 11, wider (14*13 = 182) by
            // 2, taller by 2, so totalX becomes 14.
            if (minDiff == diffWider) {
                totalX++
            } else if (minDiff == diffTaller) {
                totalY++
            }
            // Continuing: 14/3 gives cell width 4 with 2 left over, and 13/3 gives cell height 4
            // with 1 left over.
            val cellSizeX = totalX / gridX
            val cellSizeY = totalY / gridY
            val extraX = totalX % gridX
            val extraY = totalY % gridY

            if (!xSymm && !diagSymm) {
                val rows = Array(gridX) { it }
                // The cast requires Randomizer.static to be a java.util.Random; otherwise it
                // throws ClassCastException.
                rows.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, row) in rows.withIndex()) {
                    for (y in 0 until gridY) {
                        // The first extraX rows in shuffled order get one extra tile, so the row
                        // widths add up to totalX, e.g. 5 + 5 + 4 = 14.
                        if (rank < extraX) {
                            roomTemplate.elts[row][y].sizeX = cellSizeX + 1
                        } else {
                            roomTemplate.elts[row][y].sizeX = cellSizeX
                        }
                    }
                }
            } else {
                // Mirrored rows get the same size
                val halfExtra = extraX / 2
                // halfCount includes the middle row of an odd grid. Example: gridX 5 and extraX 3
                // give halfExtra 1 and halfCount 3. One random row among 0 to 2 and its mirror get
                // width + 1, and the odd remainder then widens the middle row.
                val halfCount = (gridX + 1) / 2
                val rows = Array(halfCount) { it }
                rows.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, row) in rows.withIndex()) {
                    for (y in 0 until gridY) {
                        if (rank < halfExtra) {
                            roomTemplate.elts[row][y].sizeX = cellSizeX + 1
                            roomTemplate.elts[gridX - row - 1][y].sizeX = cellSizeX + 1
                        } else {
                            roomTemplate.elts[row][y].sizeX = cellSizeX
                            roomTemplate.elts[gridX - row - 1][y].sizeX = cellSizeX
                        }
                    }
                    // With odd gridX both indices name the single middle row; with even gridX they
                    // name the two central rows, which mirror each other.
                    if (extraX % 2 == 1) {
                        for (y in 0 until gridY) {
                            roomTemplate.elts[(gridX - 1) / 2][y].sizeX = cellSizeX + 1
                            roomTemplate.elts[gridX / 2][y].sizeX = cellSizeX + 1
                        }
                    }
                }
                if (gridX % 2 == 1) {
                    // The middle row gets an odd size so it has a center tile
                    for (y in 0 until gridY) {
                        val elt = roomTemplate.elts[gridX / 2][y]
                        if (elt.sizeX % 2 == 0) {
                            elt.sizeX += 1
                        }
                    }
                } else {
                    // With an even count, the two central rows each get at least 3 tiles. This and
                    // the odd-size bump can push the total past totalX.
                    for (y in 0 until gridY) {
                        val elt = roomTemplate.elts[gridX / 2][y]
                        if (elt.sizeX <= 2) {
                            elt.sizeX = 3
                        }
                        val elt2 = roomTemplate.elts[gridX / 2 - 1][y]
                        if (elt2.sizeX <= 2) {
                            elt2.sizeX = 3
                        }
                    }
                }
            }

            // Same scheme as for rows, using columns, extraY and the ySymm flag.
            if (!ySymm && !diagSymm) {
                val columns = Array(gridY) { it }
                columns.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, column) in columns.withIndex()) {
                    for (x in 0 until gridX) {
                        if (rank < extraY) {
                            roomTemplate.elts[x][column].sizeY = cellSizeY + 1
                        } else {
                            roomTemplate.elts[x][column].sizeY = cellSizeY
                        }
                    }
                }
            } else {
                // Mirrored columns get the same size
                val halfExtra = extraY / 2
                val halfCount = (gridY + 1) / 2
                val columns = Array(halfCount) { it }
                columns.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, column) in columns.withIndex()) {
                    for (x in 0 until gridX) {
                        if (rank < halfExtra) {
                            roomTemplate.elts[x][column].sizeY = cellSizeY + 1
                            roomTemplate.elts[x][gridY - column - 1].sizeY = cellSizeY + 1
                        } else {
                            roomTemplate.elts[x][column].sizeY = cellSizeY
                            roomTemplate.elts[x][gridY - column - 1].sizeY = cellSizeY
                        }
                    }
                    // As with rows, an odd remainder widens the centre column, or the two central
                    // columns of an even grid.
                    if (extraY % 2 == 1) {
                        for (x in 0 until gridX) {
                            roomTemplate.elts[x][(gridY - 1) / 2].sizeY = cellSizeY + 1
                            roomTemplate.elts[x][gridY / 2].sizeY = cellSizeY + 1
                        }
                    }
                }
                if (gridY % 2 == 1) {
                    // The middle column gets an odd size so it has a center tile
                    for (x in 0 until gridX) {
                        val elt = roomTemplate.elts[x][gridY / 2]
                        if (elt.sizeY % 2 == 0) {
                            elt.sizeY += 1
                        }
                    }
                } else {
                    for (x in 0 until gridX) {
                        val elt = roomTemplate.elts[x][gridY / 2]
                        if (elt.sizeY <= 2) {
                            elt.sizeY = 3
                        }
                        val elt2 = roomTemplate.elts[x][gridY / 2 - 1]
                        if (elt2.sizeY <= 2) {
                            elt2.sizeY = 3
                        }
                    }
                }
            }

            // Only tiled cells count toward realSize; cells included without a tile add nothing.
            var realSize = 0
            for (column in roomTemplate.elts) {
                for (elt in column) {
                    if (elt.hasTile) {
                        realSize += elt.sizeX * elt.sizeY
                    }
                }
            }
            // area is the product from before the plus-one adjustment; 169 in the example needs
            // realSize of at least 126.75. Below that threshold the loop recomputes the same
            // totals and tries new shuffles.
            if (realSize >= area * 0.75f) {
                roomTemplate.realRoomSize = realSize
                // Called only after realRoomSize and every cell size are set.
                roomTemplate.assignRoomStartPosAndSize()
                return roomTemplate
            }
        }
    }

    fun clearTerrain(roomTemplate: RoomTemplate) {
        for (i in 0 until sizeOf(roomTemplate.elts, 0)) {
            for (j in 0 until sizeOf(roomTemplate.elts, 1)) {
            }
        }
    }

    fun setWater(room: Room) {
        // hasWell is set even when no floor lies low enough.
        room.hasWell = true
        val list = arrayListOf<FloorModel>()
        for (entry in room.floors) {
            val floor = entry.value
            // With the threshold at 3, floors with height step 3 or less qualify.
            if (floor.modelHeight.hStep <= bottomHeightStep) {
                list.add(floor)
                // A low wall loses its content and gets a random obstacle unit from the theme,
                // with its blob shadow turned off. With a null or empty list the wall is left
                // unchanged but still becomes water below.
                if (floor.isWall) {
                    val obstacleNames = room.theme.waterWallObstacleNames
                    if (obstacleNames != null && obstacleNames.isNotEmpty()) {
                        floor.content = null
                        val obstacle =
                            UnitGenerator.createUnit(
                                getRandom(
                                    obstacleNames
                                )
                            )
                        if (obstacle != null) {
                            obstacle.haveBlobShadow = false
                        }
                        if (obstacle != null) {
                            room.setUnit(obstacle, floor)
                        }
                    }
                }
            }
        }
        // Terrain is changed after the scan, and the regular terrain is cleared so only the water
        // terrain remains on these floors.
        for (floor in list) {
            floor.waterTerrain = WaterTerrain()
            floor.terrain = null
        }
    }

    fun setSnow(room: Room) {
        val list = arrayListOf<FloorModel>()
        for (entry in room.floors) {
            val floor = entry.value
            // Floors already holding WaterTerrain keep it. Every other floor gets SnowTerrain in
            // the same waterTerrain field, replacing whatever was there.
            if (floor.waterTerrain !is WaterTerrain) {
                list.add(floor)
            }
            val gridContent = floor.content
            // Units are marked as snowed on every floor, water floors included.
            if (gridContent is UnitModel) {
                gridContent.snowed = true
            }
        }
        for (floor in list) {
            floor.waterTerrain = SnowTerrain()
        }
    }

}
