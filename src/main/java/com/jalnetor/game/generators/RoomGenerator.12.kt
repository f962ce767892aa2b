/*
 * Fills a dungeon room with traps, devices and corpses. addTraps sorts the dungeon's trap names
 * using the asset obstacle and device maps, then draws a subset whose size depends on the
 * TrapVariety difficulty. A local helper then places random picks until a power budget is met or
 * 20 tries have passed; the budget comes from room size and the TrapN difficulty. All placement
 * helpers take candidate floors from one shared collection. Elemental traps draw a damage type
 * whose weights depend on the dungeon name and the floor terrain. Mana and rage devices go on
 * floors near the room centre.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getRandomOrNull
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import kotlin.math.abs

object RoomGenerator {

    /**
     * Returns a new trap unit without placing it. In "ruin", "forest" and "river_side", nextInt(6)
     * makes Fire two of six outcomes (4 and 5) and each other type one. Elsewhere nextInt(8) makes
     * Dark three of eight (5 to 7), Blight two, and Ice, Lightning and Fire one each.
     */
    fun createElementalTrap(info: Dungeon.DungeonInfo): UnitModel? {

        var type: EDmgType
        if (equalsAmong(info.name, "ruin", "forest", "river_side")) {
            type = when(Randomizer.static.nextInt(6)) {
                0 -> EDmgType.Blight
                1 -> EDmgType.Ice
                2 -> EDmgType.Lightning
                3 -> EDmgType.Dark
                else -> EDmgType.Fire
            }
        } else {
            type = when(Randomizer.static.nextInt(8)) {
                0,1 -> EDmgType.Blight
                2 -> EDmgType.Ice
                3 -> EDmgType.Lightning
                4 -> EDmgType.Fire
                else -> EDmgType.Dark
            }
        }
        return UnitGenerator.createElementalTrap(type)
    }

    /**
     * Uses the same weights as createElementalTrap, except that in the three named dungeons the
     * floor also counts. Grass makes Fire six of ten outcomes. Failing that, water makes Ice and
     * Dark one of seven each and Lightning the other five. Any other floor uses the six-outcome
     * table. Always returns true.
     */
    fun setElementalTrap(room: Room, floor: FloorModel, info: Dungeon.DungeonInfo): Boolean {
        val terrain = floor.terrain
        val waterTrrain = floor.waterTerrain
        var type: EDmgType
        if (equalsAmong(info.name, "ruin", "forest", "river_side")) {
            if (terrain is GrassTerrain) {
                type = when(Randomizer.static.nextInt(10)) {
                    0->EDmgType.Blight
                    1->EDmgType.Ice
                    2->EDmgType.Lightning
                    3->EDmgType.Dark
                    else -> EDmgType.Fire
                }
            } else if (waterTrrain is WaterTerrain) {
                type = when(Randomizer.static.nextInt(7)) {
                    1->EDmgType.Ice
                    3->EDmgType.Dark
                    else -> EDmgType.Lightning
                }
            } else {
                type = when(Randomizer.static.nextInt(6)) {
                    0->EDmgType.Blight
                    1->EDmgType.Ice
                    2->EDmgType.Lightning
                    3->EDmgType.Dark
                    else -> EDmgType.Fire
                }
            }
        } else {
            type = when(Randomizer.static.nextInt(8)) {
                0,1 -> EDmgType.Blight
                2 -> EDmgType.Ice
                3 -> EDmgType.Lightning
                4 -> EDmgType.Fire
                else -> EDmgType.Dark
            }
        }
        // Any content already on the floor is dropped, so the trap unit replaces it.
        if (floor.content != null) floor.content = null
        room.setUnit(UnitGenerator.createElementalTrap(type), floor)
        return true
    }

    /**
     * When storeTraps is set, room.traps is created if absent and receives at most one entry: the
     * first explosive unit placed. Candidate floors come from room.floorsToSetTrap, and every
     * placement helper draws from that same collection.
     */
    fun addTraps(room: Room, info: Dungeon.DungeonInfo, storeTraps: Boolean) {
        if (room.traps == null && storeTraps) {
            room.traps = linkedMapOf()
        }

        val freeFloors = room.floorsToSetTrap

        val trapVariety = Difficulty.amount(EDifficultyElt.TrapVariety)
        val floorTraps  = mutableListOf<String>()
        val shooterTraps  = mutableListOf<String>()
        // Holds device names whose hazard level is Harmful or higher. It is narrowed to at most
        // one name below, except at high variety.
        var harmfulDevices: MutableList<String>? = mutableListOf()
        val currentTraps: MutableList<String>?
        info.traps?.forEach {
            val trap = getOrNull(Global.assets.obsMap, it)
            val device = getOrNull(Global.assets.deviceMap, it)
            if (trap != null) {
                if (equalsAmong(trap.trapType, ObstacleModel.ETrapType.Shooter, ObstacleModel.ETrapType.Pull, ObstacleModel.ETrapType.Push)) {
                    shooterTraps.add(it)
                } else if (trap.trapType == ObstacleModel.ETrapType.Explosive) {
                    floorTraps.add(it)
                }
            } else if (device != null && device.hazardLevel >= DeviceModel.EHazardLevel.Harmful) {
                harmfulDevices?.add(it)
            }
        }
        // Variety 1 draws one name, variety 2 draws two, and any other value draws four. At
        // variety 1, if the drawn name is itself a harmful device, harmfulDevices becomes just
        // that name; otherwise it becomes one random harmful device. At variety 2 it is one random
        // harmful device. At other values it keeps the full list.
        when (trapVariety) {
            1 -> { currentTraps = info.traps?.let { getRandom(it, 1) }?.toMutableList()
                    harmfulDevices = if ((currentTraps?.getOrNull(0) ?: "") in harmfulDevices) currentTraps?.toMutableList() else getRandom(harmfulDevices, 1)?.toMutableList() }
            2 -> { currentTraps = info.traps?.let { getRandom(it, 2) }?.toMutableList()
                    harmfulDevices = getRandom(harmfulDevices, 1)?.toMutableList() }
            else -> currentTraps = info.traps?.let { getRandom(it, 4) }?.toMutableList()
        }

        if (!currentTraps.isNullOrEmpty()) {
            // TrapN is a percentage. A value of zero or less returns from addTraps entirely, which
            // also skips the corpse step.
            val trapN = Difficulty.amount(EDifficultyElt.TrapN) * 0.01F
            if (trapN <= 0F) return
            // Worked example: with realSize 160 and TrapN 100, trapN is 1.0, so the budget is
            // drawn from 160*5/80 = 10 up to 160*8/80 = 16. Each placed trap adds one to three
            // points.
            val maxTrapPower = Randomizer.static.nextIntFromTo((room.realSize * 5 * trapN / 80).toInt(), (room.realSize * 8 * trapN / 80).toInt())

            // These counters are captured and updated by the local addTrap function below.
            var currentTrapPower = 0F
            val placedTraps = mutableListOf<String>()
            var placedDevices = 0
            // Dispatches on the obstacle's trap type, or on the device type when the name is not
            // an obstacle. A successful placement adds power, records the name, and removes it
            // from currentTraps once it reaches its limitNForRoom. The loop then stops choosing
            // it. A failed placement changes nothing.
            fun addTrap(trapName: String, trap: UnitModel.ObsTemplate?, device: DeviceModel.DeviceTemplate?) {
                if (trap != null) {
                    when (trap.trapType) {
                        ObstacleModel.ETrapType.Explosive -> {
                            val floor = putExplosiveIfPossbile(room, trapName, freeFloors)
                            if (floor != null) {
                                currentTrapPower += 2
                                placedTraps.add(trapName)

                                val content = floor.content
                                // The emptiness check keeps only the first explosive unit. Later
                                // explosives are placed but not stored.
                                if (storeTraps && room.traps != null && room.traps!!.isEmpty() && content is UnitModel) {
                                    room.traps?.put(content, floor)
                                }
                                // Worked example: with limitNForRoom 2, the second successful
                                // placement removes the name.
                                if (placedTraps.count { it == trapName } >= trap.limitNForRoom) currentTraps.remove(trapName)
                            }
                        }
                        ObstacleModel.ETrapType.Pushable -> {
                            val floors = putPushedTrapIfPossible(room, trapName, freeFloors)
                            if (floors?.isNotEmpty() == true) {
                                currentTrapPower += 3
                                placedTraps.add(trapName)
                                if (placedTraps.count { it == trapName } >= trap.limitNForRoom) currentTraps.remove(trapName)
                            }
                        }
                        ObstacleModel.ETrapType.Shooter, ObstacleModel.ETrapType.Pull, ObstacleModel.ETrapType.Push -> {
                            val floors = putShooterTrapIfPossible(room, trapName, trap.trapType == ObstacleModel.ETrapType.Push, freeFloors)
                            if (floors != null && floors.isNotEmpty()) {
                                (freeFloors as MutableCollection<FloorModel>).remove(floors[0])
                                if (trap.trapType != ObstacleModel.ETrapType.Pushable) {
                                    // The flag passed is false only for Push traps.
                                    floors.setTrapButtonNear(room, trap.trapType != ObstacleModel.ETrapType.Push)
                                }
                                currentTrapPower += 3
                                placedTraps.add(trapName)

                                if (placedTraps.count { it == trapName } >= trap.limitNForRoom) currentTraps.remove(trapName)
                                // Follow-up traps are added only above variety 1. A Pull gets a
                                // harmful device nearby. A Push gets an explosive next to it, for
                                // one extra point. Then, with a one-in-two chance, any of the
                                // three types gets an explosive on its last floor, for another
                                // point.
                                if (trapVariety > 1) {
                                    if (trap.trapType == ObstacleModel.ETrapType.Pull) {
                                        // pull- floor trap near
                                        floors.setFloorTrapNear(room, harmfulDevices?.let { getRandomOrNull(it) })
                                    } else if (trap.trapType == ObstacleModel.ETrapType.Push) {
                                        // push- ground trap next
                                        if (floorTraps.size > 0 && floors.setTrapNext(room, info, getRandomOrNull(floorTraps)) != null) { currentTrapPower += 1 }
                                    }
                                    if (Randomizer.static.isInRatio(0.5f)) {
                                        // ground trap the last
                                        if (floorTraps.size > 0 && floors.setTrapLast(room, info, getRandomOrNull(floorTraps)) != null) { currentTrapPower += 1 }
                                    }
                                }
                            }
                        }
                        else -> {
                            val floor = putTrapIfPossbile(room, trapName, freeFloors)
                            if (floor != null) {
                                currentTrapPower += 2
                                placedTraps.add(trapName)
                                if (placedTraps.count { it == trapName } >= trap.limitNForRoom) currentTraps.remove(trapName)
                            }
                        }
                    }
                } else if (device != null) {
                    if (device.deviceType == DeviceModel.EDeviceType.Teleport) {
                        // placedDevices grows only when a teleport is placed. The value passed is
                        // therefore 1 for the first teleport placed in this call, 2 for the
                        // second, and so on.
                        val pair = addTeleportTrapIfPossible(room, trapName, freeFloors, placedDevices + 1)
                        if (pair != null) {
                            // runIf(0.5f) gates an extra explosive near the teleport pair. A
                            // non-null result from addTrapNear adds one point on top of the pair's
                            // two.
                            pair.runIf(0.5f)?.addTrapNear(room, getRandomOrNull(floorTraps), freeFloors)?.let { currentTrapPower += 1 }
                            currentTrapPower += 2
                            placedTraps.add(trapName)
                            if (placedTraps.count { it == trapName } >= device.limitNForRoom) currentTraps.remove(trapName)
                            placedDevices++
                        }
                    } else {
                        // Devices other than teleports are placed as floor traps and are worth one
                        // point.
                        val floor = putFloorTrapIfPossbile(room, trapName, freeFloors)
                        if (floor != null) {
                            currentTrapPower += 1
                            placedTraps.add(trapName)
                            if (placedTraps.count { it == trapName } >= device.limitNForRoom) currentTraps.remove(trapName)
                        }
                    }
                }

            }
            // Makes at most 20 picks, each uniform over the names still left. A name whose
            // placement keeps failing still uses up tries.
            for (i in 0 until 20) {
                if (currentTraps.isEmpty()) break
                val trapName = getRandom(currentTraps)
                addTrap(trapName, getOrNull(Global.assets.obsMap, trapName), getOrNull(Global.assets.deviceMap, trapName))

                if (currentTrapPower >= maxTrapPower) break
            }
        }
        // Water floors are excluded, so corpses land only on dry, empty tiles.
        val floors = room.getEmptyFloors().filter { it.waterTerrain !is WaterTerrain }.toMutableList()
        // "catacomb" gets up to six corpses and "cavern" up to three. Every popped floor leaves
        // the list whether or not it is used, so fewer corpses are set when floors run out or are
        // reserved.
        val nZombie = when (info.name) {
            "catacomb" -> 6
            "cavern" -> 3
            else -> 0
        }
        var zombiesSet = 0
        while (zombiesSet < nZombie && floors.isNotEmpty()) {
            val floor = floors.popRandom()
            if (floor != null && floor.isEmptyAndNotReserved()) {
                val zombie = UnitModel.UnitTemplate.createUnit("Zombie", 1)
                // A level 1 "Zombie" unit is created only to produce its corpse, which is set as
                // an item rather than a unit.
                room.setItem(zombie?.createCorpse()!!, floor)
                zombiesSet++
            }
        }
    }

    /**
     * Does nothing for a null room. Empty floors are sorted by Manhattan distance from the centre,
     * and only the nearest two fifths, by integer division, are candidates. For example, 50 floors
     * give the 20 closest, while fewer than three floors give none. Each device takes a random
     * candidate without reuse, so fewer than n are placed when the candidates run out.
     */
    fun setManaDevices(room: Room?, n: Int, matchView: Boolean = true) {
        if (room != null) {
            // floors closest to the room's centre come first
            val freeFloors = room.getEmptyFloors(false).sortedBy { abs(it.xx - room.SIZE_X / 2) + abs(it.yy - room.SIZE_Y / 2) }
            val appropriateFloors = freeFloors.subList(0, freeFloors.size * 2 / 5).toMutableList()
            (0 until n).forEach {
                if (appropriateFloors.size > 0) {
                    val floor = appropriateFloors.popRandom()
                    if (floor != null) {
                        val device = UnitGenerator.createDevice("mana_device", 1)
                        room.setDevice(device, floor)
                        if (matchView) device?.matchView()
                    }
                }
            }
        }
    }


    /**
     * Works exactly like setManaDevices, but places "rage_device" units.
     */
    fun setRageDevices(room: Room?, n: Int, matchView: Boolean = true) {
        if (room != null) {
            // floors closest to the room's centre come first
            val freeFloors = room.getEmptyFloors(false).sortedBy { abs(it.xx - room.SIZE_X / 2) + abs(it.yy - room.SIZE_Y / 2) }
            val appropriateFloors = freeFloors.subList(0, freeFloors.size * 2 / 5).toMutableList()
            (0 until n).forEach {
                if (appropriateFloors.size > 0) {
                    val floor = appropriateFloors.popRandom()
                    if (floor != null) {
                        val device = UnitGenerator.createDevice("rage_device", 1)
                        room.setDevice(device, floor)
                        if (matchView) device?.matchView()
                    }
                }
            }
        }
    }

    /**
     * Returns true when the floor is within one tile of an edge, for example xx = 1 or yy = SIZE_Y
     * - 1. It also returns true when any of the four directions from ModelDir.get(0..3) gives no
     * neighbouring floor.
     */
    fun isNearBoundary(floor: FloorModel, room: Room) : Boolean {
        if (floor.xx <= 1 || floor.yy <= 1 || floor.xx >= room.SIZE_X-1 || floor.yy >= room.SIZE_Y-1) return true
        for (i in 0 until 4) {
            val f = floor.nearFloor(ModelDir.get(i), room)
            if (f == null) return true
        }
        return false
    }

    /**
     * Makes only the coordinate test from isNearBoundary. A floor next to a missing neighbour
     * inside the room still counts as not near a wall.
     */
    fun isNearWall(floor: FloorModel, room: Room) : Boolean {
        if (floor.xx <= 1 || floor.yy <= 1 || floor.xx >= room.SIZE_X-1 || floor.yy >= room.SIZE_Y-1) return true
        return false
    }


}
