/*
 * Builds a playable Room from a RoomTemplate grid of RoomElt cells. createRoomLegacy regenerates
 * heights (urban or natural), floors, stairs or slopes along element routes, bridge reservations,
 * blended natural borders and an optional waterfall until the room is neither partitioned nor has
 * a valley. It then places doors and walls, waterfall heads, water, start zones and landmarks with
 * mirrored copies, and finally grass, obstacles, traps, snow, climate and tile ornaments. The
 * template is mutated on every attempt, so it is reset at the top of each loop pass.
 * isLandmarkAvailable checks a 3x3 footprint and asks isRoomPartitioned whether the room would
 * still be connected.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme.TileSet
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterTerrain
import java.util.LinkedList
import kotlin.math.abs

object RoomGenerator {
    /**
     * Base height step shared by every generated room; minHeight is derived from it below.
     */
    private var bottomHeightStep = 3

    /**
     * A null dungeon leaves biome null and skips climate setup. A null roomInfo skips doors,
     * walls, water and room type. The sym flags mirror stairs and landmarks across the room axes,
     * and symDiag also rules out waterfalls.
     */
    fun createRoomLegacy(
        dungeon: Dungeon?,
        dungeonInfo: Dungeon.DungeonInfo,
        dungeonTheme: DungeonFloorGenerator.Theme,
        roomInfo: DungeonFloorGenerator.RoomInfo?,
        roomTemplate: RoomTemplate,
        symX: Boolean,
        symY: Boolean,
        symDiag: Boolean,
        allowHighHill: Boolean,
    ): Room {
        val elts: Array<Array<RoomElt>> = roomTemplate.elts
        var room: Room?
        val artificial: Boolean = Randomizer.static.isInRatio(dungeonTheme.artificialRatio)
        // Grid dimensions in elements, not tiles; the tile size comes from
        // assignRoomStartPosAndSize.
        val roomSizeX: Int = roomTemplate.elts.sizeOf(0)
        val roomSizeY: Int = roomTemplate.elts.sizeOf(1)

        // Retries whole generation; the loop ends only when a room exists, isRoomPartitioned(room)
        // is false and hasValley(roomTemplate) is false.
        do {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Create Room")
            // The previous attempt's terrain and waterfall flags must be wiped, or they would leak
            // into this attempt.
            clearTerrain(roomTemplate)
            for (d in 0..3) {
                roomTemplate.createWaterFall[d] = false
            }
            room = null // Nécessaire car la variable room est réutilisée

            if (artificial) {
                createHeightUrban(roomTemplate, roomInfo, dungeonTheme, symX, symY, symDiag, allowHighHill)
            } else {
                createHeightNature(roomTemplate, dungeonTheme.heightType, dungeonTheme, roomInfo, symX, symY, symDiag, allowHighHill)
            }
            // Must run after heights are set, because the tile offsets and realRoomSize it
            // computes are read by everything below.
            roomTemplate.assignRoomStartPosAndSize()

            room = Room()
            room!!.biome = dungeon?.type
            room!!.theme = dungeonTheme
            room!!.realSize = roomTemplate.realRoomSize
            // With bottomHeightStep 3 this gives 4, or 5 when roomInfo says the room has water.
            room!!.minHeight = bottomHeightStep + 1 + (if (roomInfo == null || !roomInfo.hasWater) 0 else 1)
            room!!.coord = Coord(roomTemplate.xx, roomTemplate.yy)
            room!!.SIZE_X = roomTemplate.roomSizeX
            room!!.SIZE_Y = roomTemplate.roomSizeY

            // Floors must exist before routes, because getBdryFloors reads them.
            elts.forEachRoomElt { elt -> elt.createFloors(room!!, dungeonTheme) }

            for (eltX in 0..<roomSizeX) {
                for (eltY in 0..<roomSizeY) {
                    val elt: RoomElt = elts[eltX][eltY]
                    for (d in 0..3) {
                        if (elt.createRoute[d]) {
                            val floorList: List<FloorModel?>? = elt.getBdryFloors(room!!, d, 0)
                            val dir: ModelDir = ModelDir.get(d)
                            val nextCoord: Coord = elt.coord + dir
                            // Indexed without bounds checks, so a route flag must never point
                            // outside the grid.
                            val nextElt: RoomElt = elts[nextCoord.xx][nextCoord.yy]

                            //Pose les stairs ou slopes en arrivant sur l'élément suivant
                            val roomStepDiff: Int = abs(nextElt.heightStep - elt.heightStep) - 1
                            if (floorList != null) {
                                val tileSet: TileSet? = elt.getTileSet(room!!)
                                if (tileSet != null && tileSet.artificial) {
                                    // On the middle column of an odd-width room (width 5 gives
                                    // eltX 2), a north or south link becomes a slope half the
                                    // time, which stays symmetric on its own.
                                    if (symX && equalsAmong(dir, ModelDir.SOUTH, ModelDir.NORTH) && (roomSizeX % 2 == 1 && eltX == roomSizeX / 2) && Randomizer.static.isInRatio(0.5f)) {
                                        elt.createSlope(room!!, d, nextElt.heightStep, null)
                                    } else if (symY && equalsAmong(dir, ModelDir.EAST, ModelDir.WEST) && roomSizeY % 2 == 1 && eltY == roomSizeY / 2 && Randomizer.static.isInRatio(0.5f)) {
                                        elt.createSlope(room!!, d, nextElt.heightStep, null)
                                    } else {
                                        val descend: Boolean
                                        if (symX || symY) {
                                            // Sens de l'escalier selon la moitié de la salle où se trouve l'élément
                                            val sideCoord: Coord = ModelDir.get(d).rotate90(1).toCoord()
                                            descend = when {
                                                // For example, with roomSizeX 4, elements 0 and 1
                                                // descend and elements 2 and 3 do not.
                                                sideCoord.xx == 1 -> eltX < roomSizeX / 2
                                                sideCoord.xx == -1 -> eltX >= roomSizeX / 2
                                                sideCoord.yy == 1 -> eltY < roomSizeY / 2
                                                else -> sideCoord.yy == -1 && eltY >= roomSizeY / 2
                                            }
                                        } else {
                                            // Without symmetry the stair direction is a coin toss.
                                            descend = Randomizer.static.isInRatio(0.5f)
                                        }
                                        elt.createStairs(room!!, d, nextElt.heightStep, descend)
                                    }
                                } else if (roomStepDiff <= 3) {
                                    // Natural ground with a gap of 3 or less uses a slope, and
                                    // anything steeper uses stairs.
                                    elt.createSlopeLegacy(room!!, d, nextElt.heightStep)
                                } else {
                                    elt.createStairs(room!!, d, nextElt.heightStep)
                                }
                            }
                        }
                    }
                }
            }

            // Bridge edges get their boundary floors at offset 1 reserved as routes; X bridges win
            // over Y, and later landmark checks reject ERoute tiles.
            for (eltX in 0..<roomSizeX) {
                for (eltY in 0..<roomSizeY) {
                    val elt: RoomElt = elts[eltX][eltY]
                    val startX: Int = elt.roomStartX
                    val startY: Int = elt.roomStartY

                    if (elt.createBridgeX) {
                        var floors: List<FloorModel?>? = elt.getBdryFloors(room!!, ModelDir.EAST.v, 1)
                        if (floors != null) for (model in floors) model?.reservedType = FloorModel.EReservedType.ERoute
                        floors = elt.getBdryFloors(room!!, ModelDir.WEST.v, 1)
                        if (floors != null) for (model in floors) model?.reservedType = FloorModel.EReservedType.ERoute
                    } else if (elt.createBridgeY) {
                        var floors: List<FloorModel?>? = elt.getBdryFloors(room!!, ModelDir.NORTH.v, 1)
                        if (floors != null) for (model in floors) model?.reservedType = FloorModel.EReservedType.ERoute
                        floors = elt.getBdryFloors(room!!, ModelDir.SOUTH.v, 1)
                        if (floors != null) for (model in floors) model?.reservedType = FloorModel.EReservedType.ERoute
                    }
                }
            }

            //Mélange le bord entre deux éléments naturels voisins sans route, sans landmark et sans pont
            for (eltX in 0..<roomSizeX) {
                for (eltY in 0..<roomSizeY) {
                    val elt: RoomElt = elts[eltX][eltY]
                    val tileSet: TileSet? = elt.getTileSet(room!!)
                    if (tileSet == null || !tileSet.artificial) {
                        // Landmark and bridge elements keep crisp borders.
                        if (!elt.createLandmark && !elt.createBridgeX && !elt.createBridgeY) {
                            for (d in 0..3) {
                                val nextDir: ModelDir = ModelDir.get(d)
                                val nextCoord: Coord = elt.coord + nextDir
                                // getOrNull lets edge elements simply have no neighbour on that
                                // side.
                                val nextElt: RoomElt? = elts.getOrNull(nextCoord.xx)?.getOrNull(nextCoord.yy)
                                if (nextElt != null && !elt.createRoute[d]) {
                                    val tileSetN: TileSet? = nextElt.getTileSet(room!!)
                                    if (tileSetN == null || !tileSetN.artificial) {
                                        // Only EAST and NORTH are handled, so each shared edge is
                                        // blended once, and never where either side has a route
                                        // across it.
                                        if (equalsAmong(ModelDir.get(d), ModelDir.EAST, ModelDir.NORTH) && !nextElt.createRoute[nextDir.opposite().v]) {
                                            var floorList: List<FloorModel?>? = elt.getBdryFloors(room!!, d)
                                            // Reversing picks at random which end of the edge gets
                                            // blended.
                                            if (Randomizer.static.isInRatio(0.5f)) floorList = floorList?.reversed()
                                            //Copie le tileSet et la hauteur de la case voisine sur au moins 2 cases du bord
                                            if (floorList != null) for (model in floorList.subList(0, Randomizer.static.nextIntFromTo(2, floorList.size))) {
                                                if (model != null) {
                                                    // The tile directly across the edge in the
                                                    // neighbouring element.
                                                    val nextModel: FloorModel? = room!![model.coord + nextDir]
                                                    if (nextModel != null) {
                                                        model.tileSetMinHeight = nextModel.tileSetMinHeight
                                                        model.tileSetName = nextModel.tileSetName
                                                        model.changeHeight(nextModel.modelHeight.hStep, room!!, true)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A waterfall is only tried without a well, without diagonal symmetry, with a theme
            // that allows it, and then 40% of the time.
            if (!room!!.hasWell && !symDiag && dungeonTheme.allowWaterFall && Randomizer.static.isInRatio(0.4f)) createWaterFall(roomTemplate, room!!)

            // Artificial rooms with water get their floors raised relative to the water.
            if (artificial && roomInfo != null && roomInfo.hasWater) {
                raiseFloorsForFond(room!!, roomInfo.hasWater)
            }
        } while (room == null || isRoomPartitioned(room) || hasValley(roomTemplate))

        //Récupère les models des portes
        val doorFloors: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)

        for (d in 0..3) doorFloors[d] = null
        // For each side, the door floor is the middle boundary floor (index 2 of 5) of an element
        // flagged createDoor on that side; pits are skipped, and if several elements qualify, the
        // last one scanned wins.
        for (eltX in 0..<roomSizeX) {
            for (eltY in 0..<roomSizeY) {
                val elt: RoomElt = elts[eltX][eltY]
                for (d in 0..3) {
                    if (elt.createDoor[d]) {
                        if (!elt.pit) {
                            val floorList: List<FloorModel?>? = elt.getBdryFloors(room!!, d)
                            if (!floorList.isNullOrEmpty()) {
                                val model: FloorModel? = floorList[floorList.size / 2]
                                if (model != null) doorFloors[d] = model
                            }
                        }
                    }
                }
            }
        }


        // Pose les murs
        if (roomInfo != null) {
            // Walls and doors are placed only when roomInfo exists, and they use the doorFloors
            // picked above.
            room!!.type = roomInfo.roomType
            setDoorsAndWalls(room!!, roomInfo.doorTypes, doorFloors, roomInfo.hasStartPosition, symDiag)
        }

        // Gestion des cascade (modifie les sous-zones pour cascades)
        for (d in 0..3) {
            // Converts that side's walls into waterfall heads; the head list is recreated for this
            // direction and updateWaterFall runs right after.
            if (roomTemplate.createWaterFall[d]) {
                val walls: List<FloorModel?>? = room!!.getWalls(ModelDir.get(d))
                room!!.waterFallHead = ArrayList()
                if (walls != null) for (model in walls) {
                    if (model != null && model.floorType !== FloorModel.EFloorType.Door) {
                        // Outdoors, the wall is raised four steps above the water. Where the
                        // inward tile is water, it becomes a water head cleared of content and
                        // terrain; otherwise it gets a fifth raise.
                        if (dungeonTheme.outDoor) {
                            //Le mur domine l'eau
                            model.raiseHeight(room!!, true)
                            model.raiseHeight(room!!, true)
                            model.raiseHeight(room!!, true)
                            model.raiseHeight(room!!, true)
                            val floorInDirHeight: FloorModel? = model.nearFloor(ModelDir.get(d).opposite(), room!!)
                            if (floorInDirHeight?.waterTerrain is WaterTerrain) {
                                model.waterTerrain = WaterTerrain()
                                model.content = null
                                model.terrain = null
                                room!!.waterFallHead?.add(model)
                            } else {
                                model.raiseHeight(room!!, true)
                            }
                        } else {
                            //Le mur est au bord de l'eau => ce sera la tête de la cascade (waterFall)
                            val floorInDirHeight: FloorModel? = model.nearFloor(ModelDir.get(d).opposite(), room!!)
                            if (floorInDirHeight?.waterTerrain is WaterTerrain) {
                                model.ornamentsNames?.clear()
                                model.lowerHeight(room!!, true)
                                model.lowerHeight(room!!, true)
                                model.lowerHeight(room!!, true)
                                model.waterTerrain = WaterTerrain()
                                room!!.waterFallHead?.add(model)
                                model.content = null
                                model.terrain = null
                            }
                        }
                    }
                }
                room!!.updateWaterFall()
            }
        }

        if (roomInfo != null) {
            // Water is set after the walls and waterfalls are in place.
            if (roomInfo.hasWater) setWater(room!!)
        }

        for (d in 0..3) {
            // For each side with a start position, up to 8 floors reaching inward from it are
            // reserved as EStartPosition so landmarks avoid them.
            val startFloor: FloorModel? = room!!.startPositions.getOrNull(d)
            val floorToRaise: FloorModel? = room.doorFloors.getOrNull(d) ?: startFloor
            if (startFloor != null && floorToRaise != null) {
                val floors = room.getStartPositions(startFloor, ModelDir.get(d).opposite(), 8)
                for (model in floors) {
                    if (model != null) {
                        model.reservedType = FloorModel.EReservedType.EStartPosition
                    }
                }
            }
        }

        //Ajoute les landmark
        for (eltX in 0..<roomSizeX) {
            for (eltY in 0..<roomSizeY) {
                // Landmarks go in after the start zones are reserved, because isLandmarkAvailable
                // rejects reserved tiles.
                val elt: RoomElt? = roomTemplate.get(eltX, eltY)
                if (elt != null && elt.createLandmark) {
                    val tileSet: TileSet? = elt.getTileSet(room)
                    // Elements whose tile set has no landmark names are skipped.
                    val name: String = tileSet?.landmarkNames?.getRandom() ?: continue
                    LinkedList<FloorModel>()
                    val centerCoord = Coord(elt.roomStartX + elt.sizeX / 2, elt.roomStartY + elt.sizeY / 2)
                    val floors: List<FloorModel> = elt.getFloors(room)
                    // Picks the normal floor nearest the element centre that passes
                    // isLandmarkAvailable; distances come from distFast.
                    val model: FloorModel? = floors.filter { floor -> floor.isNormalFloor }
                        .sortedBy { floor -> centerCoord.distFast(floor.coord) }
                        .firstOrNull { floor -> floor != null && floor.isNormalFloor && isLandmarkAvailable(floor, room) }
                    if (model != null) {
                        // The returned direction is mirrored with symYAxis or symXAxis, so copies
                        // face the opposite way.
                        val dir: ModelDir? = setLandmark(name, model, room, dungeonTheme, elt, roomTemplate, dirToSet = null, symX, symY)
                        if (symX) {
                            // symétrie gauche/droite
                            val symXModel: FloorModel? = room[room.SIZE_X - 1 - model.xx, model.yy]
                            if (symXModel != null && isLandmarkAvailable(symXModel, room)) {
                                val symXDir: ModelDir? = setLandmark(name, symXModel, room, dungeonTheme, elt, roomTemplate, dirToSet = dir?.symYAxis())
                                if (symY) {
                                    //symétrie bas/haut
                                    val symXYModel: FloorModel? = room[symXModel.xx, room.SIZE_Y - 1 - symXModel.yy]
                                    if (symXYModel != null && isLandmarkAvailable(symXYModel, room)) {
                                        setLandmark(name, symXYModel, room, dungeonTheme, elt, roomTemplate, dirToSet = symXDir?.symXAxis())
                                    }
                                }
                            }
                        }
                        // The vertical mirror of the original, placed whether or not the X copy
                        // succeeded.
                        if (symY) {
                            //symétrie bas/haut
                            val symYModel: FloorModel? = room[model.xx, room.SIZE_Y - 1 - model.yy]
                            if (symYModel != null && isLandmarkAvailable(symYModel, room)) {
                                setLandmark(name, symYModel, room, dungeonTheme, elt, roomTemplate, dirToSet = dir?.symXAxis())
                            }
                        }
                    }
                }
            }
        }

        // Decoration, obstacles and traps come after landmarks and reservations, which they may
        // depend on.
        addGrassTilesAndPuddles(room, room.theme.grassAmount)
        addObstacles(room, dungeonInfo, symX = symX, symY = symY, roomTemplate = roomTemplate)
        addTraps(room, dungeonInfo)
        if (room.theme.snowCovered) setSnow(room)

        if (dungeon != null) room.setDefaultTemperatureClimate(dungeon, roomInfo)

        // Tile directions and ornaments are computed last, once all heights and terrains are
        // final.
        for (floor in room.floors) {
            floor.value.setTileDirectionAndOrnaments(room)
        }

        return room
    }

    //Retourne vrai si le landmark peut être posé sur la case et ses 8 voisines sans couper la salle en 2
    fun isLandmarkAvailable(floorToSet: FloorModel, room: Room): Boolean {
        if (floorToSet.waterTerrain is WaterTerrain) return false
        val coordList : MutableList<Coord> = LinkedList<Coord>()
        for (dx in -1..1) {
            for (dy in -1..1) {
                val coord = Coord(floorToSet.xx+dx, floorToSet.yy+dy)
                coordList.add(coord)
                val floor = room[coord.xx, coord.yy]
                if (floor == null || equalsAmong(floor.reservedType, FloorModel.EReservedType.ERoute, FloorModel.EReservedType.EStartPosition)
                    || !floor.isNormalFloor || floorToSet.hStepDiff(floor) > 0) {
                    return false
                }
            }
        }
        if (isRoomPartitioned(room, coordList)) return false // Le landmark réduit la salle en 2 parties !
        return true // le landmark peut-être posé !
    }
}
