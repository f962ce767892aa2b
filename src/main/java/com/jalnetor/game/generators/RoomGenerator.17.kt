/*
 * Works out the height layout of a room template's grid of elts in one pass. First every elt is
 * reset, and the tiled elts in the part of the grid that the symmetry flags leave free are
 * collected as candidates. An optional bridge is taken from the candidates, and then hill cells
 * are chosen from them, either at random or along the side given by the room's hill direction. The
 * remaining candidates are flat, and some of them are raised. Hills are grouped into connected
 * areas, which then get routes, raised peaks and doors, and a landmark may be placed. The free
 * part is finally mirrored onto the rest of the grid.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doWhileRnd
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import java.util.LinkedList

object RoomGenerator {

    /**
     * Changes roomTemplate.elts in place and always returns true. xSym mirrors the left half onto
     * the right and ySym mirrors the lower half onto the upper. diagSym copies each cell onto the
     * cell at the opposite point of the grid. Because of this, all random choices are made only in
     * the part that is later copied.
     */
    fun createHeightUrban(roomTemplate:RoomTemplate, roomInfo:DungeonFloorGenerator.RoomInfo?, roomTheme:DungeonFloorGenerator.Theme,
                          xSym:Boolean, ySym:Boolean, diagSym:Boolean, allowHighHill:Boolean
                          ):Boolean {
        val elts = roomTemplate.elts
        // The grid is treated as rectangular: xMax columns, each holding yMax elts.
        val xMax = elts.sizeOf(0)
        val yMax = elts.sizeOf(1)
        // These are the candidates for hills. Any candidate that is not turned into a bridge or a
        // hill stays flat ground.
        val nonPitOpenForHillElts = mutableListOf<RoomElt>()

        val allElts = mutableListOf<RoomElt>()
        allElts.clear()
        nonPitOpenForHillElts.clear()
        elts.forEach { col -> col.forEach { allElts.add(it) } }
        elts.forEachIndexed { x, col ->
            col.forEachIndexed { y, e ->
                e.inRoute = false
                for (i in 0 until 4) { e.createRoute[i] = false; e.createDoor[i] = false }
                e.tileSetType = FloorModel.ETileSetType.Ground
                // An elt is kept only in the part that survives mirroring. With xMax=5 and xSym
                // that is x<3, so column 2 maps onto itself. With diagSym and an odd yMax, only
                // the left half of the middle row is kept, because the mirroring below copies that
                // row across in x.
                if (e.hasTile
                        && (!xSym || x < (xMax + 1) / 2)
                        && (!ySym && !diagSym || y < (yMax + 1) / 2)
                        && (!diagSym || yMax % 2 != 1 || y != yMax / 2 || x <= (xMax - 1) / 2))
                    nonPitOpenForHillElts.add(e)
                e.tileSetMinHeight = 1
                e.heightStep = 1
                e.pit = false
                e.createBridgeX = false
                e.createBridgeY = false
                e.createLandmark = false
            }
        }
        // A bridge is tried only when there is no hill direction and no water, the theme allows
        // it, and a 0.6 ratio check passes.
        if ((roomInfo?.hillDir==null) && (roomInfo==null||!roomInfo.hasWater)
                && roomTheme.allowBridge && Randomizer.static.isInRatio(0.6f)) {
            var xx = -1;
            var yy = -1
            doWhileRnd({
                // Bridge along x on an elt whose x neighbours have tiles
                if (xMax < 3) return@doWhileRnd false
                xx = Randomizer.static.nextIntFromTo(1, xMax - 2)
                yy = Randomizer.static.nextIntFromTo(0, yMax - 1)
                val elt = elts[xx][yy]
                if (elts[xx - 1][yy].hasTile && elts[xx + 1][yy].hasTile
                        && nonPitOpenForHillElts.contains(elt)) {
                    elt.createBridgeX = true
                    nonPitOpenForHillElts.remove(elt)
                    return@doWhileRnd true
                }
                false
            }, {
                // Bridge along y on an elt whose y neighbours have tiles
                if (yMax < 3) return@doWhileRnd false
                yy = Randomizer.static.nextIntFromTo(1, yMax - 2)
                xx = Randomizer.static.nextIntFromTo(0, xMax - 1)
                val elt = elts[xx][yy]
                if (elts[xx][yy - 1].hasTile && elts[xx][yy + 1].hasTile
                        && nonPitOpenForHillElts.contains(elt)) {
                    elt.createBridgeY = true
                    nonPitOpenForHillElts.remove(elt)
                    return@doWhileRnd true
                }
                false
            })
            // This is called only when a bridge was attempted. It runs after the bridge flags are
            // set.
            roomTemplate.assignRoomStartPosAndSize()
        }

        // The target is fixed from the candidate count before any hills are taken from it.
        val tgtNumHill = nonPitOpenForHillElts.size
        val initHillProb = pick(0.24f, 0.49f, 0.51f) as Float
        var hills = mutableMapOf<Coord, RoomElt>()
        val hillDir = roomInfo?.hillDir
        if (hillDir==null) {
            // Random hill growth. A picked elt is rejected if, for some pair of adjacent
            // directions, both orthogonal neighbours are not hills but the diagonal between them
            // is, so hills never meet only at a corner. A rejected elt stays a candidate and may
            // be drawn again.
            while (true) {
                val elt = nonPitOpenForHillElts.getRandom()
                val openNotPit = elt != null && (0 until 4).any {
                    hills.getOrNull(elt.coord + ModelDir.get(it).toCoord()) == null
                            && hills.getOrNull(elt.coord + ModelDir.get((it + 1) % 4).toCoord()) == null
                            && hills.getOrNull(elt.coord + ModelDir.get(it).toCoord() + ModelDir.get((it + 1) % 4).toCoord()) != null
                }
                if (!openNotPit) {
                    nonPitOpenForHillElts.remove(elt)
                    hills[elt.coord] = elt
                }
                // The loop stops at whichever limit comes first. With 10 candidates and
                // initHillProb 0.49, it stops at 5 hills, since 5/10 is no longer below 0.49. The
                // other limit would be reached at 9 hills, since 9+1 >= 10.
                if (hills.size+1>=tgtNumHill || nonPitOpenForHillElts.isEmpty()) break
                if (!(hills.size.toFloat() / tgtNumHill < initHillProb)) break
            }
        } else {
            // Boundary elts on the hill side become hills
            val bdry = elts.getBdryElts(hillDir.v)
                    .withIndex()
            for (be in bdry) {
                if (nonPitOpenForHillElts.contains(be.value)) {
                    hills[be.value.coord] = be.value
                    nonPitOpenForHillElts.remove(be.value)
                }
            }
            // The same boundary query with an extra -1 argument adds a second set of boundary elts
            // to the hills. Only elts that are still candidates are used.
            val bdry2 = elts.getBdryElts(hillDir.v,-1)
                    .withIndex()
            for (be in bdry2) {
                if (nonPitOpenForHillElts.contains(be.value)) {
                    hills[be.value.coord] = be.value
                    nonPitOpenForHillElts.remove(be.value)
                }
            }
        }

        // Hills get height 4, or 5 when high hills are allowed. Flat candidates keep height 1.
        hills.values.forEach { it.heightStep = if (allowHighHill) 5 else 4 }
        nonPitOpenForHillElts.forEach { it.heightStep = 1 }
        // Make some of the flat elts higher
        if (roomInfo?.hasWater != true) {
            // Half of the flat candidates are raised, rounded at random. With 7 flat elts, either
            // 3 or 4 are raised. Each raised elt gains one step of height and one step of tile-set
            // minimum.
            val tgtSizeOfFlat = (nonPitOpenForHillElts.size + Randomizer.static.nextIntFromTo(0,1))/2
            nonPitOpenForHillElts.getRandom(tgtSizeOfFlat)?.forEach{
                it.heightStep++
                it.tileSetMinHeight++
            }
        }


        /* Find hill areas by Breadth-first search */
        val hillAreas1 = mutableListOf<MutableList<RoomElt>>()
        val hillAreas2 = mutableMapOf<Coord,MutableList<RoomElt>>()
        val openSet= LinkedList<RoomElt>()
        // This flood fill empties the hills map. hillAreas1 lists each 4-connected area, and
        // hillAreas2 maps each coord to the list of the area it belongs to.
        while (hills.isNotEmpty()) {
            val seed = hills.values.first()
            openSet.clear()
            val newHillArea = mutableListOf<RoomElt>()
            hillAreas1.add(newHillArea)
            openSet.add(seed)
            val dd= arrayOf(0,1,2,3)
            while (openSet.isNotEmpty()) {
                // Elts are removed from hills only when they are polled, not when they are queued.
                val elt = openSet.poll()
                newHillArea.add(elt)
                hillAreas2[elt.coord] = newHillArea //Add so that later we know which elements are part of a hill
                hills.remove(elt.coord)
                // Shuffling the directions randomises the order in which each area's list is
                // built. The order matters later, because the first boundary elt and the shuffled
                // picks depend on it.
                dd.shuffle()
                    for (d1 in 0 until 4) {
                        val d = dd[d1]
                        val adjacent = hills[elt.coord + ModelDir.get(d)]
                        if (adjacent != null) {
                            openSet.add(adjacent)
                        }
                    }
            }
        }
        for (hills in hillAreas2.values) {
            for (elt in hills)
                elt.tileSetType = FloorModel.ETileSetType.Hill
        }

        /* Create a route from one elt of each hill area towards a neighbour whose height differs by more than 2 */
        for (hills in hillAreas1) {
            // Each area gets at most one route. It starts from one random elt and goes in the
            // first direction that stays inside the kept part and leads to a neighbour whose
            // height differs by more than 2. For example, a hill at 4 next to flat ground at 1
            // differs by 3 and gets a route, while a hill at 4 next to raised flat ground at 2
            // differs by 2 and does not.
            val i = hills.shuffled().firstOrNull() ?: continue
            for (orth in 0 until 4) {
                val coord = i.coord + ModelDir.get(orth)
                if ((!xSym || coord.xx < (xMax + 1) / 2) && (!ySym && !diagSym || coord.yy < (yMax + 1) / 2)) {
                    val orthElt0 = elts.get(coord)
                    if (orthElt0 != null && Math.abs(orthElt0.heightStep - i.heightStep) > 2) {
                        i.createRoute[orth] = true
                        break
                    }
                }
            }
        }

        // Flatten the hill at a doorway when its whole boundary is hill or pit
        if (roomInfo!=null && roomTheme.outDoor) {
            for (dir in 0 until 4) {
                if (roomInfo.hasDoor[dir]) {
                    val bdryElts = elts.getBdryElts(dir)
                    val noHill = bdryElts.any {
                        hillAreas2.getOrNull(it.coord) == null && !elts[it.coord.xx][it.coord.yy].pit
                    }
                    // When every boundary elt on a door side is a hill or a pit, the hill area
                    // holding the first boundary elt is switched to the ground tile set. Its
                    // tile-set minimum is set to its own height.
                    if (!noHill) {
                        hillAreas2.getOrNull(bdryElts.getOrNull(0)?.coord)?.forEach {
                            it.tileSetType = FloorModel.ETileSetType.Ground
                            it.tileSetMinHeight = it.heightStep
                        }
                    }
                }
            }
        }

        // Set a few hills to be over other hills
        if (allowHighHill) {
            for (hills in hillAreas1) {
                // This runs only for areas with more than one elt. Areas of exactly 2 elts also
                // depend on the isInRatio(3f) check.
                if (hills.size>1 && (hills.size != 2 || !Randomizer.static.isInRatio(3f)) ) {
                    // The first shuffled elt that has no route yet and has a neighbour in the same
                    // area becomes the raised peak. At most one peak is made per area.
                    elt@ for (i in hills.shuffled()) {
                        if (i.createRoute[0] || i.createRoute[1] || i.createRoute[2] || i.createRoute[3])
                            continue
                        for (dir in 0 until 4) {
                            val orthElt0 = elts.get(i.coord + ModelDir.get(dir))
                            if (orthElt0!=null && hills.contains(orthElt0)) {
                                val delta = pick(4) as Int
                                // For a 2-elt area, a 0.5 ratio check can keep the other elt on
                                // the hill tile set. In all other cases, the rest of the area
                                // turns into ground with its tile-set minimum set to its height.
                                val allHill = if (hills.size>2) false else Randomizer.static.isInRatio(0.5f)
                                hills.forEach {
                                    if (it!=i) {
                                        if (!allHill) {
                                            it.tileSetType = FloorModel.ETileSetType.Ground
                                            it.tileSetMinHeight = it.heightStep
                                        }
                                    } else {
                                        it.tileSetType = FloorModel.ETileSetType.Hill

                                    }
                                }
                                i.heightStep += delta
                                // The peak's tile-set minimum drops by 2 but never goes below 1.
                                // Its route points at the neighbour in its own area that was found
                                // above.
                                i.tileSetMinHeight = Math.max(i.tileSetMinHeight-2,1)
                                i.createRoute[dir] = true
                                break@elt
                            }
                        }
                    }
                }
            }
        }
        if (roomInfo!=null) {
            for (dir in 0 until 4) {
                if (roomInfo.hasDoor[dir]) {
                    // Each door side gets exactly one door, placed on a random tiled boundary elt
                    // that is not a pit. Outdoor themes also exclude hill elts. No door is placed
                    // if no boundary elt qualifies.
                    val options = elts.getBdryElts(dir).filter { it.hasTile && !it.pit && (!roomTheme.outDoor || it.tileSetType!= FloorModel.ETileSetType.Hill) }
                    if (options.isNotEmpty()) options.getRandom().createDoor[dir] = true
                }
            }
        }
        if (roomTheme.allowLandmark && Randomizer.static.isInRatio(0.5f)) {
            // The landmark goes on the first elt, in random order, that is at least 3 by 3, has at
            // most one route and has no door. A room gets at most one landmark.
            for (i in allElts.shuffled()) {
                if (i.sizeX < 3 || i.sizeY < 3) continue
                if (i.createRoute.count { it }>1) continue
                if (i.createDoor.count { it }>0) continue
                i.createLandmark=true
                break
            }
        }
        if (xSym) {
            // With an odd xMax, the middle column is its own mirror, so it is copied onto itself.
            for (x in 0 until (xMax + 1) / 2) {
                for (y in 0 until yMax) {
                    val src = elts[x][y]
                    val dest = elts[xMax - x - 1][y]
                    dest.xMirror(src)
                }
            }
        }
        if (ySym) {
            for (x in 0 until xMax) {
                for (y in 0 until (yMax + 1) / 2) {
                    val src = elts[x][y]
                    val dest = elts[x][yMax - y - 1]
                    dest.yMirror(src)
                }
            }
        }
        if (diagSym) {
            for (x in 0 until xMax) {
                // Each cell in the lower rows is copied onto the cell at the opposite point of the
                // grid. With an odd yMax, the middle row is skipped here and handled below.
                for (y in 0 until yMax / 2) {
                    val src = elts[x][y]
                    val dest = elts[xMax - x - 1][yMax - y - 1]
                    dest.yMirrorFlip(src)
                }
            }
            // The middle row of an odd-height grid maps onto itself under the point reflection.
            // Its left half is therefore copied across in x, which matches the candidate rule at
            // the start.
            if (yMax % 2 == 1) {
                for (x in 0 until (xMax + 1) / 2) {
                    val src = elts[x][yMax / 2]
                    val dest = elts[xMax - x - 1][yMax / 2]
                    dest.xMirror(src)
                }
            }
        }

        return true;
    }

    /**
     * Returns true as soon as any 2x2 block has two cells on one diagonal that are both higher
     * than the two cells on the other diagonal, for example heights 5,1 over 1,5. Such high cells
     * touch only at a corner. The check looks at both diagonal directions, and cells off the grid
     * count as missing, so those blocks are skipped.
     */
    fun hasDiagonalWeirdness(roomElts: Array<Array<RoomElt>>):Boolean {
        for (x in 0 until roomElts.sizeOf(0)) {
            for (y in 0 until roomElts.sizeOf(1)) {
                val e00 = roomElts.getOrNull(x)?.getOrNull(y)
                val e10 = roomElts.getOrNull(x+1)?.getOrNull(y)
                val e01 = roomElts.getOrNull(x)?.getOrNull(y+1)
                val e0i1 = roomElts.getOrNull(x)?.getOrNull(y-1)
                val e11 = roomElts.getOrNull(x+1)?.getOrNull(y+1)
                val e1i1 = roomElts.getOrNull(x+1)?.getOrNull(y-1)
                // The first test uses the block that extends up to y+1. The second test uses the
                // mirrored block that extends down to y-1.
                if (e00!=null && e01!=null && e10!=null && e11!=null
                        && e00.heightStep>e10.heightStep && e00.heightStep>e01.heightStep
                        && e11.heightStep>e10.heightStep && e11.heightStep>e01.heightStep) {
                    return true;
                } else
                    if (e00!=null && e0i1!=null && e10!=null && e1i1!=null
                            && e00.heightStep>e10.heightStep && e00.heightStep>e0i1.heightStep
                            && e1i1.heightStep>e10.heightStep && e1i1.heightStep>e0i1.heightStep) {
                        return true;
                    }
            }
        }
        return false
    }


    /**
     * Calls func for every cell, with x in the outer loop. The row length is taken from sizeOf(1),
     * so a jagged grid is not handled.
     */
    inline fun <T> Array<Array<T>>.forEachCoord(func:(x:Int,y:Int)->Unit) {
        for (x in 0 until sizeOf(0)) {
            for (y in 0 until sizeOf(1)) {
                func(x,y)
            }
        }
    }
}
