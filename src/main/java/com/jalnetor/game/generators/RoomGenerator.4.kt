/*
 * Builds one randomly sized rectangular room for a dungeon floor and fills it with floors, an
 * optional pit with bridges, hills, doors, water, grass, obstacles and traps. createRoomArtificial
 * repeats a whole generation attempt (size, pit layout, tiles, hills) until the room is not
 * partitioned, has no valley and at least one createHill call succeeded. Only then does it add
 * doors and walls, water, grass and puddles, reserved start areas, obstacles, traps, snow and
 * climate, in that order. The shared bottomHeightStep sets the base height of every tile it
 * places.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.basics.doWhileRnd
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.FloorModel.EFloorType
import com.jalnetor.game.model.FloorModel.EReservedType
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.PitModel
import com.jalnetor.game.model.Room
import kotlin.math.sqrt

class RoomGenerator {
    companion object {
        /**
         * Base height step given to every floor, bridge and the room minimum below; it lives in
         * the companion, so all instances share it and a change affects every later room.
         */
        private var bottomHeightStep = 3
    }

    /**
     * Returns a finished room of roughly roomSize tiles. When dungeon is null the biome is null
     * and no climate is set; when roomGenerationInfo is null the room sits at (-1, -1) and gets no
     * pit, doors, walls or water.
     */
    fun createRoomArtificial(
        dungeon: Dungeon?,
        dungeonInfo: Dungeon.DungeonInfo,
        dungeonTheme: DungeonFloorGenerator.Theme,
        roomGenerationInfo: DungeonFloorGenerator.RoomInfo?,
        roomSize: Int
    ): Room {
        var room: Room? = null

        var normalAreaSize: Int
        var sizeX: Int
        var sizeY: Int

        var areaSize: Float
        var isFloorCreated = false
        // Each pass builds a fresh Room from scratch, so nothing from a rejected attempt carries
        // over, and isFloorCreated is reset so only this pass's createHill results count.
        do {
            isFloorCreated = false
            areaSize = (roomSize * Randomizer.static.nextFloatFromTo(0.9f, 1.1f))
            val sizeRatio = Randomizer.static.nextFloatFromTo(0.8f, 1.125f)
            // Area is roomSize within ±10%, and sizeRatio sets the X:Y aspect. For roomSize 100,
            // factor 1.0 and sizeRatio 1.125: side = sqrt(88.9) ≈ 9.43, so sizeX = 10 and sizeY =
            // 9, giving an area of 90.
            val side = sqrt(areaSize / sizeRatio)
            sizeX = (sizeRatio * side).toInt()
            sizeY = side.toInt()
            normalAreaSize = sizeX * sizeY

            // Truncation can leave the area short, so up to three times, while it is still below
            // areaSize, one side grows by one. In the example, growing sizeY gives 100 and stops;
            // growing sizeX gives 99, which is still short, so the next step grows again.
            for (i in 0..3 - 1) {
                if (normalAreaSize < areaSize) {
                    doAmong({
                        sizeY++
                    }, {
                        sizeX++
                    })
                    normalAreaSize = sizeX * sizeY
                }
            }

            val hasBridges = dungeonTheme.allowBridge
            var bridgeLength = 0
            // bridgeLength is also the pit depth in rows or columns. It stays 0 when the theme
            // forbids bridges or isInRatio(0.3f) is true, which makes the pit range empty because
            // pitEnd = pitStart - 1.
            if (hasBridges && !Randomizer.static.isInRatio(0.3f)) {
                bridgeLength = Randomizer.static.nextIntFromTo(3, 4)
            }
            var bridgeVertical = false
            var bridgeHorizontal = false
            // Rows (vertical) or columns (horizontal) taken by the pit
            var pitStart = -1
            var pitEnd = -1
            // Ranges along the pit where the bridges cross it
            var firstBridgeStart = -1
            var firstBridgeEnd = -1
            var secondBridgeStart = -1
            var secondBridgeEnd = -1
            var hasSecondBridge = false
            var bridgeWidth = Randomizer.static.nextIntFromTo(3, 4)

            // Only rooms with layout info and no water can be split by a pit, and only when
            // isInRatio(0.75f) holds. Otherwise both bridge flags stay false and the room is one
            // open area.
            if (roomGenerationInfo != null && !roomGenerationInfo.hasWater && Randomizer.static.isInRatio(0.75f)) {
                doWhileRnd(
                    {
                        bridgeVertical = true
                        // The pit is centred along Y, and each bridge is centred in one X half.
                        // For sizeY 10, bridgeLength 3, sizeX 10 and bridgeWidth 3, the pit covers
                        // rows 3..5, the first bridge x 1..3 and the second x 6..8.
                        pitStart = (sizeY - bridgeLength) / 2
                        pitEnd = pitStart + bridgeLength - 1
                        firstBridgeStart = (sizeX / 2 - bridgeWidth) / 2
                        firstBridgeEnd = firstBridgeStart + bridgeWidth - 1
                        // Integer division truncates toward zero, so a half slightly narrower than
                        // the bridge still gives firstBridgeStart 0. The second bridge is dropped
                        // only when sizeX / 2 is at least two less than bridgeWidth. Its range
                        // then stays -1..-1 and matches no tile.
                        hasSecondBridge = firstBridgeStart >= 0
                        if (hasSecondBridge) {
                            secondBridgeStart = sizeX / 2 + firstBridgeStart
                            secondBridgeEnd = secondBridgeStart + bridgeWidth - 1
                        }
                    },
                    {
                        bridgeHorizontal = true
                        // Same layout rotated: the pit columns are centred along X, and the
                        // bridges are centred in each Y half.
                        pitStart = (sizeX - bridgeLength) / 2
                        pitEnd = pitStart + bridgeLength - 1
                        firstBridgeStart = (sizeY / 2 - bridgeWidth) / 2
                        firstBridgeEnd = firstBridgeStart + bridgeWidth - 1
                        hasSecondBridge = firstBridgeStart >= 0
                        if (hasSecondBridge) {
                            secondBridgeStart = sizeY / 2 + firstBridgeStart
                            secondBridgeEnd = secondBridgeStart + bridgeWidth - 1
                        }
                    }
                )
            }
            // These lengths make the two hill regions reach the room edges. The lower region spans
            // 0..pitStart - 1 and the upper one pitEnd + 1..size - 1. With pit rows 3..5 in sizeY
            // 10, the lower region covers 0..2 and the upper one 6..9.
            var lowerSideLength = pitStart
            var upperSideLength = (if (bridgeVertical) sizeY else if (bridgeHorizontal) sizeX else 0) - pitEnd

            room = Room()
            room!!.biome = dungeon?.type
            room!!.SIZE_X = sizeX
            room!!.SIZE_Y = sizeY
            room!!.theme = dungeonTheme
            // With bottomHeightStep 3 this gives 4, or 5 for rooms with water.
            room!!.minHeight = bottomHeightStep + 1 + if (roomGenerationInfo != null && roomGenerationInfo.hasWater) 1 else 0
            room!!.realSize = normalAreaSize
            room!!.coord = if (roomGenerationInfo != null) Coord(roomGenerationInfo.coord) else Coord(
                -1,
                -1
            )

            if (roomGenerationInfo != null) room!!.type = roomGenerationInfo.roomType

            for (x in 0 until sizeX) {
                for (y in 0 until sizeY) {
                    // Pit and bridge tiles are placed only when the theme allows bridges.
                    // Otherwise every tile is normal floor even if a pit range was chosen, and the
                    // hill split below still uses that range.
                    if (hasBridges) {
                        if (bridgeVertical && pitStart <= y && y <= pitEnd) {
                            // Inside the pit rows, tiles within either bridge range become bridge
                            // floor at the base height; every other pit tile becomes a PitModel.
                            if (firstBridgeStart <= x && x <= firstBridgeEnd || secondBridgeStart <= x && x <= secondBridgeEnd) {
                                room!!.set(x, y, FloorModel(
                                    x,
                                    y,
                                    0f,
                                    bottomHeightStep,
                                    if (y == pitStart || y == pitEnd) EFloorType.BridgeEnd else EFloorType.Bridge,
                                    room!!,
                                    null,
                                    bottomHeightStep
                                ).also {
                                    it.pitType = dungeonTheme.pitType
                                    it.noWater = true

                                    // Only the first and last pit rows are BridgeEnd tiles, facing
                                    // SOUTH at pitStart and NORTH at pitEnd; middle rows keep
                                    // their default direction.
                                    when (y) {
                                        pitStart -> {
                                            it.modelDir = ModelDir.SOUTH
                                        }
                                        pitEnd -> {
                                            it.modelDir = ModelDir.NORTH
                                        }
                                    }
                                })
                            } else {
                                room!!.set(x, y, PitModel(x, y, room!!, dungeonTheme.pitType))
                            }
                        } else if (bridgeHorizontal && pitStart <= x && x <= pitEnd) {
                            if (firstBridgeStart <= y && y <= firstBridgeEnd || secondBridgeStart <= y && y <= secondBridgeEnd) {
                                room!!.set(x, y, FloorModel(
                                    x,
                                    y,
                                    0f,
                                    bottomHeightStep,
                                    if (x == pitStart || x == pitEnd) EFloorType.BridgeEnd else EFloorType.Bridge,
                                    room!!,
                                    null,
                                    bottomHeightStep
                                ).also {
                                    it.pitType = dungeonTheme.pitType
                                    it.noWater = true

                                    // Horizontal bridge ends face WEST at pitStart and EAST at
                                    // pitEnd.
                                    when (x) {
                                        pitStart -> {
                                            it.modelDir = ModelDir.WEST
                                        }
                                        pitEnd -> {
                                            it.modelDir = ModelDir.EAST
                                        }
                                    }
                                })
                            } else {
                                room!!.set(x, y, PitModel(x, y, room!!, dungeonTheme.pitType))
                            }
                        } else {
                            room!!.set(x, y, FloorModel(
                                x,
                                y,
                                0f,
                                bottomHeightStep,
                                EFloorType.NormalFloor,
                                room!!,
                                null,
                                bottomHeightStep
                            ))
                        }
                    } else {
                        room!!.set(x, y, FloorModel(
                            x,
                            y,
                            0f,
                            bottomHeightStep,
                            EFloorType.NormalFloor,
                            room!!,
                            null,
                            bottomHeightStep
                        ))
                    }

                }
            }

            // Keep the floors at both ends of every bridge free
            if (hasBridges && bridgeLength > 0) {
                if (bridgeVertical) {
                    for (x in firstBridgeStart..firstBridgeEnd) {
                        // The tiles just outside the pit, at pitStart - 1 and pitEnd + 1, are
                        // marked ERoute for every bridge column. The ?. skips any lookup that
                        // returns null.
                        room!![x, pitStart - 1]?.reservedType = EReservedType.ERoute
                        room!![x, pitEnd + 1]?.reservedType = EReservedType.ERoute
                    }
                    for (x in secondBridgeStart..secondBridgeEnd) {
                        room!![x, pitStart - 1]?.reservedType = EReservedType.ERoute
                        room!![x, pitEnd + 1]?.reservedType = EReservedType.ERoute
                    }
                }
                if (bridgeHorizontal) {
                    for (y in firstBridgeStart..firstBridgeEnd) {
                        room!![pitStart - 1, y]?.reservedType = EReservedType.ERoute
                        room!![pitEnd + 1, y]?.reservedType = EReservedType.ERoute
                    }
                    for (y in secondBridgeStart..secondBridgeEnd) {
                        room!![pitStart - 1, y]?.reservedType = EReservedType.ERoute
                        room!![pitEnd + 1, y]?.reservedType = EReservedType.ERoute
                    }
                }
            }

            // growDV is never changed here, so every createHill call receives true.
            var growDV = true
            if (bridgeVertical) {
                // Hills are tried on the floor on either side of the pit. isFloorCreated becomes
                // true if any createHill call returns true, and the pass is rejected if none does.
                doWhileRnd({
                    if (createHill(room!!, 0, pitStart - lowerSideLength, sizeX - 1, pitStart - 1, bridgeLength, sizeX, sizeY, growDV)) {
                        isFloorCreated = true
                    }
                },
                {
                    if (createHill(room!!, 0, pitEnd + 1, sizeX - 1, pitEnd + upperSideLength - 1, bridgeLength, sizeX, sizeY, growDV)) {
                        isFloorCreated = true
                    }
                })
            } else {
                if (bridgeHorizontal)
                    doWhileRnd({
                        if (createHill(room!!, pitStart - lowerSideLength, 0, pitStart - 1, sizeY - 1, bridgeLength, sizeX, sizeY, growDV)) {
                            isFloorCreated = true
                        }
                    },
                    {
                        if (createHill(room!!, pitEnd + 1, 0, pitEnd + upperSideLength - 1, sizeY - 1, bridgeLength, sizeX, sizeY, growDV)) {
                            isFloorCreated = true
                        }
                    })
                else {
                    // Without a pit, the hill area covers the whole room and 4 is passed where
                    // split rooms pass bridgeLength.
                    if (createHill(room!!, 0, 0, sizeX - 1, sizeY - 1, 4, sizeX, sizeY, growDV)) isFloorCreated =
                        true
                }
            }

            val floorsAtTop = room!!.floors.count {
                it.value.modelHeight.hStep == 1
            }
            room!!.floors.maxByOrNull {
                it.value.modelHeight.hStep
            }?.value?.modelHeight?.hStep

            // Outdoor rooms get raiseFloorsForFond before the loop condition is checked, so the
            // partition and valley checks see the raised floors.
            if (dungeonTheme.outDoor) {
                raiseFloorsForFond(room!!, true)
            }

        } while (room == null || isRoomPartitioned(room) || hasValley(room) || !isFloorCreated)

        // From here on, work is done only on the accepted room; rooms without layout info skip
        // doors, walls and water.
        if (roomGenerationInfo != null) {
            setDoorsAndWalls(room!!, roomGenerationInfo.doorTypes, hasStartPosition = roomGenerationInfo.hasStartPosition)
        }

        if (roomGenerationInfo != null && roomGenerationInfo.hasWater) {
            setWater(room!!)
        }

        addGrassTilesAndPuddles(room!!, room!!.theme.grassAmount)

        // Дефолтные стартовые позиции на основе выхода
        for (i in 0 until 4) {
            val startPositionFloor = room!!.startPositions.getOrNull(i)
            // Because doorFloor falls back to startPositionFloor, the check below passes whenever
            // start position i exists.
            val doorFloor          = room!!.doorFloors.getOrNull(i) ?: startPositionFloor

            if (startPositionFloor != null && doorFloor != null) {
                // getStartPositions is given the opposite of ModelDir.get(i) and 8, and each tile
                // it returns is reserved as EStartPosition.
                for (imod in room!!.getStartPositions(startPositionFloor, ModelDir.get(i).opposite(), 8)) {
                    imod.reservedType = EReservedType.EStartPosition
                }
            }
        }

        // All reservations, ERoute beside bridges and EStartPosition, are set before obstacles and
        // traps are added, so those calls run on a room that already carries them.
        addObstacles(room!!, dungeonInfo)
        addTraps(room!!, dungeonInfo)

        // Snow is applied after obstacles and traps. Climate comes last and is set only when a
        // dungeon was given.
        if (room!!.theme.snowCovered) {
            setSnow(room!!)
        }
        if (dungeon != null) {
            room!!.setDefaultTemperatureClimate(dungeon, roomGenerationInfo)
        }

        return room!!
    }
}
