/*
 * Builds a room for a dungeon floor and then decorates it with landmarks, grass, water puddles,
 * doors and start positions. createRoom sizes the room from the party size and a difficulty
 * percentage. It then either hands off to the artificial or natural generator, or builds a
 * symmetric template and passes it to the legacy generator. The decoration helpers work on a room
 * that already has floors: they read floor types and terrains and write terrain, height and
 * reservation state back onto those floors. Every random choice draws from Randomizer.static, so
 * changing the order of calls changes the rooms produced from the same seed.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getNearX
import com.jalnetor.game.basics.getNearY
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme.EAmount
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.FloorModel.EFloorTerrainType
import com.jalnetor.game.model.FloorModel.EFloorType
import com.jalnetor.game.model.FloorModel.EReservedType
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorDevice

object RoomGenerator {

    /**
     * Looks up the obstacle template by name and, when no direction is given, picks one from the
     * template's symmetry and neighbouring elements. It places the obstacle on floorToSet and
     * returns the direction it ended up with, or null when the name has no template.
     */
    fun setLandmark(landmarkName: String, floorToSet: FloorModel, room: Room, dungeonTheme: Theme, elt: RoomElt, roomTemplate: RoomTemplate, dir: ModelDir? = null, symX: Boolean = false, symY: Boolean = false): ModelDir? {
        val obsTemplate: UnitModel.ObsTemplate? = Global.assets.obsMap[landmarkName]
        val landmark = obsTemplate?.createObstacle()

        var dir = dir
        if (dir == null) { // set dir toward the center of room
            var dirToCenter = floorToSet.dirTo(room.centerCoord)
            val xSize = roomTemplate.eltSizeX
            val ySize = roomTemplate.eltSizeY
            if (symX) {
                // With X symmetry only, an element on the middle column of an odd-width template
                // is pointed along the Y axis. For example, with xSize 5 and coord.xx 2, it faces
                // SOUTH when yy is at least ySize/2 and NORTH otherwise. When both symmetries are
                // set, neither branch assigns a direction, so the fallback below applies.
                if (!symY && xSize%2 == 1 && elt.coord.xx == xSize/2) { // place elt toward south or north
                    dir = if (elt.coord.yy >= ySize/2) ModelDir.SOUTH else ModelDir.NORTH
                }
            } else {
                if (symY) {
                    // With Y symmetry only, the middle row of an odd-height template is pointed
                    // along the X axis instead: WEST when xx is at least xSize/2, EAST otherwise.
                    if (ySize%2 == 1 && elt.coord.yy == ySize/2) { // place elt toward east or west
                        dir = if (elt.coord.xx >= xSize/2) ModelDir.WEST else ModelDir.EAST
                    }
                } else { // no symmetry
                    // Tries the four directions in turn, starting toward the room centre and
                    // rotating 90 degrees each time. It keeps the first one whose neighbouring
                    // template element exists and is no higher than this element. If none
                    // qualifies, four rotations bring dirToCenter back to its starting value, so
                    // the fallback still faces the centre.
                    for (i in 0..3) {
                        val nearElt = roomTemplate[elt.coord + dirToCenter]
                        if (nearElt != null && nearElt.heightStep <= elt.heightStep) { // found direction where there is no higher layer
                            dir = dirToCenter
                            break
                        }
                        dirToCenter = dirToCenter.rotate90()
                    }
                }
            }

            if (dir == null) dir = dirToCenter
        }

        landmark?.modelDir = dir
        room.setUnit(landmark, floorToSet)
        // For artificial landmarks, the 3x3 block around the landmark, including its own floor,
        // takes the theme's high tile set, is raised and is marked ERoute. Coordinates outside the
        // room give null and are skipped.
        if (obsTemplate?.artificial == true) {
            // reserve surrounding floors (and raise for platforms)
            for (i in -1..1) {
                for (j in -1..1) {
                    room[floorToSet.coord + Coord(i, j)]?.also { ff ->
                        ff.tileSetName = dungeonTheme.highTileSet?.name
                        ff.raiseHeight(room, true).reservedType = EReservedType.ERoute
                    }
                }
            }
        }

        return landmark?.modelDir
    }

    fun createRoom (dungeon: Dungeon?, playerParty: Party?, dungeonInfo: Dungeon.DungeonInfo, dungeonTheme: Theme, roomInfo: RoomInfo? = null, symDiag: Boolean = false) : Room {
        val legacyRoomGenRatio = Difficulty.amount(EDifficultyElt.LegacyRoomGenRatio)
        val enableHGRoom = Difficulty.has(EDifficultyElt.AllowHighGroundRoomGen)
        var roomSizeRatio = Difficulty.amount(EDifficultyElt.RoomGenSize).toFloat()
        // A RoomGenSize of 0 means unscaled; any other value is read as a percentage, so 120
        // becomes a factor of 1.2.
        if (roomSizeRatio == 0.toFloat()) roomSizeRatio = 1f else roomSizeRatio *= 0.01f
        // The party size is clamped to 3..10, with 3 used when there is no party, and each member
        // above 3 adds 13. So 3 gives 85, 10 gives 176, and a grand room counts as 12, giving 202.
        // The result is then multiplied by the size factor and truncated to Int by the callers
        // below.
        val intVector2Size =
            (((if (roomInfo?.grandRoom == true) 12 else
            // evaluate party size (and cap it between 3 and 10)
            (playerParty?.getPartySize(Global.gameMode) ?: 3).coerceIn(3, 10)) - 3) * 65 / 5 + 85) * roomSizeRatio
        // The legacy path is taken when diagonal symmetry is requested or when the percentage roll
        // against LegacyRoomGenRatio fails. Grand rooms also end up on the legacy branch through
        // the check on the next line.
        val isLegacy = symDiag || !Randomizer.static.isInPercent(legacyRoomGenRatio)
        return if (!isLegacy && roomInfo?.grandRoom != true) {
            // The theme's artificialRatio decides between the artificial and natural generators,
            // with one roll per room.
            val mustBeArtificial = Randomizer.static.isInRatio(dungeonTheme.artificialRatio)
            if (mustBeArtificial) {
                createRoomArtificial(dungeon, dungeonInfo, dungeonTheme, roomInfo, intVector2Size.toInt())
            } else {
                createRoomNature(dungeon, dungeonInfo, dungeonTheme, roomInfo, intVector2Size.toInt())
            }
        } else {
            // older room gen method
            var xSymm = if (dungeonTheme.outDoor) false else Randomizer.static.isInRatio(0.3f)
            var ySymm = if (dungeonTheme.outDoor) false else Randomizer.static.isInRatio(0.3f)
            if (symDiag) {
                xSymm = false
                ySymm = false
            }

            val roomTemplate = createRoomTemplate(dungeon, roomInfo, xSymm, ySymm, symDiag, intVector2Size.toInt())
            // Axis symmetry is passed on only when the template has more than two elements along
            // that axis: sizeOf(0) for X and sizeOf(1) for Y.
            createRoomLegacy(dungeon, dungeonInfo, dungeonTheme, roomInfo, roomTemplate, xSymm && roomTemplate.elts.sizeOf(0) > 2, ySymm && roomTemplate.elts.sizeOf(1) > 2, symDiag, enableHGRoom)
        }
    }

    fun addGrassTilesAndPuddles(room: Room, grassAmount: EAmount) {
        // The candidates are normal floors without water. This list also drives the patch budgets
        // below, so the budgets scale with every candidate floor, not only soil.
        val floors = room.floors.values().toList().filter { f -> f.floorType == EFloorType.NormalFloor && f.waterTerrain == null }.toMutableList()
        val allFloorSize = floors.size
        if (grassAmount == EAmount.Planty) {
            // very many grass tiles, mostly forming big patches
            var grassTileSize = if (allFloorSize / 5 != allFloorSize / 3) Randomizer.static.nextInt(allFloorSize / 5, allFloorSize / 3) else allFloorSize / 5
            val groupSize = Randomizer.static.nextIntFromTo(2, 3) // number of patches
            var patchSize = grassTileSize / groupSize

            for (i in 0 until groupSize) {
                // Each patch gets between patchSize-1 (at least 1) and patchSize+2 floors. For
                // example, a budget of 18 split into 3 patches gives sizes from 5 to 8.
                val size = Randomizer.static.nextIntFromTo(Math.max(1, patchSize - 1), patchSize + 2)
                if (size <= 0 || floors.size <= 0) continue

                val model = floors.getRandom()
                model ?: continue
                // Floors that go into a patch are dropped from the candidates, so the loops below
                // only touch floors left outside the patches.
                room.getFloorsToMakeGrass(model.xx, model.yy, size)?.forEach { f ->
                    floors.remove(f)
                }
            }

            // set grass tile on the rest of the floors available
            floors.forEach { f ->
                if (f.waterTerrain != null) return@forEach
                if (f.terrain != null) return@forEach
                // Every remaining floor without water or terrain gets grass: light vegetation on
                // rock and dense vegetation elsewhere, with fixed tile names when the tile set has
                // none.
                val denseGrassTileName = f.tileSet?.denseGrassTileNames?.getRandom() ?: "grass_vine"
                val grassTileName = if (f.floorTerrainType == EFloorTerrainType.Rock) {
                    // grass tile on rocky floor
                    f.tileSet?.lightGrassTileNames?.getRandom() ?: "dungeon_grass"
                } else denseGrassTileName
                f.terrain = GrassTerrain(grassTileName)
                f.computeTopHeight()
            }

            // use light vegetation on grass tiles next to a floor without grass
            floors.forEach { f ->
                for (i in 0..3) {
                    // A non-patch floor that borders a normal floor without GrassTerrain in any of
                    // the four directions switches its terrain's vuName to a light tile. The first
                    // such neighbour ends the search.
                    val ff = f.nearFloor(ModelDir[i], room)
                    val lightTileName = f.tileSet?.lightGrassTileNames?.getRandom() ?: "dungeon_grass"
                    if (ff?.floorType == EFloorType.NormalFloor && ff.terrain !is GrassTerrain) {
                        f.terrain?.also { it.vuName = lightTileName }
                        break
                    }
                }
            }
        } else if (grassAmount == EAmount.Normal) {
            // fill only ground floors with grass, choosing between dense and light vegetation
            val groundFloors = floors.filter { it.floorTerrainType == EFloorTerrainType.Soil }.toMutableList()
            // For Normal, the budget lies between a third and a half of all candidates, but patch
            // starts are drawn only from soil floors.
            var grassTileSize = if (allFloorSize / 3 != allFloorSize / 2) Randomizer.static.nextInt(allFloorSize / 3, allFloorSize / 2) else allFloorSize / 3
            val grassSet = Randomizer.static.nextIntFromTo(1, 3) // number of patches
            val patchSize = grassTileSize / grassSet

            for (i in 0 until grassSet) {
                // The patch size lies between patchSize-1 (at least 1) and patchSize+1.
                val newSize = Randomizer.static.nextIntFromTo(Math.max(1, patchSize - 1), patchSize + 1)

                // dense at the center
                // normal at the edge
                if (groundFloors.size > 0) {
                    val startLoc = groundFloors.getRandom() ?: continue
                    // The first newSize/2 returned floors get dense grass and the rest get light
                    // grass. For newSize 7, indices 0-2 are dense and 3-6 are light; getOrNull
                    // skips indices past the end of a shorter list.
                    val positions = room.getFloorsToMakeGrass(startLoc.xx, startLoc.yy, newSize)
                    val halfSize = newSize/2
                    for (j in 0 until halfSize) {
                        val f = positions.getOrNull(j) ?: continue
                        val denseGrassTileName = f.tileSet?.denseGrassTileNames?.getRandom() ?: "grass_vine"
                        f.terrain = GrassTerrain(denseGrassTileName)
                        f.computeTopHeight()
                    }
                    for (j in halfSize until newSize) {
                        val f = positions.getOrNull(j) ?: continue
                        val denseGrassTileName = f.tileSet?.lightGrassTileNames?.getRandom() ?: "dungeon_grass"
                        f.terrain = GrassTerrain(denseGrassTileName)
                        f.computeTopHeight()
                    }

                    // remove positions from the available floors
                    positions.forEach { f ->
                        groundFloors.remove(f)
                    }
                }
            }
        } else if (grassAmount == EAmount.Scarce) {
            // choosing between dense and light vegetation
            val groundFloors = floors.filter { it.floorTerrainType == EFloorTerrainType.Soil }.toMutableList()
            // For Scarce, the budget lies between a fifth and a quarter of the candidates, falling
            // back to the quarter when they are equal, and it is spread over 3 to 6 patches.
            var grassTileSize = if (allFloorSize / 5 != allFloorSize / 4) Randomizer.static.nextInt(allFloorSize / 5, allFloorSize / 4) else allFloorSize / 4
            val groupSize = Randomizer.static.nextIntFromTo(3, 6)
            val patchSize = grassTileSize / groupSize
            for (i in 0 until groupSize) {
                // startPos holds the patch size requested from getFloorsToMakeGrass. It is split
                // in half between dense and light tiles, as in the Normal branch.
                val startPos = Randomizer.static.nextIntFromTo(Math.max(1, patchSize - 1), patchSize+1)
                if (groundFloors.size > 0) {
                    val startLoc = groundFloors.getRandom() ?: continue
                    val positions = room.getFloorsToMakeGrass(startLoc.xx, startLoc.yy, startPos)
                    val halfSize = startPos/2
                    for (j in 0 until halfSize) {
                        val f = positions.getOrNull(j) ?: continue
                        val denseGrassTileName = f.tileSet?.denseGrassTileNames?.getRandom() ?: "grass_vine"
                        f.terrain = GrassTerrain(denseGrassTileName)
                        f.computeTopHeight()
                    }
                    for (j in halfSize until startPos) {
                        val f = positions.getOrNull(j) ?: continue
                        val denseGrassTileName = f.tileSet?.lightGrassTileNames?.getRandom() ?: "dungeon_grass"
                        f.terrain = GrassTerrain(denseGrassTileName)
                        f.computeTopHeight()
                    }

                    // remove positions from the available floors
                    positions.forEach { f ->
                        groundFloors.remove(f)
                    }
                }
            }
        }

        // set some water puddles on planty grass
        if (room.theme?.grassAmount == EAmount.Planty) setWaterPuddles(room)
    }

    fun setWaterPuddles(room: Room) {
        // The candidates are rebuilt here, so floors that were just given grass can still receive
        // a puddle, while floors that already have water are excluded.
        val floors = room.floors.values().toList().filter { f -> f.floorType == EFloorType.NormalFloor && f.waterTerrain == null }.toMutableList()
        val allFloorSize = floors.size
        // The budget lies between a fifth and a quarter of the candidates. For example, 100 floors
        // with 6 patches and a budget of 24 give patchSize 4, so each puddle has 3 to 5 floors.
        val waterTileSize = if (allFloorSize / 5 != allFloorSize / 4) Randomizer.static.nextInt(allFloorSize / 5, allFloorSize / 4) else allFloorSize / 5

        val groupSize = Randomizer.static.nextIntFromTo(5, 6) // number of patches
        val patchSize = waterTileSize / groupSize

        for (i in 0 until groupSize) {
            val size = Randomizer.static.nextIntFromTo(Math.max(1, patchSize - 1), 1 + patchSize)
            if (floors.size <= 0) continue

            // create a water patch
            val model = floors.getRandom() ?: continue
            // Each returned floor gets a new WaterPuddleTerrain and a recomputed top height. It is
            // then removed from the candidates, so later puddles start from other floors.
            val puddleFloors = room.getFloorsToMakePuddles(model.xx, model.yy, size)
            puddleFloors.forEach { f ->
                f.waterTerrain = WaterPuddleTerrain()
                f.computeTopHeight()
            }

            // remove positions from the available floors
            puddleFloors.forEach { f ->
                floors.remove(f)
            }
        }
    }

    /**
     * Sides are indexed 0 to 3. A side with a door type gets a door that leads to the neighbouring
     * room coordinate. A side without one may instead get a start position when hasStartPositions
     * marks it.
     */
    fun setDoors(room: Room, hasDoor: Array<DoorDevice.EDoorType?>, preferredFloor: Array<FloorModel?>? = null, hasStartPositions: BooleanArray? = null, symDiag: Boolean = false) {
        val doorFloorIdx = arrayOfNulls<FloorModel>(4)
        for (i in 0 until 4) {
            val doorType = hasDoor[i]
            if (doorType != null) {
                // place door if any on each side
                val destCoord = Coord(getNearX(room.coord.xx, i), getNearY(room.coord.yy, i))
                // A caller-given floor takes precedence; otherwise the floor mirrored from an
                // earlier side, if any, is used.
                val preferredPos = preferredFloor?.get(i) ?: doorFloorIdx.getOrNull(i)
                val ff = setDoor(room, doorType, i, destCoord, preferredPos, symDiag)
                // Under diagonal symmetry, the floor chosen for side 0 or 1 is reflected through
                // the room centre and stored as the preferred floor for side i+2. With SIZE_X 20,
                // xx 5 maps to 14. This relies on the loop visiting sides 0 and 1 before 2 and 3.
                if (i < 2 && ff != null && symDiag) doorFloorIdx[i + 2] = room[room.SIZE_X - ff.xx - 1, room.SIZE_Y - ff.yy - 1]
            } else {
                // place start position in the room
                if (hasStartPositions?.get(i) == true) {
                    // Start positions follow the same preference and mirroring as doors, so a
                    // diagonal-symmetric room stays symmetric whether a side holds a door or a
                    // start position.
                    val preferredPos = preferredFloor?.getOrNull(i) ?: doorFloorIdx.getOrNull(i)
                    val ff = setStartPosition(room, i, preferredPos, symDiag)
                    if (i < 2 && ff != null && symDiag) doorFloorIdx[i + 2] = room[room.SIZE_X - ff.xx - 1, room.SIZE_Y - ff.yy - 1]
                    ff?.coord
                }
            }
        }
    }

}
