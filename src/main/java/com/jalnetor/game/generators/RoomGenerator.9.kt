/*
 * Places traps, explosives, teleport pairs and shooters on a room's floors, and lays no blocking
 * unit where it would split the room's empty walkable area. The put and add methods share one
 * pattern: shuffle the candidate floors, take the first that passes isRoomPartitioned and the
 * other checks, place the unit or device, then shrink the caller's emptyFloors list so later
 * placements skip those floors. isRoomPartitioned uses the shared scratch collections, so two such
 * calls must not overlap.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getNearX
import com.jalnetor.game.basics.getNearY
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.model.devices.TrapButtonModel
import java.util.LinkedList
import kotlin.math.abs

object RoomGenerator {

    /**
     * Scratch state for isRoomPartitioned, cleared at the start of each call; nested or concurrent
     * calls would overwrite each other's contents.
     */
    private val tempQueue: LinkedList<FloorModel> = LinkedList()
    private val tempMap: MutableMap<Coord, FloorModel> = mutableMapOf()

    // Возвращает true, если разделяет на 2 и более секций
    fun isRoomPartitioned(xx: Int, yy: Int, room: Room): Boolean {
        // Flood fill: gather every empty walkable floor, drop the tested one, start from another,
        // and remove each floor reached. Any floor left unreached means the tested floor cuts the
        // room. Example: a one-wide corridor A-B-C tested at B leaves {A, C}; the fill starts at
        // C, cannot pass B, and A stays, so the result is true.
        tempQueue.clear()
        tempMap.clear()
        // Throws if the coordinate has no floor.
        val floorModel = room.get(xx, yy)!!

        var floorFirst: FloorModel? = null

        // Map all empty floors
        for (floor in room.floors) {
            if (floor.value.content == null && floor.value.isWalkable()) {
                tempMap[floor.value.coord] = floor.value
                if (floor.value != floorModel) {
                    // Ends up as the last qualifying floor in iteration order other than the
                    // tested one.
                    floorFirst = floor.value
                }
            }
        }

        tempMap.remove(floorModel.coord)

        // Reached when no empty walkable floor exists apart from the tested one.
        if (floorFirst == null) throw Exception("Room has no empty floor! Something wrong")

        val startFloor: FloorModel = floorFirst
        tempQueue.add(startFloor)
        tempMap.remove(startFloor.coord)

        var safeBreaker = 0
        // Each floor is enqueued at most once, because it leaves tempMap when queued. The 50,000
        // cap therefore only matters for larger areas, and any floor left unvisited then counts as
        // cut off.
        while (tempQueue.isNotEmpty() && safeBreaker < 50_000) {
            safeBreaker++
            val floor = tempQueue.poll()
            for (i in 0..3) {
                val floorNear = room.get(floor.xx.getNearX(i), floor.yy.getNearY(i)) ?: continue
                // Being in tempMap already implies empty and walkable. The height test lets the
                // fill cross only between floors whose hStep differs by at most about one.
                if (floorNear.isWalkable() && tempMap.containsKey(floorNear.coord)
                    && abs(floorNear.topHeight.hStep - floor.topHeight.hStep) < 1.1f
                    && floorModel != floorNear && (floorNear.content == null)
                ) {
                    tempMap.remove(floorNear.coord)
                    tempQueue.add(floorNear)
                }
            }
        }

        return tempMap.isNotEmpty()
    }

    /**
     * Checks only the four diagonal neighbours. A neighbour counts when it is walkable and holds
     * an ObstacleModel with hp above zero; orthogonal neighbours are ignored.
     */
    fun isDiagonalObstacleExistNear(xx: Int, yy: Int, room: Room): Boolean {
        if ((room.get(xx + 1, yy + 1)?.isWalkable() == true) && (room.get(xx + 1, yy + 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx - 1, yy - 1)?.isWalkable() == true) && (room.get(xx - 1, yy - 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx + 1, yy - 1)?.isWalkable() == true) && (room.get(xx + 1, yy - 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx - 1, yy + 1)?.isWalkable() == true) && (room.get(xx - 1, yy + 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        return false
    }

    fun getMostEmptyDirection(fromFloor: FloorModel, dirFrom: ModelDir, room: Room): ModelDir? {
        // Only the two directions perpendicular to dirFrom are compared.
        val dirs = arrayOf(dirFrom.rotate90(1).v, dirFrom.rotate90(1).opposite().v)
        var mostDistance = 0
        var mostEmptyDir: ModelDir? = null

        for (dirValue in dirs) {
            val dir = ModelDir.get(dirValue)
            var maxDist = 0
            var coord = Coord(fromFloor.coord)
            // Steps until a wall, a coordinate with no floor (isWall() on null gives null, which
            // is not false), or 25 steps; the blocking step is counted too.
            while (true) {
                coord = coord + dir
                maxDist++
                if (room.get(coord)?.isWall() != false || maxDist >= 25) break
            }
            // maxDist is at least 1, so the first direction is always taken and the result is
            // never null. Ties go to the second direction because of >=. Example: a wall 3 steps
            // away one side and 10 the other returns the side with 10.
            if (maxDist >= mostDistance) {
                mostDistance = maxDist
                mostEmptyDir = dir
            }
        }

        return mostEmptyDir
    }

    fun addTeleportTrapIfPossible(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>, pairIndex: Int?): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            // A candidate must be empty, unreserved and non-partitioning, with no device of the
            // same name within range 3.
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                if (room.getFloorsNear(floor, 3).any { it.deviceOnFloor?.name == trapName }) continue
                // The nearest floor that holds no teleport, is not a shaft, stairs or door, and is
                // not fully reserved.
                val nearestFreeFloor = room.getFloorNear(floor.xx, floor.yy, { newFloor -> newFloor.deviceOnFloor.let { if (it == null || it !is TeleportTrapModel) !newFloor.isShaft && !newFloor.isStairs() && !newFloor.isDoor() else false } && !newFloor.isFullyReserved() })
                // With a 30% chance the pair goes to a random empty floor instead
                if (nearestFreeFloor != null && !Randomizer.static.isInRatio(0.3f)) {
                    // The pair must differ by at least 2 height steps or be over 6 apart. Example:
                    // a difference of 1 at distance 4 is rejected, and the loop moves on to the
                    // next candidate without trying the random branch.
                    if (floor.hStepDiff(nearestFreeFloor) >= 2 || nearestFreeFloor.dist1(floor) > 6) {
                        // Only a one-way trap is placed here. A TrapButtonModel already on the
                        // target is marked as its destination and gets the same pairIndex.
                        val trapModel = TeleportTrapModel()
                        trapModel.targetFloor = nearestFreeFloor
                        room.setDevice(trapModel, floor)
                        trapModel.pairIndex = pairIndex?.toString()
                        val nearestDevice = nearestFreeFloor.deviceOnFloor
                        if (nearestDevice is TrapButtonModel) {
                            nearestDevice.setDest()
                            nearestDevice.pairIndex = pairIndex?.toString()
                        }
                        return floor
                    }
                } else {
                    // Random empty floors are drawn until one without a device is found that
                    // differs by more than 1 height step or lies more than 5 away. Two devices are
                    // then placed, each pointing at the other.
                    val tempList = room.getEmptyFloors()
                    while (tempList.isNotEmpty()) {
                        val nearestFloor = tempList.popRandom() ?: continue
                        if (nearestFloor.deviceOnFloor == null) {
                            if (floor.hStepDiff(nearestFloor) > 1 || nearestFloor.dist1(floor) > 5) {
                                val teleport1 = UnitGenerator.createDevice(trapName, 1)?.also { it.targetFloor = nearestFloor }?.also { it.pairIndex = pairIndex?.toString() }
                                val teleport2 = UnitGenerator.createDevice(trapName, 1)?.also { it.targetFloor = floor }?.also { it.pairIndex = pairIndex?.toString() }
                                room.setDevice(teleport1, floor)
                                room.setDevice(teleport2, nearestFloor)
                                return floor
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Tries the four neighbours starting from a random direction and wrapping mod 4 (start 2 gives
     * 2, 3, 0, 1). The neighbour must be in emptyFloors, not a wall or door, free of devices and
     * reservations, and either empty or holding an OBS_DEST or OBS_INDEST unit.
     */
    fun FloorModel.addTrapNear(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        val startDir = Randomizer.static.nextIntUntil(4)
        for (i in 0..3) {
            val dir = (startDir + i) % 4
            val nearFloor = this.nearFloor(ModelDir.get(dir), room)
            if (nearFloor != null && emptyFloors.contains(nearFloor)) {
                if (!nearFloor.isWall() && !nearFloor.isDoor()) {
                    if (nearFloor.deviceOnFloor == null && !nearFloor.isReserved()) {
                        if (nearFloor.content == null || ((nearFloor.content as? UnitModel)?.unitType).equalsAmong(EUnitType.OBS_DEST, EUnitType.OBS_INDEST)) {
                            if (!isRoomPartitioned(nearFloor.xx, nearFloor.yy, room)) {
                                room.setUnit(UnitGenerator.createUnit(trapName), nearFloor)
                                // Only the chosen floor leaves emptyFloors; its neighbours stay
                                // available.
                                emptyFloors.remove(nearFloor)
                                return nearFloor
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the receiver with probability ratio and null otherwise, so a placement can be
     * chained with ?. .
     */
    fun FloorModel.runIf(ratio: Float): FloorModel? {
        if (Randomizer.static.isInRatio(ratio)) return this
        return null
    }

    fun putTrapIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setUnit(UnitGenerator.createUnit(trapName, 1), floor)
                emptyFloors.remove(floor)
                // The neighbours within range 1 also leave emptyFloors, which keeps later traps
                // from being placed next to this one.
                for (nearFloor in room.getFloorsNear(floor, 1, false)) emptyFloors.remove(nearFloor)
                return floor
            }
        }
        return null
    }

    fun putExplosiveIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setUnit(UnitGenerator.createUnit(trapName, 1), floor)
                emptyFloors.remove(floor)
                // Same neighbour pruning as putTrapIfPossbile.
                for (nearFloor in room.getFloorsNear(floor, 1, false)) emptyFloors.remove(nearFloor)
                return floor
            }
        }
        return null
    }

    fun putFloorTrapIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            // A device is placed instead of a unit, and only the chosen floor leaves emptyFloors.
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setDevice(UnitGenerator.createDevice(trapName, 1), floor)
                emptyFloors.remove(floor)
                return floor
            }
        }
        return null
    }

    fun putShooterTrapIfPossible(room: Room, trapName: String?, attackNear: Boolean = false, emptyFloors: MutableList<FloorModel>): List<FloorModel?>? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                val neededEmpty = 4
                val tempList = mutableListOf<FloorModel?>()
                val dirs = mutableListOf<ModelDir>()
                val centerX = room.SIZE_X / 2
                val centerY = room.SIZE_Y / 2
                // Directions point toward the room's centre, first horizontally, then vertically.
                // Example: with SIZE_X 10, a floor at xx 3 has centerX 5, so the shot goes +x.
                dirs.add((if (floor.xx < centerX) Coord(1, 0) else Coord(-1, 0)).toModelDir())
                dirs.add((if (floor.yy < centerY) Coord(0, 1) else Coord(0, -1)).toModelDir())
                for (dir in dirs) {
                    tempList.clear()
                    var nearCoord = Coord(floor.coord)
                    var fail = false
                    var liftShooter = false
                    val neededDownHeight = floor.modelHeight.hStep
                    tempList.add(floor)
                    var dist = 0
                    // Walks the line of fire. A non-walkable floor fails the line, and a floor
                    // with a higher modelHeight than the shooter's stops it. Missing floors are
                    // added as null and treated as being at shooter height.
                    while (true) {
                        nearCoord += dir
                        val nearFloor = room.get(nearCoord)
                        if (nearFloor != null && !nearFloor.isWalkable()) fail = true
                        // With attackNear, the first cell must be a walkable floor whose top is
                        // within one step of the shooter's.
                        if ((attackNear && dist == 0) && (nearFloor == null || !nearFloor.isWalkable() || abs(nearFloor.topHeight.hStep - floor.topHeight.hStep) > 1)) fail = true
                        if (fail || (nearFloor?.modelHeight?.hStep ?: neededDownHeight) > neededDownHeight) break
                        tempList.add(nearFloor)
                        // Becomes true once the list holds at least 4 entries (the shooter plus
                        // three cells) and the current cell exists. The walk stops past 6 entries
                        // or 12 steps.
                        if (nearFloor != null && tempList.size >= neededEmpty) liftShooter = true
                        dist++
                        if (tempList.size > 6 || dist >= 12) break
                    }

                    if (tempList.getOrNull(0) == null || !liftShooter || isRoomPartitioned(tempList.getOrNull(0)!!.xx, tempList.getOrNull(0)!!.yy, room)) {
                        liftShooter = false
                    }

                    if (liftShooter) {
                        // A null unit ends the whole method with null instead of trying the
                        // remaining candidates.
                        val shooterModelPreset: UnitModel = UnitGenerator.createUnit(trapName) ?: return null
                        shooterModelPreset.modelDir = dir
                        if (tempList.size > 0) for (nF in tempList) {
                            // Content is cleared on every line cell unless it is a UnitModel with
                            // parts. The line and the shooter's neighbours then leave emptyFloors.
                            if ((nF?.content as? UnitModel)?.parts == null) nF?.content = null
                            emptyFloors.remove(nF)
                        }
                        for (nF in room.getFloorsNear(tempList.getOrNull(0)!!, 1, true)) {
                            emptyFloors.remove(nF)
                        }
                        // The shooter floor is emptied of content and device before the shooter is
                        // set on it.
                        tempList.getOrNull(0)!!.content = null
                        val deviceOnFloor = tempList.getOrNull(0)!!.deviceOnFloor
                        tempList.getOrNull(0)!!.deviceOnFloor = null
                        if (deviceOnFloor is TeleportTrapModel) {
                            val deviceOnFloor2 = deviceOnFloor as TeleportTrapModel
                            val deviceOnFloor3 = deviceOnFloor2.targetFloor
                            // If the removed device was a teleport whose target also holds a
                            // teleport, that partner is removed and the link is cleared.
                            if (deviceOnFloor3 != null && deviceOnFloor3.deviceOnFloor is TeleportTrapModel) {
                                deviceOnFloor3.deviceOnFloor = null
                                deviceOnFloor2.targetFloor = null
                            }

                        }

                        room.setUnit(shooterModelPreset, tempList.getOrNull(0)!!)
                        // The shooter's floor comes first, followed by the cells of its line of
                        // fire, some of which may be null.
                        return tempList
                    }
                }
            }
        }
        return null
    }

}
