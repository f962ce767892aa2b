package com.jalnetor.game.model

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.add
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.quest.BattleCondition
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min

class Room() {

    private var setSoul = false
    private var battleCondition: BattleCondition? = null

    lateinit var startPositions: Array<FloorModel>

    /**
     * Kryo reads this field only from data written at version 260705 or later. Older data leaves
     * it null.
     */
    @VersionFieldSerializer.Since(260705)
    private var roomBonus: DungeonFloorGenerator.RoomInfo.ERoomBonus? = null

    private lateinit var type: DungeonFloorGenerator.RoomInfo.ERoomType

    private lateinit var parties: ArrayList<Party>

    private lateinit var rangedEnemyPositions: Array<ArrayList<FloorModel>>
    private lateinit var meleeEnemyPositions: Array<ArrayList<FloorModel>>

    private var SIZE_X = 0
    private var SIZE_Y = 0

    fun getStartPositions2(originFloor: FloorModel,
                           doorDir: ModelDir, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()

        var dir = doorDir.rotate90(1)
        var startFloor: FloorModel? = originFloor
        while (startFloor != null) {

            var floor: FloorModel? = startFloor
            while (floor != null) {
                // Tiles held by a current party member count as free start tiles.
                val unit = floor.content as? UnitModel
                if (floor != null && floor.isWalkable() &&
                        (unit == null || unit.isCurrentPartyMember())) {
                    list.add(floor)
                    if (list.size >= n) return list
                }
                floor = floor?.nearFloor(dir, this)
            }

            dir = dir.opposite()
            floor = startFloor.nearFloor(dir, this)
            while (floor != null) {
                val unit = floor.content as? UnitModel
                if (floor != null && floor.isWalkable() &&
                        (unit == null || unit.isCurrentPartyMember())) {
                    list.add(floor)
                    if (list.size >= n) return list
                }
                floor = floor?.nearFloor(dir, this)
            }

            startFloor = startFloor.nearFloor(doorDir, this)
        }
        return list
    }

    fun getStartPositions(originFloor: FloorModel,
                          doorDir: ModelDir, n: Int,
                          ignoreObj: Boolean = false): ArrayList<FloorModel> {

        var startFloor = originFloor

        // Enemy spawn positions are only appended when no enemy party is defending this room. They
        // come after the party's own tiles, so the result can be longer than n.
        val defenderParty = parties.firstOrNull { it.defender == true &&
                Global.mc.playerParty?.isEnemyParty(it) == true }

        val enemyPositions = if (defenderParty == null) {
            // doorDir.v is the index into both position arrays.
            add(rangedEnemyPositions[doorDir.v],
                    meleeEnemyPositions[doorDir.v])
        } else {
            null
        }


        val list = arrayListOf<FloorModel>()

        var dir = doorDir.rotate90(1)
        var floor: FloorModel? = startFloor
        var floorCount = 0
        var prevFloor: FloorModel? = null
        // Each side of the origin yields at most 5 tiles. A side stops at the first unwalkable
        // tile or at a height step of more than 2 from the last tile added.
        while (floor != null && floorCount <= 4 && floor.isWalkable() &&
                (prevFloor == null || prevFloor.hStepDiff(floor) <= 2)) {
            if (isProperTileToAdd(ignoreObj, floor)) {
                list.add(floor)
                floorCount++
                prevFloor = floor
            }
            floor = floor.nearFloor(dir, this)
        }

        dir = dir.opposite()
        floor = startFloor.nearFloor(dir, this)

        floorCount = 0
        while (floor != null && floorCount <= 4 && floor.isWalkable() &&
                (prevFloor == null || prevFloor.hStepDiff(floor) <= 2)) {
            if (isProperTileToAdd(ignoreObj, floor)) {
                list.add(floor)
                floorCount++
                prevFloor = floor
            }
            floor = floor.nearFloor(dir, this)
        }


        // Keep only the 4 tiles closest to the origin, so both sides together still form a single
        // row.
        if (list.size > 4) {
            list.sortBy { it.dist1(originFloor) }
            val diff = list.size - 4
            for (i in 0 until diff) {
                list.removeLastOrNull()
            }
        }

        // Snapshot of the row size, so the deeper search below extends only from row tiles and not
        // from tiles it adds itself.
        val listSize = list.size

        if (list.size >= n) {
            if (enemyPositions != null) {
                list.addAll(enemyPositions)
            }
            return list
        }

        // step further into the room from each found tile, one row at a time
        for (startFloorSearch in 0..4) {
            for (j in 0 until listSize) {
                floor = list[j].nearFloor(doorDir, this)
                for (i in 0 until startFloorSearch) {
                    floor = floor?.nearFloor(doorDir, this)
                }
                val unit = floor?.content as? UnitModel
                if (floor != null && floor!!.isWalkable() && isProperTileToAdd(ignoreObj, floor)) {
                    list.add(floor!!)
                    if (list.size >= n) {
                        if (enemyPositions != null) {
                            list.addAll(enemyPositions)
                        }
                        return list
                    }
                }
            }
        }



        if (enemyPositions != null) {
            list.addAll(enemyPositions)
        }

        return list
    }

    /**
     * Unlike getStartPositions, this clears the unit and device from every tile it picks. Doors
     * are never picked.
     */
    fun getStartPositionsWithRemove(originFloor: FloorModel,
                                    doorDir: ModelDir, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()
        var dir = doorDir.rotate90(1)
        var floor = originFloor
        var startFloorSearch = 0
        // The row holds at most 4 tiles across both sides of the origin.
        while (startFloorSearch < 4) {
            val unit = floor.content as? UnitModel
            if (floor.isWalkable() && !floor.isDoor()) {
                floor.content = null
                floor.deviceOnFloor = null
                list.add(floor)
                startFloorSearch++
                if (list.size >= n) return list
                val nextFloor = floor.nearFloor(dir, this)
                if (nextFloor != null) {
                    floor = nextFloor
                    continue
                }
            }

            // this side is exhausted, continue on the other side of the origin
            val oppositeDir = dir.opposite()
            var sideFloor = originFloor.nearFloor(oppositeDir, this)
            while (startFloorSearch < 4) {
                val unit = sideFloor?.content as? UnitModel
                if (sideFloor != null && sideFloor.isWalkable() && !sideFloor.isDoor()) {
                    sideFloor.content = null
                    sideFloor.deviceOnFloor = null
                    list.add(sideFloor)
                    startFloorSearch++
                    if (list.size >= n) return list
                    sideFloor = sideFloor.nearFloor(oppositeDir, this) ?: break
                } else break
            }
            break
        }


        val listSize = list.size

        if (list.size >= n) {
            return list
        }

        for (startFloorSearch in 0..4) {
            for (j in 0 until listSize) {
                var nextFloor = list[j].nearFloor(doorDir, this)
                for (i in 0 until startFloorSearch) {
                    nextFloor = nextFloor?.nearFloor(doorDir, this)
                }
                val unit = nextFloor?.content as? UnitModel
                if (nextFloor != null && nextFloor.isWalkable() && !nextFloor.isDoor()) {
                    nextFloor.content = null
                    nextFloor.deviceOnFloor = null
                    list.add(nextFloor)
                    if (list.size >= n) {
                        return list
                    }
                }
            }
        }

        return list
    }

    fun getBonusStartPositions(startPositions: List<FloorModel>, doorFloor: FloorModel,
                               doorDir: ModelDir, n: Int = 3): List<FloorModel> {
        // Candidates are empty floors that are not already start positions.
        val emptyFloors = getEmptyFloors(true)
        emptyFloors.removeAll(startPositions)

        // Only the third of the room away from the door is used. For SIZE_Y = 30 and NORTH, that
        // means yy > 20. Diagonal directions throw.
        val freeFloors = when(doorDir) {
            ModelDir.NORTH -> emptyFloors.filter { it.yy > SIZE_Y * 2 / 3f }
            ModelDir.SOUTH -> emptyFloors.filter { it.yy < SIZE_Y / 3f }
            ModelDir.EAST -> emptyFloors.filter { it.xx > SIZE_X * 2 / 3f }
            ModelDir.WEST -> emptyFloors.filter { it.xx < SIZE_X / 3f }
            else -> throw NotImplementedError()
        }.sortedByDescending { it.dist1(doorFloor) }


        return (if (freeFloors.size > n) freeFloors.subList(0, n) else freeFloors).toMutableList()
    }


    fun getNearDoorPosition(doorModel: FloorModel, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()

        // Starts one tile into the room from the door and sweeps row by row deeper along the
        // door's direction. Only empty walkable tiles are taken.
        var floor: FloorModel? = get(doorModel.coord + doorModel.modelDir)

        var dir = doorModel.modelDir
        var floor2: FloorModel?
        dir = dir.rotate90(1)

        while (floor != null) {
            floor2 = floor
            while (floor2 != null) {
                if (floor2 != null && floor2.isWalkable() && floor2.content == null) {
                    list.add(floor2)
                    if (list.size >= n) break
                }
                floor2 = floor2?.nearFloor(dir, this)
            }
            if (list.size >= n) break

            dir = dir.opposite()
            floor2 = floor.nearFloor(dir, this)
            while (floor2 != null) {
                if (floor2 != null && floor2.isWalkable() && floor2.content == null) {
                    list.add(floor2)
                    if (list.size >= n) break
                }
                floor2 = floor2?.nearFloor(dir, this)
            }
            if (list.size >= n) break
            floor = floor.nearFloor(doorModel.modelDir, this)
        }
        return list
    }

    fun setBonusResource(turnAfterBattle: Int) {

        // Turn 1 places the bonus once. roomBonus is then cleared so later calls do not place it
        // again. A pending setSoul flag takes priority over the room bonus.
        if (turnAfterBattle == 1) {
            if (setSoul) setSoul()
            else when (roomBonus) {
                DungeonFloorGenerator.RoomInfo.ERoomBonus.SOUL -> setSoul()
                DungeonFloorGenerator.RoomInfo.ERoomBonus.EXP_ORB -> setExpOrb()
                else -> {}
            }
            roomBonus = null
        }

        if (turnAfterBattle == 3) {
            // Doors open on turn 3, except in Skirmish or when the battle condition forbids
            // fleeing.
            if (Global.gameMode != Environment.EGameMode.Skirmish &&
                    (battleCondition == null || battleCondition!!.allowFlee)) openDoors()
            // 30% chance of one extra mana device.
            if (Randomizer.static.isInRatio(0.3f)) {
                RoomGenerator.setManaDevices(this, 1, true)
            }
        }
    }

    /**
     * Returns null, and leaves the setSoul flag set, when there is no start position, the room is
     * corrupted, or no spot is found.
     */
    fun setSoul(): FloorModel? {
        val startPosition = getStartPositionFloor() ?: return null

        if (type != DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {

            val soulStonePosition = getSoulStonePosition()
            if (soulStonePosition != null) {
                setSoul = false
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_soul"]),
                        null, soulStonePosition)
                return soulStonePosition
            }
        }
        return null
    }

    fun setExpOrb(): FloorModel? {
        val startPosition = getStartPositionFloor() ?: return null

        if (type != DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {

            val soulStonePosition = getSoulStonePosition()
            if (soulStonePosition != null) {
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_exp_orb"]),
                              null, soulStonePosition)
                return soulStonePosition
            }
        }
        return null
    }

    /**
     * Nothing is placed for an iteration when the mana stone template is missing or no empty floor
     * is found.
     */
    fun setManaStones(amount: Int) {
        repeat(amount) {
            val floor = getRndEmptyFloor()
            val item = Global.assets.getItemTemplate("mana_stone")?.createItem()
            if (item != null && floor != null) {
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_mana"]),
                        null, floor)
            }
        }
    }

    fun getSoulStonePosition(): FloorModel? {
        val enemies = Global.mc.playerParty?.members

        var floor2: FloorModel?
        val enemiesList = Global.mc.playerParty?.getEnemies(this)

        val floor = getStartPositionFloor()
        if (floor != null) {
            // Candidates are empty floors more than 7 tiles (dist1) from the start position. Each
            // is tried at most once.
            val list = getEmptyFloors(true).filter { it.dist1(getStartPositionFloor()!!) > 7 }.toMutableList()

            // pick random far floors until one is not next to an enemy
            var isEnemyInRange: Boolean
            do {
                isEnemyInRange = false
                floor2 =
                        if (list.isNotEmpty()) {
                            val rndFloor = list.getRandom()
                            list.remove(rndFloor)
                            rndFloor
                        } else {
                            null
                        }
                if (floor2 != null && enemiesList != null) {
                    for (enemy in enemiesList) {
                        // A candidate within 2 tiles of any enemy is rejected and another one is
                        // drawn.
                        if (enemy.dist1(floor2!!) <= 2) {
                            isEnemyInRange =  true
                        }
                    }
                }
            } while (isEnemyInRange)
        } else {
            floor2 = null
        }


        // Fallback when every far candidate was rejected: any empty floor more than 5 away, with
        // no enemy check.
        if (floor2 == null) {
            floor2 = getEmptyFloors(true).filter { it.dist1(getStartPositionFloor()!!) > 5 }.toMutableList().getRandom()
        }
        return floor2
    }

    /**
     * Steepest tilt, in radians, for a unit of height h = model.modelHeight.h falling toward dir;
     * 0 when the unit has no floor. Tiles 1 to (h - 0.5) away are checked, and tiles outside the
     * room are skipped.
     */
    fun computeFallingDegreeRad(model: UnitModel, dir: ModelDir): Float {
        val startH = model.modelHeight.h
        val startFloor = model.floor() ?: return 0f
        val stH = startFloor.modelHeight.h
        var angleRad = 0.0
        // The largest angle over all checked tiles wins.
        for (i in 1..(startH - 0.5f).toInt()) {
            val nextFloor = get(startFloor.coord + i * dir.toCoord()) ?: continue
            // A wall at distance i stops the fall where the top reaches it: for h = 3, i = 1 gives
            // acos(0.5 / 3) ≈ 1.40 and i = 2 gives acos(0.5) ≈ 1.05.
            if (nextFloor.isWall()) angleRad = max(angleRad, Math.acos((i.toDouble() - 0.5) / startH))
            else {
                // A raised floor stops the fall at its own slope, measured from the tile centre (i
                // - 0.5), but never past the angle a wall there would allow. A lower floor gives
                // 0.
                val floorAngle = atan((max(stH, nextFloor.modelHeight.h) - stH) / (i - 0.5))
                val wallAngle = Math.acos((i.toDouble() - 0.5) / startH)
                angleRad = max(angleRad, min(floorAngle, wallAngle))
            }
        }

        return angleRad.toFloat()
    }

    companion object {
        /**
         * Doors never qualify. An occupied tile qualifies only when ignoreObj is set or it holds a
         * current party member.
         */
        private fun isProperTileToAdd(ignoreObj: Boolean, floor: FloorModel?): Boolean {
            return floor != null && !floor.isDoor() && (floor.content == null ||
                    (ignoreObj || (floor.content as? UnitModel)?.isCurrentPartyMember() == true))
        }
    }


}
