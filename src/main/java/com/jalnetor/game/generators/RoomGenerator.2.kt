/*
 * Builds three fixed rooms (corruption, town entrance and final boss) from named room data, and
 * places doors, start positions and ponds on a room's floor grid. The three door and start methods
 * share one scan: for a direction index 0 to 3 they walk the row or column just outside the grid
 * (x = SIZE_X, y = SIZE_Y, x = -1 or y = -1). A cell is a candidate when its neighbour toward the
 * inside is a normal floor. The candidate list is then trimmed at both ends, and one entry is
 * picked, either the first or a random one. The pond routine and the valley check work only on
 * heights and have no link to the door code.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.devices.DoorDevice
import java.util.LinkedList

object RoomGenerator {

    /**
     * Holds room template grids keyed by an Int. It is a var, so any caller can swap the whole
     * map; it starts empty.
     */
    var templates: Map<Int, Array<Array<IntArray>>> = HashMap()

    /**
     * Every `!!` lookup throws a NullPointerException if the named room data or dungeon info is
     * not loaded. The room always sits at coord (0, 0) and is marked CORRUPTED.
     */
    fun createCorruptionRoom(dungeon: Dungeon): Room {
        val roomData = Global.assets.roomDataMap["CorruptionRoom"]!!
        val room = Room(roomData, dungeon, dungeon.dungeonDifficulty, null, null, Global.assets.dungeonInfoMap["catacomb"]!!)

        room.coord = Coord(0, 0)
        room.type = DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED

        room.baseClimate = Room.EClimate.None
        room.climate = Room.EClimate.None
        room.baseTemperature = Room.ETemperature.Normal
        // This runs after baseTemperature is assigned, so the room is pushed to Normal at once
        // instead of drifting there.
        WeatherManager.changeTemperatureInstantly(room, room.baseTemperature, true)

        // The theme is copied before its fields are reassigned, so the dungeon's default theme
        // object keeps its own colour, brightness and music.
        val theme : DungeonFloorGenerator.Theme = dungeon.info.defaultTheme.copy()
        theme.run {
            backgroundColor = arrayOf(0.7f, 0f, 0.2f)
            ambientSoundName = null
            brightness = 0.85f
            battleMusicName = "corruption_battle.ogg"
        }
        room.theme = theme

        return room
    }

    /**
     * Has no owning dungeon; the null is passed on to Room with a fixed difficulty of 1 and the
     * ruin dungeon info.
     */
    fun createTownEntrance(): Room {
        val roomData = Global.assets.roomDataMap["TownEntrance"]!!

        val dungeon : Dungeon? = null
        val room = Room(roomData, dungeon, 1, null, null, Global.assets.dungeonInfoMap["ruin"]!!)

        room.coord = Coord(0, 0)
        room.type = DungeonFloorGenerator.RoomInfo.ERoomType.TOWN_ENTRANCE

        room.baseClimate = Room.EClimate.None
        room.climate = Room.EClimate.None
        // Pour type and hazard are cleared on top of climate, so the town entrance gets no weather
        // effects from the ruin info.
        room.pourType = Dungeon.DungeonInfo.EPourType.None
        room.baseTemperature = Room.ETemperature.Normal
        room.envHazardName = "None"
        WeatherManager.changeTemperatureInstantly(room, room.baseTemperature, true)

        return room
    }

    fun createBossRoom(dungeon: Dungeon): Room {
        val roomData = Global.assets.roomDataMap["NogRoom"]!!
        val room = Room(roomData, dungeon, dungeon.dungeonDifficulty, null, null, Global.assets.dungeonInfoMap["catacomb"]!!)

        room.coord = Coord(0, 0)
        room.type = DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS

        // Four null entries, one per direction index, so no direction gets a door here.
        setDoorsAndWalls(room, arrayOfNulls(4))

        room.baseClimate = Room.EClimate.None
        room.climate = Room.EClimate.None
        room.baseTemperature = Room.ETemperature.Normal
        WeatherManager.changeTemperatureInstantly(room, room.baseTemperature, true)

        val theme : DungeonFloorGenerator.Theme = dungeon.info.defaultTheme.copy()
        theme.run {
            backgroundColor = arrayOf(0.7f, 0f, 0.2f)
            ambientSoundName = null
            brightness = 0.7f
            battleMusicName = "boss_battle.ogg"
        }
        room.theme = theme

        return room
    }

    /**
     * Returns the floor inside the room that sits directly behind the placed door. Returns null
     * when doorType is null or no edge cell qualifies, and also when the door cell already exists
     * but the cell behind it is empty. doorDir must be 0 to 3, or it throws.
     */
    fun setDoor(room: Room, doorType: DoorDevice.EDoorType?, doorDir: Int, destCoord: Coord?, preferredFloor: FloorModel? = null, symDiag : Boolean = false): FloorModel? {
        if (doorType==null) return null
        var availFloor : FloorModel? = null

        val dir = ModelDir.get(doorDir)
        val dirOpp = dir.opposite()

        // A usable preferredFloor skips the edge scan: the door goes one step from it in the door
        // direction.
        val doorCoord:Coord = if (preferredFloor!=null && preferredFloor.isNormalFloor){
            Coord(preferredFloor.coord).plus(dir)
        } else {

            val avails: MutableList<Coord> = ArrayList()
            var startX = 0
            var startY = 0
            var count = 0
            var stepX = 0
            var stepY = 0

            when (doorDir) {
                0 -> {
                    startX = room.SIZE_X
                    stepX = 0
                    startY = 0
                    count = room.SIZE_Y
                    stepY = 1
                }
                1 -> {
                    startX = 0
                    count = room.SIZE_X
                    stepX = 1
                    startY = room.SIZE_Y
                    stepY = 0
                }
                2 -> {
                    startX = -1
                    stepX = 0
                    startY = 0
                    count = room.SIZE_Y
                    stepY = 1
                }
                3 -> {
                    startX = 0
                    count = room.SIZE_X
                    stepX = 1
                    startY = -1
                    stepY = 0
                }
                else -> throw Exception("Door direction can only be 0 until 4")
            }

            var x = startX
            var y = startY
            for (i in 0 until count) {
                val model = room[x, y]
                val newCoord = Coord(x, y)

                val prevModel = room[newCoord.plus(dirOpp)]
                // A candidate is kept only if the cell one step back toward the room (dirOpp) is a
                // normal floor. The scanned cell itself is usually empty because it lies outside
                // the grid.
                if (prevModel != null && prevModel.isNormalFloor) {
                    avails.add(newCoord)
                }

                x += stepX
                y += stepY
            }
            if (avails.isEmpty()) return null

            //keep the door off the ends of the wall.
            if (avails.size>=3){
                avails.removeAt(0)
                avails.removeAt(avails.size-1)
            } else if (avails.size >= 2){
                avails.removeAt(0)
            }

            // symDiag makes the pick deterministic: it takes the first remaining candidate rather
            // than a random one.
            if (symDiag) avails[0] else avails.getRandom()
        }

        var doorFloor : FloorModel? = room[doorCoord]
        val prevModel = room[doorCoord.plus(dirOpp)]

        // An empty door cell is filled with a new floor built from the neighbour behind it and
        // turned to face back into the room. If that neighbour is missing, nothing is created and
        // no door is set.
        if ((doorFloor == null) && (prevModel != null)) {
            doorFloor = FloorModel(doorCoord.xx, doorCoord.yy, prevModel)
            doorFloor.modelDir = dirOpp
            room[doorCoord.xx, doorCoord.yy] = doorFloor
        }

        if (doorFloor!=null) {
            room.setDoor(doorDir, doorFloor, destCoord, doorType)
            availFloor = prevModel

            // The two cells on either side of the door, across the door's facing, are each told to
            // set a column. Each passes the cell in front of it along its own modelDir.
            val dirR90 = doorFloor.modelDir.rotate90(1)
            val modelR90 = room[doorFloor.pos + dirR90]
            val modelR270 = room[doorFloor.pos + dirR90.opposite()]

            modelR90?.also { mr90  -> mr90.setColumn(room, room[mr90.pos + mr90.modelDir])}
            modelR270?.also { mr270 -> mr270.setColumn(room, room[mr270.pos + mr270.modelDir])}
        }

        return availFloor
    }

    /**
     * Records and returns the floor a player starts on when entering through doorDir. Unlike
     * setDoor, the candidates here are the inside cells themselves: each edge coordinate is
     * stepped once inward.
     */
    fun setStartPosition(room: Room, doorDir: Int, preferredFloor: FloorModel? = null, symDiag: Boolean = false) : FloorModel? = with(room){
        val dir: ModelDir = ModelDir.get(doorDir).opposite()

        val avails: MutableList<Coord> = ArrayList()
        var startX = 0
        var startY = 0
        var count = 0
        var stepX = 0
        var stepY = 0

        when (doorDir) {
            0 -> {
                startX = SIZE_X
                stepX = 0
                startY = 0
                count = SIZE_Y
                stepY = 1
            }
            1 -> {
                startX = 0
                count = SIZE_X
                stepX = 1
                startY = SIZE_Y
                stepY = 0
            }
            2 -> {
                startX = -1
                stepX = 0
                startY = 0
                count = SIZE_Y
                stepY = 1
            }
            3 -> {
                startX = 0
                count = SIZE_X
                stepX = 1
                startY = -1
                stepY = 0
            }
            else -> throw Exception("Door direction can only be 0 until 4")
        }

        var x = startX
        var y = startY
        for (i in 0 until count) {
            val doorCoord = Coord(x, y) + dir

            val dorModel = this[doorCoord]
            if (dorModel != null && dorModel.isNormalFloor) {
                avails.add(doorCoord)
            }

            x += stepX
            y += stepY
        }
        // The scan must find at least one normal floor even when preferredFloor is given, because
        // the exception is thrown before the preferred floor is looked at.
        if (avails.isEmpty()) throw Exception("Door cannot be made. Something's wrong")
        //keep the start off the ends of the wall.
        if (avails.size>=3){
            avails.removeAt(0)
            avails.removeAt(avails.size-1)
        } else if (avails.size >= 2){
            avails.removeAt(0)
        }

        // A non-null preferredFloor is stored as given, without checking that it is on this edge
        // or is a normal floor.
        var availFloor : FloorModel? = preferredFloor

        if (availFloor == null) {
            val doorCoord: Coord = if (symDiag) avails[0] else avails.getRandom()
            availFloor = this[doorCoord]
        }

        // Overwrites any start position already stored for this direction.
        startPositions[doorDir] = availFloor

        availFloor
    }

    /**
     * Works like setDoor, but fails by throwing instead of returning null. It also builds the door
     * cell from scratch, links it to destRoom.coord, and reserves nearby cells. Here dir points
     * into the room, so dir.opposite() is the door direction.
     */
    fun setQuestRoomDoor(room: Room, doorDir: Int, destRoom: Room, preferredFloor: FloorModel? = null, doorToHidden : Boolean = false, symDiag: Boolean = false) : FloorModel? = with(room){
        val dir = ModelDir.get(doorDir).opposite()

        val doorCoord:Coord = if (preferredFloor!=null && preferredFloor.isNormalFloor){
            Coord(preferredFloor.coord).plus(dir.opposite())
        } else {

            val avails : MutableList<Coord> = ArrayList()
            var startX = 0
            var startY = 0
            var count = 0
            var stepX = 0
            var stepY = 0

            when (doorDir) {
                0 -> {
                    startX = SIZE_X
                    stepX = 0
                    startY = 0
                    count = SIZE_Y
                    stepY = 1
                }
                1 -> {
                    startX = 0
                    count = SIZE_X
                    stepX = 1
                    startY = SIZE_Y
                    stepY = 0
                }
                2 -> {
                    startX = -1
                    stepX = 0
                    startY = 0
                    count = SIZE_Y
                    stepY = 1
                }
                3 -> {
                    startX = 0
                    count = SIZE_X
                    stepX = 1
                    startY = -1
                    stepY = 0
                }
                else -> throw Exception("Door direction can only be 0 until 4")
            }

            var x = startX
            var y = startY
            for (i in 0 until count) {
                val model = this[x, y]
                val newCoord = Coord(x, y)

                val modelTarg = this[newCoord.plus(dir)]
                if (modelTarg != null && modelTarg.isNormalFloor) {
                    avails.add(newCoord)
                }

                x += stepX
                y += stepY
            }
            // An empty candidate list is treated as a broken room layout, not as a door that can
            // be skipped.
            if (avails.isEmpty()) throw Exception("Door cannot be made. Something's wrong")

            //keep the door off the ends of the wall.
            if (avails.size>=3){
                avails.removeAt(0)
                avails.removeAt(avails.size-1)
            } else if (avails.size >= 2){
                avails.removeAt(0)
            }

            if (symDiag) avails[0] else avails.getRandom()
        }

        var availFloor : FloorModel? = this[doorCoord]

        if (availFloor == null) {
            // A missing door cell becomes a new normal floor with fixed values 0f and 5f, not a
            // copy of its neighbour. It faces dir, back into the room.
            availFloor = FloorModel(doorCoord.xx, doorCoord.yy, 0f, 5f, FloorModel.EFloorType.NormalFloor, this)
            availFloor.modelDir = dir
            this[doorCoord.xx, doorCoord.yy] = availFloor
        }

        // doorToHidden picks the Hidden door type; otherwise the door is NextRoom.
        setDoor(doorDir, availFloor, destRoom.coord, if (doorToHidden) DoorDevice.EDoorType.Hidden else DoorDevice.EDoorType.NextRoom)

        val dirR90 = availFloor.modelDir.rotate90(1)
        val modelR90 = this[availFloor.pos + dirR90]
        val modelR270 = this[availFloor.pos + dirR90.opposite()]

        modelR90?.also { mr90  -> mr90.setColumn(room, this[mr90.pos + mr90.modelDir])}
        modelR270?.also { mr270 -> mr270.setColumn(room, this[mr270.pos + mr270.modelDir])}

        //no start near it.
        val dir90 = ModelDir.get(doorDir).opposite()
        val nearModel = availFloor.nearFloor(dir90, this)
        if (nearModel!=null) {
            val starts = getStartPositionsWithRemove(nearModel, dir90, 8)
            for (start in starts) {
                start.reservedType = FloorModel.EReservedType.EStartPosition
            }
        }

        availFloor
    }

    /**
     * With water, carves ponds into the lowest floors and then raises every other floor, so the
     * ponds end up one step lower. Without water, every floor is raised.
     */
    fun raiseFloorsForFond(room : Room, hasWater: Boolean, waterAmountMin : Float = 0.25f, waterAmountMax : Float = 0.30f): Unit = with(room) {
        val models : List<FloorModel> = floors.map { it.value }

        if (hasWater) {
            // Example: 200 floors and a fraction of 0.27 give 54 floors to pond.
            val testAmount: Float = Randomizer.static.nextFloatFromTo(waterAmountMin, waterAmountMax)
            var pondAmount: Int = (models.size * testAmount).toInt()
            val modelHStep = models.minOf { it.modelHeight.hStep }
            //all models that is equal or less than the lowest.
            val lowermostModels: MutableList<FloorModel> = models.filter { it.modelHeight.hStep <= modelHStep }.toMutableList()

            // Ponds are made only when the lowest floors outnumber the pond target. Otherwise the
            // method returns below without raising any floor, even though water was asked for.
            if (lowermostModels.size > pondAmount) {
                val pondedFloors: LinkedList<FloorModel> = LinkedList()

                do {
                    val model = lowermostModels.getRandom()
                    // In a do-while, continue jumps to the loop condition, so a noWater floor is
                    // dropped and the loop goes on while candidates remain.
                    if (model.noWater) {
                        lowermostModels.remove(model)
                        continue
                    }
                    val pondFloors = getFloorsToPond(model.xx, model.yy, pondAmount)
                    for (pFloor in pondFloors) {
                        lowermostModels.remove(pFloor)
                    }
                    // The loop stops once 4 or fewer floors are still owed, or no lowest floors
                    // remain. Because of this, the pond total can fall short of or pass the
                    // target.
                    pondAmount -= pondFloors.size
                    pondedFloors.addAll(pondFloors)
                } while (pondAmount > 4 && (lowermostModels.isNotEmpty()))

                var atteps = 0
                var doOnceMore = true
                //oddities are the ones that look like a splattered thing, this is to prevent that.
                //repeat the removal, cuz removing one can cause another oddity.
                while (doOnceMore && (atteps < 10)) {
                    doOnceMore = room.removePondOddity(pondedFloors)
                    atteps++
                }

                val nonPondFalls: MutableList<FloorModel> = ArrayList()
                for (model in models) {
                    if (!pondedFloors.contains(model)) {
                        nonPondFalls.add(model)
                    }
                }

                //from here on, only the floors outside the ponds are raised.

                for (model in nonPondFalls) {
                    model.raiseHeight(room, true)
                    // Rock floors are raised but keep their minimum tileset height; all other
                    // floors get it raised by one to match.
                    if (model.floorTerrainType != FloorModel.EFloorTerrainType.Rock) model.tileSetMinHeight = model.tileSetMinHeight + 1
                }

                return
            }
            return
        }

        for (model in models) {
            model.raiseHeight(room, true)
            if (model.floorTerrainType != FloorModel.EFloorTerrainType.Rock) model.tileSetMinHeight = model.tileSetMinHeight + 1
        }
    }

    /**
     * True when some tiled, non-pit cell sits at least 3 height steps below both of its horizontal
     * neighbours (with sizeX under 5) or both vertical ones (with sizeY under 5). A neighbour that
     * is missing, untiled or a pit counts as height 0. Example: a height of 2 between heights 6
     * and 5 gives 2 <= 3 and 2 <= 2, so the result is true. A cell at height 0 with a missing
     * neighbour never qualifies, since 0 <= -3 fails.
     */
    fun hasValley(roomTemplate: RoomTemplate) : Boolean = with(roomTemplate){
        for (x in 0 until eltSizeX){
            for (y in 0 until eltSizeY){
                val floor = get(x,y)
                if (floor!=null && floor.hasTile && !floor.pit){
                    val height = floor.heightStep
                    val leftModel = get(x - 1, y).run { if (this!=null && this.hasTile && !this.pit) this.heightStep else 0 }
                    val topModel = get(x, y - 1).run { if (this!=null && this.hasTile && !this.pit) this.heightStep else 0 }
                    val rightModel = get(x + 1, y).run { if (this!=null && this.hasTile && !this.pit) this.heightStep else 0 }
                    val bottomModel = get(x, y + 1).run { if (this!=null && this.hasTile && !this.pit) this.heightStep else 0 }
                    if (floor.sizeX<5 && (height <= (leftModel - 3)) && (height <= (rightModel - 3))) return true
                    else if (floor.sizeY<5 && (height <= (topModel - 3)) && (height <= (bottomModel - 3))) return true
                }
            }
        }
        return false
    }

}
