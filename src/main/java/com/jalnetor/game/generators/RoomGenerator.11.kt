/*
 * Fills a generated room with obstacles in up to four passes, run in a fixed order by
 * addObstacles. The first pass places artificial obstacles along hill edges and on a spaced grid.
 * The next two add random indestructible cover and crates for certain dungeon types, and a final
 * step mirrors obstacles for symmetric rooms. The artificial and cover passes share one list of
 * free floors taken at the start, and each removes the floors it uses or rules out, so later steps
 * skip them. Counts scale with the difficulty's obstacle percentage, and every loop is capped at
 * 100 tries.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.NonRepeatRandomizer
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.devices.TeleportTrapModel

/**
 * RoomGenerator itself holds no fields; all working state lives in locals of a single addObstacles
 * call.
 */
object RoomGenerator {

    /**
     * addArtificial, addObs and addDist switch the three placement passes on or off. symX and symY
     * request mirroring across the vertical and horizontal centre lines; the artificial passes
     * then keep to coordinates at most SIZE/2, and the mirror step copies what they placed. When
     * template is given, it supplies the Hill elements whose edges get obstacles first.
     */
    fun addObstacles(room: Room, info: Dungeon.DungeonInfo, addArtificial: Boolean, addObs: Boolean,
                     addDist: Boolean, symX: Boolean, symY: Boolean, template: RoomTemplate?) {
        // The difficulty amount is a percentage: 100 gives 1.0 and 50 gives 0.5. Zero or below
        // skips every pass, including mirroring.
        val obsRatio = Difficulty.amount(Difficulty.EDifficultyElt.ObstacleN) * 0.01f
        if (obsRatio <= 0f) return

        // Target count for the crate pass. The ratio is capped at 1, so the bounds never exceed 4
        // and 7; at 0.5 they become 2 and 3 (3.5 truncated).
        val arity = Randomizer.static.nextInt((4 * obsRatio.coerceAtMost(1f)).toInt(), (7 * obsRatio.coerceAtMost(1f)).toInt())

        // Shared pool of candidate floors for the artificial and cover passes; floors leave it as
        // they are used or ruled out.
        val spots = room.getEmptyFloors()
        val total = spots.size.toFloat()

        // Target for the artificial passes, e.g. a ratio of 0.1 with 40 free floors at full
        // difficulty gives 4.
        val artificialObstacleTotal = (info.artifitialObstacleRatio * total * obsRatio).toInt()

        // Overall budget for artificial plus cover obstacles. With 40 floors, ratios [0.1, 0.2]
        // and obsRatio 1, it is drawn between 4 and 8; an upper ratio of zero makes it 0.
        var obstacleTotal =
        if (info.obstacleRatio[1] > 0f && obsRatio > 0)
         Randomizer.static.nextIntFromTo((info.obstacleRatio[0] * total * obsRatio).toInt(), (total * info.obstacleRatio[1] * obsRatio).toInt())
        else 0
        var unmovableObstacleCounter = 0
        // Floors holding artificial obstacles; only floors listed here are mirrored at the end.
        val obsCoords = mutableListOf<FloorModel>()

        if (addArtificial && room.theme.artificialObstacles) {
            //UNMOVABLE
            val list = mutableListOf<FloorModel>()
            // Copy of the free floors, used as the whitelist for the grid pass. Hill floors are
            // removed from it below, so grid obstacles never land on a hill.
            list.addAll(spots)

            //first - on Hills
            if (template != null) for (x in 0 until template.eltSizeX) for (y in 0 until template.eltSizeY) {
                val elt = template.get(x, y)

                if (elt == null) continue

                if (elt.tileSetType == FloorModel.ETileSetType.Hill) {
                    list.removeAll(elt.getFloors(room))

                    // Looks at the four neighbouring template elements; only sides facing a lower
                    // element get obstacles along their boundary.
                    for (i in arrayOf(0, 2, 1, 3)) {
                        val eltNear = template.get(Coord(x, y) + ModelDir[i].toCoord())
                        if (eltNear != null) {
                            if (eltNear.heightStep < elt.heightStep) {
                                val bdryFloors = elt.getBdryFloors(room, i)
                                if (bdryFloors != null)  {
                                    for (f in bdryFloors) if (f != null) {
                                        if (!symX || f.xx <= room.SIZE_X / 2)
                                            if (!symY || f.yy <= room.SIZE_Y / 2)
                                                // Checkerboard filter: only floors with an even
                                                // xx+yy qualify, so at most every other boundary
                                                // floor gets an obstacle.
                                                if( ((f.xx + f.yy) % 2 == 0))
                                                    if (f.isEmptyAndNotReserved())
                                                        if (!isRoomPartitioned(f.xx, f.yy, room)) {

                                                            val fTileSet = f.tileSet

                                                            val obstacleName = fTileSet?.artificialObstacleNames?.getRandom()

                                                            if (obstacleName != null) {
                                                                val template = Global.assets.obsMap[obstacleName]
                                                                if (template != null) {
                                                                    val un = template.createObstacle()
                                                                    // The obstacle faces the side where the lower
                                                                    // neighbour lies.
                                                                    un.modelDir = ModelDir[i]

                                                                    room.setUnit(un, f)
                                                                    unmovableObstacleCounter++

                                                                    obsCoords.add(f)

                                                                    // Also drops the four adjacent floors from the
                                                                    // shared pool, so the cover pass never puts anything
                                                                    // right beside a hill-edge obstacle.
                                                                    for (i in 0 until 4) {
                                                                        val nearFloor = f.nearFloor(ModelDir[i], room)
                                                                        if (nearFloor != null) {
                                                                            spots.remove(nearFloor)
                                                                        }
                                                                    }
                                                                    spots.remove(f)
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

            // Per-axis grid offset of 0 or 1 and spacing of 2 or 3, fixed for the whole call.
            val rndStepX = Randomizer.static.nextIntFromTo(0, 1)
            val rndStepY = Randomizer.static.nextIntFromTo(0, 1)
            val rndStepXTimes = Randomizer.static.nextIntFromTo(2, 3)
            val rndStepYTimes = Randomizer.static.nextIntFromTo(2, 3)

            val randomStepsGenerator = NonRepeatRandomizer(7,7)
                randomStepsGenerator.allowOverlap(true)

            // Because this is a do-while, the grid loop makes at least one attempt even when
            // artificialObstacleTotal is 0.
            if (obstacleTotal > 0) {
                var i = 0
                do {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Add Obstacle")
                    randomStepsGenerator.next()

                    // Maps a generator cell to a room coordinate: offset 1, spacing 3 and cell x 2
                    // give column 7. Cells that land outside the room are dropped by the size
                    // check below.
                    val spotX = rndStepX + randomStepsGenerator.x * rndStepXTimes
                    val spotY = rndStepY + randomStepsGenerator.y * rndStepYTimes

                    i++

                    if ((!symX || spotX <= room.SIZE_X/2) && (!symY || spotY <= room.SIZE_Y/2)) {

                        if (room.SIZE_X > spotX && room.SIZE_Y > spotY) {
                            val spot = room.get(spotX, spotY)

                            // Removed from the shared pool whether or not an obstacle ends up
                            // here, so the cover pass never retries a grid spot.
                            spots.remove(spot)

                            // list.contains rejects hill floors and any floor that was not free at
                            // the start.
                            if (spot != null && list.contains(spot))
                                if (spot.isEmptyAndNotReserved()) if (!spot.isBridge())
                                    if (!isRoomPartitioned(spot.xx, spot.yy, room)) {

                                        val fTileSet = spot.tileSet

                                        val obstacleName = fTileSet?.artificialObstacleNames?.getRandom()

                                        if (obstacleName != null) {
                                            val template = Global.assets.obsMap[obstacleName]
                                            if (template != null) {
                                                    unmovableObstacleCounter++

                                                    val un = template.createObstacle()

                                                    // Facing is set first away from any higher
                                                    // neighbour; the wall loop below then overrides it,
                                                    // so a wall takes priority over a height step.
                                                    for(i in 0 until 4)
                                                    {
                                                        val dir = ModelDir[i]
                                                        if (spot.nearFloor(dir, room) != null)
                                                            if ((spot.nearFloor(dir, room)?.modelHeight?.hStep ?: 0) > spot.modelHeight.hStep) {
                                                                un.modelDir = dir.opposite()
                                                                break
                                                            }
                                                    }
                                                    for(i in 0 until 4)
                                                    {
                                                        val dir = ModelDir[i]
                                                        if (spot.nearFloor(dir, room) != null)
                                                         if ( spot.nearFloor(dir, room)!!.isWall()) {
                                                                un.modelDir = dir.opposite()
                                                                break
                                                         }
                                                    }

                                                    room.setUnit(un, spot)
                                                    obsCoords.add(spot)

                                                    spots.remove(spot)
                                            }
                                        }
                                    }
                        }

                        // Ends the grid loop once the shared pool is exhausted.
                        if (spots.isEmpty()) break
                    }
                } while (unmovableObstacleCounter < artificialObstacleTotal && i < 100)//anti-loop
            } else obstacleTotal /= 2
        }

        if (addObs) {
            // The cover budget is what the artificial passes left over: a budget of 8 with 3
            // artificial obstacles gives 5. The do-while still makes one attempt when this is zero
            // or negative.
            val coverTotal = obstacleTotal - unmovableObstacleCounter
            var i = 0
            var coverCounter = 0
            do {
                i++
                if (spots.isEmpty()) break

                // Random draw from the shared pool; each floor is removed once drawn, so none is
                // tried twice.
                val spot = spots.getRandom()

                spots.remove(spot)

                if (spot != null && spot.isEmptyAndNotReserved()) if (!spot.isBridge())
                    if (!isRoomPartitioned(spot.xx, spot.yy, room)) {
                        // Final filter for cover placement; see isInAGoodPosition.
                        if (isInAGoodPosition(spot,  room)) {

                            coverCounter++

                            val obsName = if (spot.waterTerrain is WaterTerrain || spot.waterTerrain is IceTerrain) {
                                // On water or ice, water-specific names are preferred, falling
                                // back to the general indestructible list when that lookup gives
                                // null.
                                spot.tileSet?.indestWaterObsNames?.getRandom()
                                    ?: spot.tileSet?.indestructableObstacleNames?.getRandom()
                            } else spot.tileSet?.indestructableObstacleNames?.getRandom()

                            val template = if (obsName != null) Global.assets.obsMap[obsName] else null
                            if (template != null) {
                                val newCover = template.createObstacle()

                                // Same facing rule as the grid pass: a wall beats a higher
                                // neighbour.
                                for(i in 0 until 4)
                                {
                                    val dir = ModelDir[i]
                                    if (spot.nearFloor(dir, room) != null)
                                    if ((spot.nearFloor(dir, room)?.modelHeight?.hStep ?: 0) > spot.modelHeight.hStep) {
                                        newCover.modelDir = dir.opposite()
                                        break
                                    }
                                }
                                for(i in 0 until 4)
                                {
                                    val dir = ModelDir[i]
                                    if (spot.nearFloor(dir, room) != null)
                                    if (spot.nearFloor(dir, room)!!.isWall()) {
                                        newCover.modelDir = dir.opposite()
                                        break
                                    }
                                }

                                // Cover is not added to obsCoords, so the mirror step does not
                                // copy it.
                                room.setUnit(newCover, spot)
                            }
                        }
                    }
            } while (coverCounter < coverTotal && i < 100)//anti-loop
        }

        // Crates are placed only for dungeons whose name matches "ruin" or "catacomb", up to arity
        // of them.
        if (addDist && info.name.equalsAmong("ruin", "catacomb")) {
            // Takes a fresh list of empty floors rather than the shared pool, so crates may sit
            // beside obstacles or on floors the earlier passes skipped.
            val destructableSpots = room.getEmptyFloors()

            var i = 0
            var count = 0
            do {
                i++
                if (destructableSpots.isEmpty()) break

                val floor = destructableSpots.getRandom()
                destructableSpots.remove(floor)

                if (floor != null) {
                    // Only isEmpty is checked here, so unlike the other passes, reserved floors
                    // are not excluded.
                    if (floor.isEmpty()) if (!isRoomPartitioned(floor.xx, floor.yy, room)) {
                        val obsUnit = UnitGenerator.createUnit("crate")
                        room.setUnit(obsUnit, floor)
                        count++
                    }
                }
            } while (count < arity && i < 100)//anti-loop
        }

        if (symX || symY) {

            //mirror obstacles
            val unmovables = mutableListOf<FloorModel>()
            // Iterates over a copy because the loop appends mirror floors to obsCoords; iterating
            // obsCoords itself while appending would throw ConcurrentModificationException.
            unmovables.addAll(obsCoords)

            for (unmovableFloor in unmovables) {
                val un = unmovableFloor.content as? UnitModel ?: continue

                // Only indestructible or destructible obstacle units are mirrored.
                if (un.unitType.equalsAmong(EUnitType.OBS_INDEST, EUnitType.OBS_DEST)) {

                    if (symX) {
                        // Horizontal mirror: with SIZE_X 11, column 2 maps to 8. The middle column
                        // 5 maps to itself and is skipped by the next check.
                        val mirrorFloor = room.get(room.SIZE_X - 1 - unmovableFloor.xx, unmovableFloor.yy)

                        if (unmovableFloor != mirrorFloor)
                        if (mirrorFloor != null)
                         if (!mirrorFloor.isReserved())
                            // When this partition check fails, the else branch clears the original
                            // obstacle instead, keeping the layout symmetric. A missing or
                            // reserved mirror floor leaves the original in place.
                            if (!isRoomPartitioned(mirrorFloor.xx, mirrorFloor.yy, room)) {
                                val emptyUn = UnitGenerator.createUnit(un.name)
                                if (emptyUn != null) {

                                    // Clears whatever occupies the target floor, including any
                                    // device, before placing the copy.
                                    mirrorFloor.content = null
                                    val device = mirrorFloor.deviceOnFloor
                                    mirrorFloor.deviceOnFloor = null
                                    // When the removed device is a teleport trap whose target
                                    // floor also holds a teleport trap, the removed trap's link is
                                    // cleared.
                                    if (device is TeleportTrapModel) {
                                        val targetFloor = device.targetFloor
                                        if (targetFloor?.deviceOnFloor is TeleportTrapModel)
                                            device.targetFloor = null
                                    }

                                    room.setUnit(emptyUn, mirrorFloor)

                                    // Recorded so the vertical mirror below copies it too, filling
                                    // all four quadrants when both flags are set.
                                    obsCoords.add(mirrorFloor)

                                    // A left-right mirror flips EAST and WEST; NORTH and SOUTH are
                                    // kept.
                                    if (un.modelDir.equalsAmong(ModelDir.EAST, ModelDir.WEST))
                                        emptyUn.modelDir = un.modelDir.opposite()
                                    else emptyUn.modelDir = un.modelDir
                                }
                            }else unmovableFloor.content = null
                    }
                }
            }

            // Iterates obsCoords directly, which is possible because this loop never adds to it.
            if (symY) for (unmovableFloor in obsCoords) {
                val un = unmovableFloor.content as? UnitModel ?: continue

                if (un.unitType.equalsAmong(EUnitType.OBS_INDEST, EUnitType.OBS_DEST)) {

                    // Vertical mirror: row yy maps to SIZE_Y - 1 - yy. The same else rule as the
                    // horizontal mirror clears the original when the partition check fails.
                    val mirrorFloor = room.get(unmovableFloor.xx, room.SIZE_Y - 1 - unmovableFloor.yy)

                    if (unmovableFloor != mirrorFloor)
                    if (mirrorFloor != null)
                        if (!mirrorFloor.isReserved())
                            if (!isRoomPartitioned(mirrorFloor.xx, mirrorFloor.yy, room)) {
                                val emptyUn = UnitGenerator.createUnit(un.name)
                                if (emptyUn != null) {
                                    mirrorFloor.content = null
                                    val device = mirrorFloor.deviceOnFloor
                                    mirrorFloor.deviceOnFloor = null
                                    if (device is TeleportTrapModel) {
                                        val targetFloor = device.targetFloor
                                        if (targetFloor?.deviceOnFloor is TeleportTrapModel)
                                            device.targetFloor = null
                                    }

                                    room.setUnit(emptyUn, mirrorFloor)

                                    // An up-down mirror flips NORTH and SOUTH; EAST and WEST are
                                    // kept.
                                    if (un.modelDir.equalsAmong(ModelDir.SOUTH, ModelDir.NORTH))
                                        emptyUn.modelDir = un.modelDir.opposite()
                                    else emptyUn.modelDir = un.modelDir
                                }
                            } else unmovableFloor.content = null
                }
            }
        }
    }

    /**
     * Returns true only when all three neighbourhood checks on the floor come back false; the
     * cover pass uses it as its last filter.
     */
    fun isInAGoodPosition(emptyFloor: FloorModel, room: Room): Boolean {

        if (!isDiagonalObstacleExistNear(emptyFloor.xx, emptyFloor.yy, room))
        if (!hasLongLine(emptyFloor, room))
        if (!isNearWall(emptyFloor, room))
        return true

        return false
    }

}
