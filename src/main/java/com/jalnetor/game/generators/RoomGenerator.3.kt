/*
 * Shapes a room's height map: it detects dips ("valleys") inside the room and along its edges, and
 * raises a random rectangle into a hill with stairs. createHill ties the flow together:
 * getWatchTowerArea picks the rectangle, the tiles inside get a new height and tile set, a
 * one-tile ring around it is reserved as a route, and createStairs then places stairs on the
 * rectangle's sides. Hill heights come from the shared bottomHeightStep base.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doWhileRnd
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Room

class RoomGenerator {

    /**
     * Scans interior tiles only, so all four neighbours exist as grid positions; a neighbour with
     * no model or no top height counts as step 0.
     */
    fun hasValley(room: Room): Boolean {
        for (i in 1 until room.SIZE_X - 1)
            for (j in 1 until room.SIZE_Y - 1) {
                val model = room.get(i, j)
                if (model == null || !model.isWalkable) continue
                val hSteps = model.topHeight?.hStep
                if (hSteps == null)
                    continue
                val hSteps1 = room.get(i - 1, j)?.topHeight?.hStep ?: 0
                val hSteps2 = room.get(i, j - 1)?.topHeight?.hStep ?: 0
                val hSteps3 = room.get(i + 1, j)?.topHeight?.hStep ?: 0
                val hSteps4 = room.get(i, j + 1)?.topHeight?.hStep ?: 0
                // A valley is a walkable tile at least 2 steps below both opposite neighbours on
                // one axis, e.g. step 1 between steps 3 and 4 gives 1 <= 1 and 1 <= 2, so true.
                if (hSteps <= hSteps1 - 2 && hSteps <= hSteps3 - 2) return true
                if (hSteps <= hSteps2 - 2 && hSteps <= hSteps4 - 2) return true
            }

        return false
    }

    /**
     * Checks each edge tile against its single inward neighbour, with a stricter gap of 3 steps;
     * both loops start at 1 and stop before the last index, so the four corner tiles are never
     * tested.
     */
    fun hasBoundaryValley(room: Room): Boolean {
        for (i in 1 until room.SIZE_X - 1) {
            var model = room.get(i, 0)
            if (model != null && model.isWalkable) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(i, 1)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
            model = room.get(i, room.SIZE_Y - 1)
            if (model != null && model.isWalkable) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(i, room.SIZE_Y - 2)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
        }
        for (i in 1 until room.SIZE_Y - 1) {
            var model = room.get(0, i)
            if (model != null && model.isWalkable) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(1, i)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
            model = room.get(room.SIZE_X - 1, i)
            if (model != null && model.isWalkable) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(room.SIZE_X - 2, i)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
        }
        return false
    }

    /**
     * Makes up to 50 random tries; the result is [x1, y1, x2, y2] with x1 <= x2 and y1 <= y2, or
     * all -1 when every try is rejected.
     */
    fun getWatchTowerArea(minX: Int, minY: Int, maxX: Int, maxY: Int, minLength: Int,
                          mapSizeX: Int, mapSizeY: Int): IntArray {
        var x1: Int
        var x2: Int
        var y1: Int
        var y2: Int
        var i: Int = 0
        while (i < 50) {
            x1 = Randomizer.static.nextIntFromTo(minX, maxX)
            x2 = Randomizer.static.nextIntFromTo(minX, maxX)
            y1 = Randomizer.static.nextIntFromTo(minY, maxY)
            y2 = Randomizer.static.nextIntFromTo(minY, maxY)
            if (x1 > x2) {
                val t = x1; x1 = x2; x2 = t
            }
            if (y1 > y2) {
                val t = y1; y1 = y2; y2 = t
            }
            // Sides are inclusive, so x1 = 3 and x2 = 6 give sx = 4.
            val sx = x2 - x1 + 1
            val sy = y2 - y1 + 1
            // Rejects rectangles whose edge lies exactly on row or column 1 or on size - 2. It
            // also rejects sides shorter than minLength and rectangles at least half the map wide
            // and high at once.
            if (y2 != mapSizeY - 2 && y1 != 1 && x1 != 1 && x2 != mapSizeX - 2 && sx >= minLength && sy >= minLength && (sx < mapSizeX / 2 || sy < mapSizeY / 2))
                return intArrayOf(x1, y1, x2, y2)
            i++
        }
        return intArrayOf(-1, -1, -1, -1)
    }

    /**
     * Each of the four lambdas handles one side of the rectangle. It scans that side for the first
     * eligible tile, places one stair facing into the area there, and returns true, or false if
     * the side has no eligible tile. The diagonal directions are used when higher is set.
     */
    fun createStairs(room: Room, x1: Int, y1: Int, x2: Int, y2: Int, higher: Boolean) {
        // Positions of the stairs placed so far
        val list = ArrayList<IntArray>()
        doWhileRnd(
            {
                val y = y1
                for (x in x1..x2) {
                    val model = room.get(x, y)
                    // Tiles that are missing, not walkable, connection points, holes,
                    // route-reserved or about to collapse cannot hold stairs.
                    if (model == null || !model.isWalkable || model.hasConnectionPoint || model.isHole || model.reservedType === FloorModel.EReservedType.ERoute || model.isHillAboutToCollapse) continue
                    var direction = Direction.S
                    if (higher)
                        direction = Direction.SE
                    room.addStairs(x, y, direction)
                    list.add(intArrayOf(x, y))
                    return@doWhileRnd true
                }
                return@doWhileRnd false
            },
            {
                val y = y2
                for (x in x1..x2) {
                    val model = room.get(x, y)
                    if (model == null || !model.isWalkable || model.hasConnectionPoint || model.isHole || model.reservedType === FloorModel.EReservedType.ERoute || model.isHillAboutToCollapse) continue
                    var direction = Direction.N
                    if (higher)
                        direction = Direction.NW
                    room.addStairs(x, y, direction)
                    list.add(intArrayOf(x, y))
                    return@doWhileRnd true
                }
                return@doWhileRnd false
            },
            {
                val x = x1
                for (y in y1..y2) {
                    val model = room.get(x, y)
                    if (model == null || !model.isWalkable || model.hasConnectionPoint || model.isHole || model.reservedType === FloorModel.EReservedType.ERoute || model.isHillAboutToCollapse) continue
                    var direction = Direction.E
                    if (higher)
                        direction = Direction.NE
                    room.addStairs(x, y, direction)
                    list.add(intArrayOf(x, y))
                    return@doWhileRnd true
                }
                return@doWhileRnd false
            },
            {
                val x = x2
                for (y in y1..y2) {
                    val model = room.get(x, y)
                    if (model == null || !model.isWalkable || model.hasConnectionPoint || model.isHole || model.reservedType === FloorModel.EReservedType.ERoute || model.isHillAboutToCollapse) continue
                    var direction = Direction.W
                    if (higher)
                        direction = Direction.SW
                    room.addStairs(x, y, direction)
                    list.add(intArrayOf(x, y))
                    return@doWhileRnd true
                }
                false
            })
    }

    /**
     * Returns false without touching the room when no area was found, detected through the -1
     * marker in the first slot.
     */
    fun createHill(room: Room, minX: Int, minY: Int, maxX: Int, maxY: Int, minLength: Int,
                   mapSizeX: Int, mapSizeY: Int, higher: Boolean): Boolean {
        val coord = getWatchTowerArea(minX, minY, maxX, maxY, minLength, mapSizeX, mapSizeY)
        val lowerX = coord[0]
        val lowerY = coord[1]
        val higherX = coord[2]
        val higherY = coord[3]
        if (lowerX < 0) return false

        // Create Hill or Mound
        for (x in lowerX..higherX)
            for (y in lowerY..higherY) {
                var hSteps = room.get(x, y)
                if (hSteps == null) continue
                // With bottomHeightStep at 3, a higher hill ends at step 6 and a lower mound at
                // step 5.
                if (higher)
                    room.get(x, y)?.changeHeight(Height.stepToHeight(bottomHeightStep + 3), room, true)
                else
                    room.get(x, y)?.changeHeight(Height.stepToHeight(bottomHeightStep + 2), room, true)
                // Falls back to the theme's normal tile set when no high tile set is defined.
                room.get(x, y)?.tileSetName = room.theme.highTileSetName ?: room.theme.normalTileSetName
                // Clearing the reservation here matters because createStairs skips ERoute tiles.
                // Without it, hill tiles that were on an earlier route ring would refuse stairs.
                room.get(x, y)?.reservedType = FloorModel.EReservedType.ENotReserved
                // Tile names are cleared first so setTileNames rebuilds them for the new height
                // instead of keeping the old ones.
                room.get(x, y)?.tileNames?.clear()
                room.get(x, y)?.setTileNames()
            }
        // Keep a free route around the hill
        for (x in lowerX - 1..higherX + 1) {
            room.get(x, lowerY - 1)?.reservedType = FloorModel.EReservedType.ERoute
            room.get(x, higherY + 1)?.reservedType = FloorModel.EReservedType.ERoute
        }
        for (y in lowerY - 1..higherY + 1) {
            room.get(lowerX - 1, y)?.reservedType = FloorModel.EReservedType.ERoute
            room.get(higherX + 1, y)?.reservedType = FloorModel.EReservedType.ERoute
        }

        // Runs after the ring is reserved; the stairs go on the rectangle's own edge tiles, which
        // were just set to ENotReserved.
        createStairs(room, lowerX, lowerY, higherX, higherY, higher)

        return true
    }

    companion object {
        /**
         * Base height step that hill heights are offset from; it is shared by every RoomGenerator
         * instance.
         */
        private var bottomHeightStep: Int = 3
    }
}
