/*
 * Places traps on room floors along straight runs of walkable tiles. putPushedTrapIfPossible picks
 * a start floor and a direction toward the room centre, walks a run of floors, puts a trap unit on
 * the second one facing that way, and returns the run. The list extension functions work on such a
 * run, using index 0, index 1 or the last entry to add a floor device, a trap button or another
 * trap unit. All of them change the Room and its floors in place and skip floors that are
 * reserved, already hold a device, or that isRoomPartitioned flags.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.plus
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.model.devices.TrapButtonModel
import kotlin.math.abs
import kotlin.math.pow

// Functions that place traps, buttons and devices on floor tiles, and one lookup for elemental trap types.
object RoomGenerator {
    /**
     * Returns null when trapName is null, when UnitGenerator cannot create the unit, or when no
     * start floor and direction yields a long enough run.
     */
    fun putPushedTrapIfPossible(room: Room, trapName: String?, emptyFloors: List<FloorModel?>): MutableList<FloorModel?>? {
        if (trapName == null) return null

        // Floors far from (0,0) are tried first: (5,4) scores 25+16=41 and comes before (2,2) at
        // 8.
        for (f in emptyFloors.sortedByDescending { it?.let { floor -> floor.xx.toFloat().pow(2) + floor.yy.toFloat().pow(2) } }) {
            if (f == null || !f.isEmpty()) continue

            // Each direction points toward the centre, so with SIZE_X 10 the middle is 5 and a
            // floor at x=7 gets (-1,0).
            val middleX = room.SIZE_X / 2
            val middleY = room.SIZE_Y / 2

            val modelDirList = mutableListOf<ModelDir>()

            // x direction
            modelDirList.add(
                (if (f.xx < middleX) Coord(1, 0) else Coord(-1, 0)).toModelDir()
            )

            // y direction
            modelDirList.add(
                (if (f.yy < middleY) Coord(0, 1) else Coord(0, -1)).toModelDir()
            )

            for (modelDir in modelDirList) {

                var ok = false
                var precCoord = Coord(f.coord)

                val floorToPush = room.get(precCoord + modelDir)

                // The first step must exist, be free of reservation, not split the room, and
                // differ from the start by at most one height step.
                if (floorToPush == null || floorToPush.isReserved
                        || isRoomPartitioned(floorToPush.xx, floorToPush.yy, room)
                        || abs(floorToPush.modelHeight.hStep - f.modelHeight.hStep) > 1)
                    continue

                var counter = 0
                // Index 0 is the start floor, so index 1 is always the first step and becomes the
                // trap floor.
                val uselessFloors = mutableListOf<FloorModel?>(f)
                // Each pass adds one entry, so the loop stops after 8 steps at a size of 9, which
                // comes before the 12-pass counter limit.
                do {
                    // previous floor
                    val prevFloor = room.get(precCoord)

                    val nextCoord = precCoord + modelDir
                    val nextFloor = room.get(nextCoord)

                    // stop on a non-walkable floor or when the next floor is higher; missing floors are kept as null
                    if (nextFloor != null && !nextFloor.isWalkable || (nextFloor?.modelHeight?.hStep ?: 0) > (prevFloor?.modelHeight?.hStep ?: 0)) break

                    uselessFloors.add(nextFloor)
                    // Once the run reaches 6 entries and that step has a floor, ok stays true even
                    // if later steps are missing.
                    if (nextFloor != null && uselessFloors.size >= 6) ok = true
                    precCoord = nextCoord
                } while (uselessFloors.size <= 8 && ++counter < 12)

                val trapFloor = uselessFloors.getOrNull(1)
                if (trapFloor == null || !ok || isRoomPartitioned(trapFloor.xx, trapFloor.yy, room))
                    continue

                val trap = UnitGenerator.createUnit(trapName) ?: return null
                trap.modelDir = modelDir

                if (uselessFloors.size > 0)
                    for (useless in uselessFloors) {
                        // Content is cleared on every run floor except units with parts, and the
                        // floors are taken out of emptyFloors.
                        if ((useless?.content as? UnitModel)?.parts == null) useless?.content = null
                        (emptyFloors as MutableCollection<FloorModel?>).remove(useless)
                    }

                trapFloor.content = null
                val device = trapFloor.deviceOnFloor
                trapFloor.deviceOnFloor = null

                // A teleport trap removed from the trap floor also loses its partner on the target
                // floor when that floor holds a teleport trap too.
                if (device is TeleportTrapModel) {
                    val targetFloor = device.targetFloor
                    if (targetFloor?.deviceOnFloor is TeleportTrapModel) {
                        targetFloor.deviceOnFloor = null
                        device.targetFloor = null
                    }
                }

                room.setUnit(trap, trapFloor)
                return uselessFloors
            }
        }
        return null
    }

    fun List<FloorModel?>.setFloorTrapNear(room: Room, trapName: String?): FloorModel? {
        trapName ?: return null

        // Index 1 is the trap floor of a run from putPushedTrapIfPossible.
        val f = getOrNull(1)

        return if (f != null
                && f.deviceOnFloor == null && !f.isReserved
        ) {
            val d = UnitGenerator.createDevice(trapName, 1)
            room.setDevice(d, f)
            f
        } else null
    }

    fun List<FloorModel?>.setTrapButtonNear(room: Room, excludeDeviceDir: Boolean = true): FloorModel? {
        // Needs content on the start floor, since the button is placed next to that model's
        // position.
        val p = getOrNull(0) ?: return null
        val m = p.content ?: return null
        val v = m.modelDir?.v
        for (i in (0..3).shuffled()) {
            // Offset 0 is the model's own facing, so by default the button never goes straight
            // ahead of it.
            if (excludeDeviceDir && i == 0) continue
            // Offsets wrap modulo 4, so a facing of 3 with offset 2 gives direction 1.
            val dWanted = (v + i) % 4
            val pbm = room.get(m.xx, m.yy)
            val f = pbm?.nearFloor(ModelDir.get(dWanted), room)

            if (f != null && abs(f.modelHeight.hStep - p.modelHeight.hStep) <= 1 && f.isEmptyAndNotReserved()) {
                room.setDevice(TrapButtonModel(), f)
                return f
            }
        }
        return null
    }

    fun List<FloorModel?>.setTrapNext(
            room: Room,
            info: Dungeon.DungeonInfo? = null,
            trapName: String?): FloorModel? {

        // info is only checked for null, and a null value blocks placement.
        if (info == null) return null

        val f = getOrNull(1)
        if (f != null && f.deviceOnFloor == null && !isRoomPartitioned(f.xx, f.yy, room) && !f.isReserved) {
            room.setUnit(UnitGenerator.createUnit(trapName), f)
            return f
        }

        return null
    }

    fun List<FloorModel?>.setTrapLast(
            room: Room,
            info: Dungeon.DungeonInfo? = null,
            trapName: String?): FloorModel? {

        if (info == null) return null

        // last() throws on an empty list, so callers must pass a non-empty run.
        val f = last()
        if (f != null && !isRoomPartitioned(f.xx, f.yy, room) && f.deviceOnFloor == null && !f.isReserved) {
            f.content = null
            room.setUnit(UnitGenerator.createUnit(trapName), f)
            return f
        }

        return null
    }

    fun getPossibleElementalTrapType(level: Int, dungeonInfoName: String): Array<EDmgType> {
        val eDmgTypes = when (dungeonInfoName) {
            "desert" -> {
                arrayOf(EDmgType.Fire, EDmgType.Lightning)
            }
            "snow_mountain" -> {
                arrayOf(EDmgType.Ice, EDmgType.Lightning)
            }
            "ruin" -> {
                arrayOf(EDmgType.Fire, EDmgType.Lightning)
            }
            "forest" -> {
                arrayOf(EDmgType.Fire, EDmgType.Fire)
            }
            "catacomb" -> {
                arrayOf(EDmgType.Dark, EDmgType.Fire)
            }
            "river_side" -> {
                arrayOf(EDmgType.Lightning, EDmgType.Ice)
            }
            "cavern" -> {
                arrayOf(EDmgType.Dark, EDmgType.Blight)
            }
            else -> arrayOf(EDmgType.Fire, EDmgType.Lightning)
        }

        // At level 1 one of the two types is chosen at random; forest lists Fire twice, so it
        // always yields Fire.
        return if (level == 1) {
            arrayOf(eDmgTypes.random())
        } else eDmgTypes
    }
}
