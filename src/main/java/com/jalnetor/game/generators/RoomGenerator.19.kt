/*
 * Builds a grid of room elements and turns height-step differences between neighbouring elements
 * into slopes and stairs. RoomTemplate stores its elements in a two-dimensional array indexed
 * [x][y]. assignRoomStartPosAndSize then turns their sizes into start offsets and a total room
 * size, so it must run after every element's size is set. Each RoomElt holds a height step and
 * four route flags: createRouteTo sets a neighbour's step relative to its own, and the slope and
 * stair methods later reshape the boundary floors the room returns for a direction, marking
 * changed floors as routes. Random choices come from Randomizer.static, so the layout depends on
 * that generator's state.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel.EReservedType
import com.jalnetor.game.model.FloorModel.ETileSetType
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

// Room-element helpers that build slopes, stairs and routes between neighbouring
// elements, plus the room template that lays out element positions.
object RoomGenerator {
    class RoomTemplate {
        var hasDoor = BooleanArray(4)
        var createWaterFall = BooleanArray(4)
        var xx = 0
        var yy = 0
        var realRoomSize = 0
        /**
         * elts is lateinit, so get, assignRoomStartPosAndSize and the size getters throw if they
         * run before it is assigned.
         */
        lateinit var elts: Array<Array<RoomElt>>
        var hasWater = false
        var roomSizeX = 0
        var roomSizeY = 0

        /**
         * Both lookups go through getOrNull with safe calls, so a null column ends the chain as
         * null instead of dereferencing it; the Coord overload also turns a null coord into null.
         */
        operator fun get(xx: Int, yy: Int): RoomElt? {
            return elts.getOrNull(xx)?.getOrNull(yy)
        }

        operator fun get(coord: Coord?): RoomElt? {
            return if (coord != null) get(coord.xx, coord.yy) else null
        }

        /**
         * Walks column by column, giving each element the running sum of the sizes before it. For
         * example, with column widths 3 and 5 and row heights 2 and 4, elts[1][1] starts at (3,2),
         * roomSizeX becomes 8 and roomSizeY becomes 6. An empty grid leaves both sizes at 0.
         */
        fun assignRoomStartPosAndSize(){
            var startX = 0
            var startY = 0

            val sizeX = sizeOf(elts,0)
            val sizeY = sizeOf(elts,1)
            for (x in 0 until sizeX)
            {
                // startY restarts for every column, so roomSizeY ends as the summed height of the
                // last column walked.
                startY = 0
                for (y in 0 until sizeY){
                    val elt = elts[x][y]
                    elt.roomStartX = startX
                    elt.roomStartY = startY
                    startY+=elt.sizeY
                }
                // A column's width is read from its row-0 element only; widths of the other rows
                // in that column do not affect startX.
                startX += elts[x][0].sizeX
            }
            roomSizeX = startX
            roomSizeY = startY

        }

        fun getEltSizeX() : Int{
            return sizeOf(elts,0)
        }
        fun getEltSizeY() : Int{
            return sizeOf(elts,1)
        }


    }

    enum class RoomHeightType{
        Plain, Middle, Hill, Any
    }

    class RoomElt
    {

        var sizeX = 0

        var sizeY = 0

        var includedInRoom = false

        var inRoute = false

        private var tileSetMinHeight = 1

        var tileSetType = ETileSetType.Ground

        // heightStep is the level the slope and stair methods subtract from a neighbour's step;
        // the size of that difference decides how many intermediate floors get built.
        private var heightStep = 0

        var hasTile = false

        // Four route flags indexed by the dirN passed to createRouteTo; xMirror exchanges entries
        // 0 and 2, and yMirror exchanges entries 1 and 3.
        private var createRoute = BooleanArray(4)

        private var pit = false

        private var createLandmark = false

        private var createBridgeX = false

        private var createBridgeY = false


        // Copies every field from other one by one, so the two elements never share the
        // createRoute array; only route flags 0 and 2 trade places.
        fun xMirror(other: RoomElt)
        {
            sizeX = other.sizeX
            sizeY = other.sizeY
            includedInRoom = other.includedInRoom
            hasTile = other.hasTile
            inRoute = other.inRoute

            createRoute[0] = other.createRoute[2]
            createRoute[2] = other.createRoute[0]
            createRoute[1] = other.createRoute[1]
            createRoute[3] = other.createRoute[3]

            tileSetMinHeight = other.tileSetMinHeight
            tileSetType = other.tileSetType
            pit = other.pit
            createBridgeX = other.createBridgeX
            createBridgeY = other.createBridgeY
            heightStep = other.heightStep
            createLandmark = other.createLandmark

        }

        // Applies the same 0/2 route swap as xMirror but does not assign inRoute, so this element
        // keeps its current inRoute value.
        fun xMirrorFlip(other: RoomElt)
        {
            sizeX = other.sizeX
            sizeY = other.sizeY
            includedInRoom = other.includedInRoom
            hasTile = other.hasTile

            createRoute[0] = other.createRoute[2]
            createRoute[2] = other.createRoute[0]
            createRoute[1] = other.createRoute[1]
            createRoute[3] = other.createRoute[3]

            tileSetMinHeight = other.tileSetMinHeight
            tileSetType = other.tileSetType
            pit = other.pit
            createBridgeX = other.createBridgeX
            createBridgeY = other.createBridgeY
            heightStep = other.heightStep
            createLandmark = other.createLandmark

        }

        // Copies other with route flags 1 and 3 exchanged and flags 0 and 2 kept.
        fun yMirror(other: RoomElt)
        {
            sizeX = other.sizeX
            sizeY = other.sizeY
            includedInRoom = other.includedInRoom
            hasTile = other.hasTile
            inRoute = other.inRoute

            createRoute[0] = other.createRoute[0]
            createRoute[2] = other.createRoute[2]
            createRoute[1] = other.createRoute[3]
            createRoute[3] = other.createRoute[1]

            tileSetMinHeight = other.tileSetMinHeight
            tileSetType = other.tileSetType
            pit = other.pit
            createBridgeX = other.createBridgeX
            createBridgeY = other.createBridgeY
            heightStep = other.heightStep
            createLandmark = other.createLandmark

        }

        // Exchanges both route pairs, 0 with 2 and 1 with 3, while copying all the other fields.
        fun yMirrorFlip(other: RoomElt)
        {
            sizeX = other.sizeX
            sizeY = other.sizeY
            hasTile = other.hasTile
            includedInRoom = other.includedInRoom
            inRoute = other.inRoute

            createRoute[0] = other.createRoute[2]
            createRoute[2] = other.createRoute[0]
            createRoute[1] = other.createRoute[3]
            createRoute[3] = other.createRoute[1]

            tileSetMinHeight = other.tileSetMinHeight
            tileSetType = other.tileSetType
            pit = other.pit
            createBridgeX = other.createBridgeX
            createBridgeY = other.createBridgeY
            heightStep = other.heightStep
            createLandmark = other.createLandmark

        }
        // Sets only this element's flag for dirN; the destination's own route flags are left
        // alone. Example: heightStep 2 and dStep -3 give max(-3, -1) = -1, so to.heightStep
        // becomes 1. heightStep 0 and dStep 0 give max(0, 1) = 1.
        fun createRouteTo(to: RoomElt, dStep: Int, dirN: Int){
            // keeps the destination's height step at 1 or more
            val actualHeightStep = max(dStep, 1-heightStep)

            to.heightStep = heightStep + actualHeightStep
            createRoute[dirN] = true
        }
 

        // Resets sizes, membership flags, route flags, height step, tile-set fields, pit and
        // bridge flags to their starting values so the element can be reused.
        fun clear()
        {
            heightStep = 0
            sizeX = 0
            sizeY = 0
            hasTile = false
            includedInRoom = false
            inRoute = false
            for (i in 0..3)
            {
                createRoute[i] = false
            }
            tileSetMinHeight = 1
            tileSetType = ETileSetType.Ground
            pit = false

            createBridgeX = false
            createBridgeY = false

        }

        // Hill falls back to the theme's normal tile set when the high one is null; the result is
        // nullable, so callers must handle a missing name.
        fun getTileSetName(room: Room) : String?{
            return when (tileSetType) {
              ETileSetType.Hill -> room.theme.highTileSetName?: room.theme.normalTileSetName
              ETileSetType.Ground -> room.theme.normalTileSetName
              ETileSetType.Alt -> room.theme.normalAltTileSetName
          }
        }

        // When Global.assets.tileSetMap is null, the safe call returns null without a lookup.
        fun getTileSet(room: Room) : DungeonFloorGenerator.Theme.TileSet? {
            return Global.assets.tileSetMap?.getOrNull(getTileSetName(room))
        }

        fun clearRoute(){
            for (i in 0..3)
            {
                createRoute[i] = false
            }

        }

         // Chooses a shaping strategy from heightStepDiff = nearHeightStep - heightStep.
         // Differences of 4 or more, and exactly -4, reserve the boundary rows at offsets 1 and -1
         // as routes, then raise or lower floors at the boundary, one third and two thirds along.
         // A difference of ±3 calls createSlope 30% of the time; otherwise it changes floors at
         // the boundary and halfway along.
         fun createSlopeLegacy(room: Room, dirN: Int, nearHeightStep:Int){
             val heightStepDiff = nearHeightStep - heightStep

             val bdrySize = bdrySize(dirN)
             val floors0 = getBdryFloors(room, dirN, 0)
             val floors1 = getBdryFloors(room, dirN, 1)
             val floorsN1 = getBdryFloors(room, dirN, -1)
             when {
                 heightStepDiff in 4..Int.MAX_VALUE -> {
                     floors1?.forEach { it?.reservedType = EReservedType.ERoute }
                     floorsN1?.forEach { it?.reservedType = EReservedType.ERoute }

                     this.raiseFloors(room, dirN)

                     this.raiseFloors(room, dirN, 0, bdrySize / 3)

                     this.raiseFloors(room, dirN, 0, bdrySize * 2 / 3)
                 }
                 heightStepDiff == 3 -> {
                     if (Randomizer.static.isInRatio(0.3f)){
                         createSlope(room,dirN,nearHeightStep)
                     }
                     else{
                         floors1?.forEach { it?.reservedType = EReservedType.ERoute }
                         floorsN1?.forEach { it?.reservedType = EReservedType.ERoute }
                         this.raiseFloors(room, dirN)
                         this.raiseFloors(room, dirN, 0, bdrySize / 2)

                     }
                 }
                 -2 <= heightStepDiff && heightStepDiff < 3 -> {
                     // A small difference becomes one midpoint height, e.g. steps 1 and 3 give
                     // (1+3)/2 = 2, plus bottomHeightStep - 1, applied with offset 0 and index
                     // bdrySize / 2.
                     this.changeHeight(room,dirN, (heightStep + nearHeightStep) / 2 + bottomHeightStep - 1, 0, bdrySize / 2)
                 }
                 heightStepDiff == -3 -> {
                     if (Randomizer.static.isInRatio(0.3f)){
                         createSlope(room,dirN,nearHeightStep)
                     }
                     else{
                         floors1?.forEach { it?.reservedType = EReservedType.ERoute }
                         floorsN1?.forEach { it?.reservedType = EReservedType.ERoute }

                         this.lowerFloors(room, dirN)
                         this.lowerFloors(room,dirN,0, bdrySize / 2)
                     }
                 }
                 heightStepDiff == -4 -> {
                     floors1?.forEach { it?.reservedType = EReservedType.ERoute }
                     floorsN1?.forEach { it?.reservedType = EReservedType.ERoute }

                     this.lowerFloors(room, dirN)
                     this.lowerFloors(room, dirN, 0, bdrySize / 3)
                     this.lowerFloors(room, dirN, 0, bdrySize * 2 / 3)
                 }
             }

        }

        // Returns at once when the boundary row at offset 0 is null. The slope uses one row per
        // intermediate height, starting at row -floorCount/2. Example: heightStep 1,
        // nearHeightStep 5 → floorCount 3, so rows -1, 0 and 1 get steps 2, 3 and 4 (each plus
        // bottomHeightStep - 1). A difference of 0 or ±1 changes nothing.
        fun createSlope(room: Room, dirN: Int, nearHeightStep:Int, preferredWidth: Int? = null){
            getBdryFloors(room, dirN, 0)?:return
            val floors1 = getBdryFloors(room, dirN, 1)
            val floorsN1 = getBdryFloors(room, dirN, -1)


            var startIndex: Int
            var endIndex: Int
            val actualBdrySize: Int = bdrySize(dirN)

            // centre the slope on the boundary when the boundary is wider than preferredWidth
            if (preferredWidth != null && actualBdrySize > preferredWidth){
                // Example: boundary 10 and preferredWidth 4 give startIndex 3 and endIndex 7, so
                // the slope covers indices 3 to 6.
                startIndex = (actualBdrySize-preferredWidth)/2
                endIndex = startIndex+preferredWidth

            }
            else {
                startIndex = 0
                endIndex = actualBdrySize
            }

            val heightStepDiff = nearHeightStep - heightStep

            val direction = heightStepDiff.sign

            val floorCount = abs(heightStepDiff) - 1
            if (floorCount> 2) {
                // Slopes needing more than two intermediate floors first reserve the whole of rows
                // 1 and -1 as routes, beyond the slope's own width.
                floors1?.forEach { it?.reservedType = EReservedType.ERoute }
                floorsN1?.forEach { it?.reservedType = EReservedType.ERoute }

            }

            if (floorCount>0){
                for (i in 0 until floorCount){
                    val floors = getBdryFloors(room, dirN, -floorCount/ 2 + i)
                    floors?.subList(startIndex,endIndex)?.forEach {
                        // ERoute is only set when changeHeight returns a non-null floor.
                        it?.changeHeight(heightStep+direction*(i+1)+bottomHeightStep-1,room,true)?.reservedType = EReservedType.ERoute
                    }
                }
            }

        }

        // Lowers or raises single floors along the boundary from one end, or from the other when
        // reverse is set, assigning steps that count back from nearHeightStep: the first floors
        // get nearHeightStep - direction1. Several floors can share a step, because the count
        // advances only on a random hit. Unlike createSlope and createStairs, the floors are not
        // marked ERoute.
        fun createSlope2(room: Room, dirN: Int, nearHeightStep:Int, reverse:Boolean = false){
            val floors0 = getBdryFloors(room, dirN, 0)
            val floors1 = getBdryFloors(room, dirN, 1)
            val floorsN1 = getBdryFloors(room, dirN, -1)
            val heightStepDiff = nearHeightStep - heightStep

            val direction1 = heightStepDiff.sign
            val floorCount = abs(heightStepDiff) - 1

            if (floorCount>0 && floors0!=null) {

                val n = floors0.size
                var startIndex = 0
                if (reverse) {
                    startIndex = n - 1
                }
                var index = startIndex
                var floors = getBdryFloors(room, dirN, 0)
                var direction = 1
                if (reverse){
                    direction = -1
                }
                var level = 0

                var missCount = 0
                var foundCount = 1
                // walk back and forth along the boundary rows, moving inward at each turn
                while(foundCount<=floorCount){
                    // Running off either end of the row steps to the next row inward (level
                    // decreases) and reverses the walk direction.
                    if (index < 0) {
                        level --
                        floors = getBdryFloors(room, dirN, level)
                        index = 0
                        direction = 1
                    } else if (index >= n) {
                        level --
                        floors = getBdryFloors(room, dirN, level)
                        index = n-1
                        direction = -1
                    }

                    floors?.get(index)?.changeHeight(nearHeightStep-direction1*foundCount+bottomHeightStep-1,room,true)
                    index+=direction

                    // The hit chance rises with consecutive misses: 1/3, then 2/3, then 1.
                    // missCount is reset only once the walk has reached row -1 or beyond, so on
                    // row 0 the raised chance persists.
                    if (Randomizer.static.isInRatio((1+missCount)/3f)){
                        foundCount ++
                        if (level<=-1) {
                            missCount = 0
                        }
                    }
                    else{
                        missCount ++
                    }
                }
            }

        }

        // Places exactly one floor per intermediate step, zigzagging across boundary rows toward
        // row 0. lastStep = absDiff - 2 fixes the starting row and index. Example: n = 4 and a
        // difference of 6 give lastStep 4, index 0 and level -1. Step 1 lands on row -1 at index
        // 0, then the walk turns and places steps 2 to 5 on row 0 at indices 0 to 3. Each floor
        // gets heightStep + direction1 * (i + 1), plus bottomHeightStep - 1.
        fun createStairs(room: Room, dirN: Int, nearHeightStep:Int, reverse:Boolean = false){
            val floors0 = getBdryFloors(room, dirN, 0)
            val floors1 = getBdryFloors(room, dirN, 1)
            val floorsN1 = getBdryFloors(room, dirN, -1)
            val heightStepDiff = nearHeightStep - heightStep

            val direction1 = heightStepDiff.sign
            val absDiff = abs(heightStepDiff)
            val floorCount = absDiff - 1

            if (floorCount>0 && floors0!=null) {

                val n = floors0.size
                val lastStep = absDiff - 2
                var index = lastStep % n
                if (reverse) {
                    index = n - 1 - index
                }
                var level = 0 - lastStep / n
                var floors = getBdryFloors(room, dirN, level)
                var direction = -1
                if (reverse){
                    direction = 1
                }

                // zigzag along the boundary rows, one step per floor, moving a row at each turn
                for (i in 0 until floorCount) {
                    // Leaving the row at either end moves one row toward offset 0 and reverses the
                    // walk direction.
                    if (index < 0) {
                        level ++
                        floors = getBdryFloors(room, dirN, level)
                        index = 0
                        direction = 1
                    } else if (index >= n) {
                        level ++
                        floors = getBdryFloors(room, dirN, level)
                        index = n-1
                        direction = -1
                    }
                    val floor = floors?.get(index)
                    if (floor != null) {
                        floor.changeHeight(heightStep + direction1 * (i + 1) + bottomHeightStep - 1, room, true)?.reservedType = EReservedType.ERoute

                        // keep the neighbours of the first and last step free as route
                        if (i == 0 || i == lastStep) {
                            for (k in 0 until 4) {
                                // Each of the four ModelDir neighbours is looked up through
                                // room[...]; a neighbour found there with hStepDiff at most 1 from
                                // this floor is reserved as a route.
                                val p = room[floor.coord.plus(ModelDir[k])]
                                if (floor.hStepDiff(p) <= 1 && p != null)
                                    p.reservedType = EReservedType.ERoute
                            }
                        }
                    }
                    index+=direction
                }
            }

        }
    }
}
