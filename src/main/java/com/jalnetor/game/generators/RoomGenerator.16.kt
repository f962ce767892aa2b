/*
 * Builds a random height map for a room's grid of elements and retries until the result passes a
 * shape test for the requested height type. Each attempt resets every element, marks one door tile
 * per doored side and may reserve a landmark near the centre. It then walks randomly from tile to
 * unvisited neighbouring tile, where createRouteTo or a plain copy sets the neighbour's
 * heightStep, and resumes from earlier branch tiles when stuck. Only tiles in the unmirrored part
 * of the grid are tracked as waiting for a visit; afterwards the requested symmetries copy that
 * part onto the rest.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.ModelDir
import kotlin.math.abs

object RoomGenerator {
    /**
     * Picks heightCount, the level above which the walk starts stepping down, and which acceptance
     * test an attempt must pass.
     */
    enum class RoomHeightType {Plain, Middle, Hill, Any}



    /**
     * Loops until an attempt passes its test, then returns whether any tiled element ended with a
     * heightStep of at least 1.
     */
    fun createHeightNature(roomTemplate: RoomTemplate, roomType: RoomHeightType, roomTheme: DungeonFloorGenerator.Theme, roomInfo: DungeonFloorGenerator.RoomInfo?,
                           xSym: Boolean, ySym: Boolean, diagSym: Boolean,
                           allowHighHill: Boolean): Boolean {
        val mirrorElts = arrayListOf<RoomElt>()
        val roomElts = roomTemplate.elts
        val allElts = arrayListOf<RoomElt>()
        val eee = roomElts
        // allElts also holds elements without a tile, so the fractions computed after the walk
        // count them too, at the heightStep of 1 they are reset to.
        eee.forEach { it.forEach { e -> allElts.add(e) } }
        // sizeX and sizeY are the extents of the first and second grid index, as the [x][y]
        // lookups below use them.
        val sizeX = roomTemplate.elts.sizeOf(0)
        val sizeY = roomTemplate.elts.sizeOf(1)
        val mirroredElts = arrayListOf<RoomElt>()

        val heightCount = when(roomType) {
            RoomHeightType.Plain -> 2
            RoomHeightType.Hill -> if (allowHighHill) 6 else 4
            RoomHeightType.Any -> 3
            RoomHeightType.Middle -> if (allowHighHill) 4 else 3
        }

        // Only the returns inside the acceptance test leave this loop; a rejected attempt starts
        // over from a full reset.
        while (true) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)  {
                Gdx.app.debug("DEBUG", "Create Height")
            }
            mirrorElts.clear()
            mirroredElts.clear()

            eee.forEachIndexed { xI, it ->
                it.forEachIndexed { yI, elt ->
                    elt.inRoute = false
                    for (dirI in 0 until 4) { elt.createRoute[dirI] = false; elt.createDoor[dirI] = false}
                    // Only tiled elements in the unmirrored region are collected. With sizeX 5 and
                    // xSym, (5+1)/2 = 3 keeps columns 0 to 2, the middle one included. On an odd
                    // middle row under diagSym only xI up to (sizeX-1)/2 is kept, because the
                    // other half of that row is mirrored along x.
                    if (!elt.hasTile) { }
                    else if (xSym && xI >= (sizeX + 1) / 2) {}
                    else if ((ySym || diagSym) && yI >= (sizeY + 1) / 2) { }
                    else if (diagSym && sizeY % 2 == 1 && yI == sizeY / 2 && xI > (sizeX - 1) / 2) { }
                    else { mirroredElts.add(elt) }
                    // Every element, tiled or not, returns to height 1 so that nothing from a
                    // failed attempt carries over.
                    elt.tileSetMinHeight = 1
                    elt.heightStep = 1
                    elt.pit = false
                    elt.createBridgeX = false
                    elt.createBridgeY = false
                    elt.createLandmark = false
                }
            }

            // Door tiles are chosen again on each attempt, one random tiled boundary element per
            // side that has a door.
            if (roomInfo != null) {
                (0 until 4).forEach { dirI -> if (roomInfo.hasDoor[dirI]) {
                    val connectSideEs = getBdryElts(roomTemplate.elts, dirI).filter { it.hasTile }
                    if (connectSideEs.isNotEmpty()) {
                        val ee = connectSideEs.getRandom()
                        ee.createDoor[dirI] = true
                    }
                } }
            }

            var landmark: RoomElt? = null
            if (roomTheme.allowLandmark && Randomizer.static.isInRatio(0.5f)) {
                // Tiles closest to the room centre come first
                val sortedElts = allElts.sortedBy { abs(it.coord.xx * 2 + 1 - sizeX) + abs(it.coord.yy * 2 + 1 - sizeY) }
                // The sort key is in doubled units so even sizes need no fractions: with sizeX 5,
                // column 2 scores 0 and column 0 scores 4. The first element of at least 3 by 3
                // without a door becomes the landmark.
                for (e in sortedElts) {
                    if (e.sizeX < 3) { continue }
                    if (e.sizeY < 3) { continue }
                    if (e.createDoor.count {it} > 0) { continue }
                    landmark = e
                    break
                }
                landmark?.createLandmark = true
                // The landmark is no longer counted as waiting for a visit and cannot be the
                // walk's start; its height is set after the walk.
                mirroredElts.remove(landmark)
            }


            val tempElts = arrayListOf<Int>()

            var createdStairs = false
            var maxHeight = 0
            // The walk starts from a random unmirrored tile at height 1.
            var minE: RoomElt? = mirroredElts.getRandom()
            minE!!.heightStep = 1
            // Walk from tile to free neighbour tile, changing the height on the way;
            // when stuck, continue from a tile that still has free neighbours
            while (true) {
                val e = minE
                if (e != null) {
                    e.inRoute = true
                    mirroredElts.remove(e)
                    tempElts.clear()
                    for (dirI2 in 0 until 4) {
                        val e2 = roomElts[e.coord.plus(ModelDir[dirI2])]
                        // A neighbour qualifies only if it is inside the grid, tiled and not yet
                        // on the route, so the direct indexing below cannot fall off the grid.
                        if (e2 != null && e2.hasTile && !e2.inRoute) { tempElts.add(dirI2) }
                    }
                    if (tempElts.size > 0) {
                        val dirI2 = tempElts.getRandom()
                        val e2 = e.coord.plus(ModelDir[dirI2]).let { roomElts[it.xx][it.yy] }
                        tempElts.remove(dirI2)
                        // A tile that still has other free neighbours is kept as a point where a
                        // stuck walk can resume.
                        if (tempElts.size > 0) { mirrorElts.add(e) }

                        when {
                            // At or above heightCount, two of seven outcomes copy the height and
                            // the rest pass -1, -2 or -3, so the walk turns back down. Only this
                            // branch counts as having made stairs.
                            e.heightStep >= heightCount -> {
                                when(Randomizer.static.nextInt(7)) {
                                    0 -> e.createRouteTo(e2, -1, dirI2)
                                    1, 2 -> e.createRouteTo(e2, -2, dirI2)
                                    3, 4 -> e.createRouteTo(e2, -3, dirI2)
                                    else -> e2.heightStep = e.heightStep
                                }
                                createdStairs = true
                            }
                            // The threshold mixes Int and Double. With heightCount 4 it needs a
                            // step of 3, with 3 a step of 2, and with 6 a step of 5.
                            heightCount >= 3 && e.heightStep >= heightCount - 1.5 -> when(Randomizer.static.nextInt(6)) {
                                0 -> e.createRouteTo(e2, -1, dirI2)
                                1 -> e.createRouteTo(e2, 3, dirI2)
                                2 -> e.createRouteTo(e2, 3, dirI2)
                                3 -> e.createRouteTo(e2, 4, dirI2)
                                4 -> e.createRouteTo(e2, if (heightCount > 4) -2 else -1, dirI2)
                                else -> e2.heightStep = e.heightStep
                            }
                            roomType == RoomHeightType.Hill && Randomizer.static.isInRatio(0.5f) -> e.createRouteTo(e2, 3, dirI2)
                            else -> when(Randomizer.static.nextInt(5)) {
                                0, 1, 2 -> e.createRouteTo(e2, 1, dirI2)
                                3 -> e.createRouteTo(e2, 2, dirI2)
                                else -> e2.heightStep = e.heightStep
                            }
                        }

                        // maxHeight only sees tiles that take a step onward, so a tile that ends a
                        // walk is not counted here.
                        if (e.heightStep > maxHeight) { maxHeight = e.heightStep }
                        minE = e2
                    } else {
                        minE = null
                    }
                } else {
                    // Resuming stops once no unmirrored tile waits or no branch tile exists. A
                    // chosen branch tile with no free neighbours left just yields null again on
                    // the next pass.
                    if (mirroredElts.size > 0 && mirrorElts.size > 0) {
                        minE = mirrorElts.getRandom()
                    }
                    if (minE == null) break
                }
            }

            if (landmark != null) {
                (0 until 4).forEach { dirI ->
                    val e2 = roomElts[landmark.coord.plus(ModelDir[dirI])]
                    // The landmark takes the height of the last tiled neighbour in direction order
                    // 0 to 3.
                    if (e2 != null && e2.hasTile) { landmark.heightStep = e2.heightStep }
                }
            }

            // An attempt that is not type Any, made no stairs and is not diagSym is discarded
            // without being tested.
            if (roomType == RoomHeightType.Any || createdStairs || diagSym) {
                if (!hasDiagonalWeirdness(roomElts)) {
                    if (xSym) {
                        (0 until (sizeX + 1) / 2).forEach { xI ->
                            (0 until sizeY).forEach { yI ->
                                val e = roomElts[xI][yI]
                                val e2 = roomElts[sizeX - xI - 1][yI]
                                e2.xMirror(e)
                            }
                        }
                    }

                    if (ySym) {
                        (0 until sizeX).forEach { xI ->
                            (0 until sizeY / 2).forEach { yI ->
                                val e = roomElts[xI][yI]
                                val e2 = roomElts[xI][sizeY - yI - 1]
                                e2.yMirror(e)
                            }
                        }
                    }

                    if (diagSym) {
                        (0 until sizeX).forEach { xI ->
                            (0 until sizeY / 2).forEach { yI ->
                                val e = roomElts[xI][yI]
                                val e2 = roomElts[sizeX - xI - 1][sizeY - yI - 1]
                                e2.yMirrorFlip(e)
                            }
                        }
                        if (sizeY % 2 == 1) {
                            (0 until (sizeX + 1) / 2).forEach { xI ->
                                val e = roomElts[xI][sizeY / 2]
                                val e2 = roomElts[sizeX - xI - 1][sizeY / 2]
                                e2.xMirror(e)
                            }
                        }
                    }

                    // All three are fractions of every element. With 20 elements and 8 at height
                    // 1, plainCount is 0.4, which fails the Plain test without diagSym.
                    val stairCount = allElts.count { it.heightStep >= maxHeight }.div(allElts.size.toFloat())
                    val levelCount = allElts.count { it.heightStep in 1..2 }.div(allElts.size.toFloat())
                    val plainCount = allElts.count { it.heightStep == 1 }.div(allElts.size.toFloat())
                    val isGoodHeightMap = if (diagSym) { when (roomType) {
                        RoomHeightType.Plain -> levelCount > 0.49f && stairCount > 0
                        RoomHeightType.Middle -> levelCount < 0.51f && stairCount > 0
                        RoomHeightType.Hill -> levelCount > 0.2f && stairCount > 0
                        RoomHeightType.Any -> stairCount > 0.32f && stairCount < 0.51f
                    } } else { when (roomType) {
                        RoomHeightType.Plain -> plainCount > 0.49f
                        RoomHeightType.Middle -> stairCount > 0.32f && levelCount < 0.51f
                        RoomHeightType.Hill -> stairCount < 0.51f && plainCount > 0.2f
                        RoomHeightType.Any -> stairCount > 0.32f && stairCount < 0.51f
                    } }

                    if (isGoodHeightMap) {
                        roomElts.forEach { it.forEach { e -> e.tileSetMinHeight = e.heightStep } }
                        // heightStep is an Int, so > 0.6f means at least 1.
                        roomElts.forEach { it.forEach { e -> if (e.hasTile && e.heightStep > 0.6f) { return true } } }
                        return false
                    }
                }
            }
        }
    }

    /**
     * Returns null for a coord outside either index range instead of throwing.
     */
    operator fun Array<Array<RoomElt>>.get(coord: Coord): RoomElt? = getOrNull(coord.xx)?.getOrNull(coord.yy)
}
