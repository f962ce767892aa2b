/*
 * Builds the ring of border tiles around a room and checks whether the room's free walkable floor
 * is still connected. setDoorsAndWalls is the entry point: it runs addWalls when the theme asks
 * for walls, then setDoors, then setWallDecoration. addWalls fills the rows y = -1 and y = SIZE_Y
 * and the columns x = -1 and x = SIZE_X with Wall or PitWall tiles. It then adds corner walls and
 * finally gives every non-pit wall its tiles from the floor it faces. isRoomPartitioned stands
 * apart and runs a breadth-first flood fill backed by the two companion collections.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getNearX
import com.jalnetor.game.basics.getNearY
import com.jalnetor.game.basics.minus
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.FloorModel.EFloorType.Wall
import com.jalnetor.game.model.FloorModel.EWallType.Corner
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelDir.EAST
import com.jalnetor.game.model.ModelDir.NORTH
import com.jalnetor.game.model.ModelDir.SOUTH
import com.jalnetor.game.model.ModelDir.WEST
import com.jalnetor.game.model.PitModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.devices.DoorDevice
import java.util.LinkedList
import java.util.Queue
import kotlin.math.abs

/**
 * Holds no per-instance state; the scratch collections and wall heights live in the companion
 * object and are shared by every instance.
 */
class RoomGenerator {
    companion object {
        /**
         * Floors not yet reached by the flood fill in isRoomPartitioned; cleared at the start of
         * each call, so nothing carries over between calls.
         */
        private val tempMap: MutableMap<Coord, FloorModel> = mutableMapOf()
        /**
         * Breadth-first frontier for the same flood fill, also cleared on entry.
         */
        private val tempQueue: Queue<FloorModel> = LinkedList()

        /**
         * Together with wallHeight this fixes the height of full walls: 3 * 0.5f + 7 = 8.5.
         */
        private var bottomHeightStep = 3
        private var wallHeight = 7
    }

    /**
     * hasDoor, preferredFloor, hasStartPositions and symDiag are passed unchanged to setDoors.
     */
    fun setDoorsAndWalls(room: Room, hasDoor: Array<DoorDevice.EDoorType>, preferredFloor: Array<FloorModel?>?, hasStartPositions: BooleanArray?, symDiag: Boolean) {
        val theme = room.theme

        // A null theme, or one without hasWall, skips wall building; addWalls dereferences
        // room.theme with !!, so this check keeps it from throwing here.
        if (theme != null && theme.hasWall) addWalls(room)

        setDoors(room, hasDoor, preferredFloor, hasStartPositions, symDiag)

        // Runs last so it walks the Wall tiles present after walls and doors are placed; it still
        // runs when no walls were added, and then touches any Wall tiles the room already had.
        setWallDecoration(room)
    }

    fun setWallDecoration(room: Room) {
        room.floors.forEach {
            if (it.value.floorType == FloorModel.EFloorType.Wall) {
                val wall = it.value
                // modelDir points from a wall to the floor it faces, so this is the tile beside
                // the wall, or null if there is none; pillars then fall where y (east and west
                // walls) or x (north and south walls) is 2, 5, 8 and so on.
                val floor = room.get(wall.coord + wall.modelDir)

                // Every third wall tile along a side gets a pillar
                if ((wall.modelDir == EAST || wall.modelDir == WEST) && wall.yy % 3 == 2) wall.setPillar(room, floor)
                else if ((wall.modelDir == SOUTH || wall.modelDir == NORTH) && wall.xx % 3 == 2) wall.setPillar(room, floor)
            }
        }
    }

    /**
     * Precondition: room.theme must be non-null. Each side gets one tile per column or row, with
     * the corners left out here; corners are added afterwards, and only when both adjoining walls
     * are solid.
     */
    fun addWalls(room: Room) {
        for (i in 0 until room.SIZE_X) {
            //NORTH
            val outFloor = room.get((Coord(i, -1) + NORTH))
            // outFloor, read just above, is the border cell shifted by the direction the wall will
            // face, which is the same cell the final pass of this method treats as the wall's near
            // floor.
            val inFloorN = room.get((Coord(i, 0)))
            // Height of a low wall: the outer floor's tileSetMinHeight, or 1 when no floor is
            // found there.
            val outWallHeightN = Height(outFloor?.tileSetMinHeight ?: 1)
            val fillWallStepN = outFloor?.tileSetMinHeight - 1
            // Three outcomes per cell. A PitWall is placed when the theme is outdoor and the inner
            // floor is missing or a pit, or the outer floor is a bridge. Otherwise a Wall is
            // placed, tall if the outer tile set has walls and low (outWallHeightN) if not.
            if (outFloor?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorN == null || inFloorN.isPit() || (outFloor?.isBridge() == true))) {
                    PitModel(i, -1, room, room.theme!!.pitType).also {
                        it.modelDir = NORTH
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(i, -1, this) }
                } else FloorModel(i, -1, 0f, if (outFloor?.tileSet?.variableWallHeight == true) {
                    outWallHeightN.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, theme = outFloor?.tileSetName, minHeight = outFloor?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = NORTH
                }.run { room.set(i, -1, this) }
            } else if (room.theme!!.outDoor && (inFloorN == null || inFloorN?.isPit() == true || (outFloor?.isBridge() == true))) {
                PitModel(i, -1, room, room.theme!!.pitType).also {
                    it.modelDir = NORTH
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(i, -1, this) }
            } else {
                // Low wall whose height follows the outer floor's minimum height; minHeight falls
                // back to the room's own when no floor is found.
                FloorModel(i, -1, 0f, outWallHeightN.h, Wall, theme = outFloor?.tileSetName, minHeight = outFloor?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = NORTH
                }.run { room.set(i, -1, this) }
            }

            //SOUTH
            val outFloorS = room.get((Coord(i, room.SIZE_Y) + SOUTH))
            // The south row repeats the north logic at y = SIZE_Y, with walls given modelDir
            // SOUTH.
            val inFloorS = room.get((Coord(i, room.SIZE_Y - 1)))
            val outWallHeightS = Height(outFloorS?.tileSetMinHeight ?: 1)
            if (outFloorS?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorS == null || inFloorS.isPit() || (outFloorS?.isBridge() == true))) {
                    PitModel(i, room.SIZE_Y, room, room.theme!!.pitType).also {
                        it.modelDir = SOUTH
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(i, room.SIZE_Y, this) }
                } else FloorModel(i, room.SIZE_Y, 0f, if (outFloorS?.tileSet?.variableWallHeight == true) {
                    outWallHeightS.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, theme = outFloorS?.tileSetName, minHeight = outFloorS?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = SOUTH
                }.run { room.set(i, room.SIZE_Y, this) }
            } else if (room.theme!!.outDoor && (inFloorS == null || inFloorS?.isPit() == true || (outFloorS?.isBridge() == true))) {
                PitModel(i, room.SIZE_Y, room, room.theme!!.pitType).also {
                    it.modelDir = SOUTH
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(i, room.SIZE_Y, this) }
            } else {
                FloorModel(i, room.SIZE_Y, 0f, outWallHeightS.h, Wall, theme = outFloorS?.tileSetName, minHeight = outFloorS?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = SOUTH
                }.run { room.set(i, room.SIZE_Y, this) }
            }
        }
        // The same three-way choice for the west column at x = -1 (modelDir EAST) and the east
        // column at x = SIZE_X (modelDir WEST).
        for (i in 0 until room.SIZE_Y) {
            //WEST
            val inFloorW = room.get(Coord(0, i))
            val outFloorW = room.get((Coord(-1, i) + EAST))
            val outWallHeightW = Height(outFloorW?.tileSetMinHeight ?: 1)
            if (outFloorW?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorW == null || inFloorW?.isPit() == true || (outFloorW?.isBridge() == true))) {
                    PitModel(-1, i, room, room.theme!!.pitType).also {
                        it.modelDir = EAST
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(-1, i, this) }
                } else FloorModel(-1, i, 0f, if (outFloorW?.tileSet?.variableWallHeight == true) {
                    outWallHeightW.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, theme = outFloorW?.tileSetName, minHeight = outFloorW?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = EAST
                }.run { room.set(-1, i, this) }
            } else if (room.theme!!.outDoor && (inFloorW == null || inFloorW?.isPit() == true || (outFloorW?.isBridge() == true))) {
                PitModel(-1, i, room, room.theme!!.pitType).also {
                    it.modelDir = EAST
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(-1, i, this) }
            } else {
                FloorModel(-1, i, 0f, outWallHeightW.h, Wall, theme = outFloorW?.tileSetName, minHeight = outFloorW?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = EAST
                }.run { room.set(-1, i, this) }
            }

            //EAST
            val inFloorE = room.get(room.SIZE_X - 1, i)
            val outFloorE = room.get((Coord(room.SIZE_X, i) + WEST))
            val outWallHeightE = Height(outFloorE?.tileSetMinHeight ?: 1)
            if (outFloorE?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorE == null || inFloorE?.isPit() == true || (outFloorE?.isBridge() == true))) {
                    PitModel(room.SIZE_X, i, room, room.theme!!.pitType).also {
                        it.modelDir = WEST
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(room.SIZE_X, i, this) }
                } else FloorModel(room.SIZE_X, i, 0f, if (outFloorE?.tileSet?.variableWallHeight == true) {
                    outWallHeightE.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, theme = outFloorE?.tileSetName, minHeight = outFloorE?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = WEST
                }.run { room.set(room.SIZE_X, i, this) }
            } else if (room.theme!!.outDoor && (inFloorE == null || inFloorE?.isPit() == true || (outFloorE?.isBridge() == true))) {
                PitModel(room.SIZE_X, i, room, room.theme!!.pitType).also {
                    it.modelDir = WEST
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(room.SIZE_X, i, this) }
            } else {
                FloorModel(room.SIZE_X, i, 0f, outWallHeightE.h, Wall, theme = outFloorE?.tileSetName, minHeight = outFloorE?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = WEST
                }.run { room.set(room.SIZE_X, i, this) }
            }
        }

        // Corner walls where both neighbouring walls exist and are not pits
        room.get(-1, 0)?.let { wall1 ->
            room.get(0, -1)?.let { wall2 ->
                if (!wall1.isPit() && !wall2.isPit()) FloorModel(-1, -1, 0f, wall1.modelHeight.h,
                    Wall, theme = wall1.tileSetName, minHeight = wall1.tileSetMinHeight).apply {
                    // This corner is placed at (-1, -1) only when the west wall at (-1, 0) and the
                    // north wall at (0, -1) both exist and are not pits; it copies the west wall's
                    // height and tile set.
                    this.wallType = Corner
                    this.modelDir = NORTH
                    room.get(-1, -1)?.let { this.nearFloorHeight = Height(it.modelHeight) }
                }.run { room.set(-1, -1, this) }
            }
        }
        // Corner at (SIZE_X, SIZE_Y), built from the south wall at (SIZE_X - 1, SIZE_Y) and the
        // east wall at (SIZE_X, SIZE_Y - 1); its nearFloorHeight comes from the interior corner
        // floor.
        room.get(room.SIZE_X - 1, room.SIZE_Y)?.let {
            room.get(room.SIZE_X, room.SIZE_Y - 1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(room.SIZE_X, room.SIZE_Y, 0f, it.modelHeight.h, Wall, theme = it.tileSetName, minHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = SOUTH
                    room.get(room.SIZE_X - 1, room.SIZE_Y - 1)?.let { this.nearFloorHeight = Height(it.modelHeight) }
                }.run { room.set(room.SIZE_X, room.SIZE_Y, this) }
            }
        }
        // Corner at (-1, SIZE_Y), built from the south wall at (0, SIZE_Y) and the west wall at
        // (-1, SIZE_Y - 1).
        room.get(0, room.SIZE_Y)?.let {
            room.get(-1, room.SIZE_Y - 1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(-1, room.SIZE_Y, 0f, it.modelHeight.h, Wall, theme = it.tileSetName, minHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = EAST
                    room.get(0, room.SIZE_Y - 1)?.let { wall3 -> this.nearFloorHeight = Height(wall3.modelHeight) }
                }.run { room.set(-1, room.SIZE_Y, this) }
            }
        }
        // Corner at (SIZE_X, -1), built from the east wall at (SIZE_X, 0) and the north wall at
        // (SIZE_X - 1, -1).
        room.get(room.SIZE_X, 0)?.let {
            room.get(room.SIZE_X - 1, -1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(room.SIZE_X, -1, 0f, it.modelHeight.h, Wall, theme = it.tileSetName, minHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = WEST
                    room.get(room.SIZE_X - 1, 0)?.let { wall3 -> this.nearFloorHeight = Height(wall3.modelHeight) }
                }.run { room.set(room.SIZE_X, -1, this) }
            }
        }

        // Runs after the corners are placed, so corners get wall tiles too. The extra true
        // argument is passed when the faced floor is null or its tile set has no walls.
        room.floors.forEach {
            if (it.value.isWallNotPit()) {
                val wall = it.value
                val nearFloor = room.get(wall.coord + wall.modelDir)
                nearFloor?.modelHeight
                if (nearFloor?.tileSet?.hasWall == true) wall.setWallTiles(room, nearFloor)
                else wall.setWallTiles(room, nearFloor, true)
            }
        }
    }

    // Flood fill from one free walkable floor; any floor left unreached means the room is split
    fun isRoomPartitioned(room: Room, obsCoordsList: List<Coord>? = null): Boolean {
        // Returns true when at least one free walkable floor cannot be reached from the first one;
        // throws when there is no such floor to start from.
        tempQueue.clear()
        tempMap.clear()
        // Only empty walkable floors count; floors holding content act as obstacles.
        room.floors.forEach { if (it.value.content == null && it.value.isWalkable()) tempMap[it.value.coord] = it.value }

        // Coordinates in obsCoordsList act as extra obstacles, as if they were occupied.
        obsCoordsList?.forEach { tempMap.remove(it) }

        var i = 0
        // The start tile is the first map value; mutableMapOf keeps insertion order, so the start
        // follows the order of room.floors.
        tempMap.values.firstOrNull()?.also { tempQueue.add(it) }?.also { tempMap.remove(it.coord) } ?: throw Exception("Room has no empty floor! Something wrong")
        // Caps the fill at 50000 polled tiles; if the cap is hit, any floors still left in tempMap
        // make the result true.
        while (tempQueue.isNotEmpty() && 50000 > i) {
            val floor = tempQueue.poll()!!
            repeat(4) {
                // Visits the four neighbours given by direction indices 0 to 3 of getNearX and
                // getNearY.
                val nearFloor = room.get(getNearX(floor.xx, it), getNearY(floor.yy, it))

                if (nearFloor?.isWalkable() == true) {
                    // A step is allowed only onto an unreached, unblocked, empty tile whose top
                    // height step differs by at most one: hStep 2 to 3 passes, 2 to 4 does not.
                    if (tempMap.containsKey(nearFloor.coord)
                            && abs(nearFloor.topHeight.hStep - floor.topHeight.hStep) <= 1
                            && obsCoordsList?.contains(nearFloor.coord) != true
                            && nearFloor.content == null) {
                        tempMap.remove(nearFloor.coord)
                        tempQueue.add(nearFloor)
                    }
                }
            }
            ++i
        }
        // Entries left in the map were never reached by the fill, which means the room is split.
        return if (tempMap.isEmpty()) false else true
    }
}
