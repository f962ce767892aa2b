/*
 * Builds the fixed, hand-laid rooms used outside normal floor generation: a final boss arena, the
 * town and a portal waypoint room. Each builder creates a Room or Town at coordinate (0,0), fills
 * its grid with FloorModel tiles, takes a theme or room data from Global.assets, places units with
 * setUnit and returns the result. The public temp collections and height settings are object-level
 * state shared by every caller. Whatever the temp collections hold stays there until
 * clearTempCollections runs. The town layout is a text grid that is parsed cell by cell into
 * ground tiles and buildings.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.intArrays
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.PortalToTownModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.BossHand
import com.jalnetor.game.perks.BossHead
import ktx.collections.set
import java.util.LinkedList
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.basics.doWhileRnd
import com.jalnetor.game.basics.doRndOrder
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.model.FloorModel.EFloorType
import com.jalnetor.game.model.FloorModel.EReservedType
import com.jalnetor.game.model.PitModel
import kotlin.math.sqrt
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.getNearX
import com.jalnetor.game.basics.getNearY
import com.jalnetor.game.basics.maxValue
import com.jalnetor.game.basics.pick
import java.util.HashSet
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme.TileSet
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme
import com.jalnetor.game.generators.DungeonFloorGenerator.Theme.EAmount
import com.jalnetor.game.model.FloorModel.EFloorTerrainType
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.basics.minus
import com.jalnetor.game.model.FloorModel.EFloorType.Wall
import com.jalnetor.game.model.FloorModel.EWallType.Corner
import com.jalnetor.game.model.ModelDir.EAST
import com.jalnetor.game.model.ModelDir.NORTH
import com.jalnetor.game.model.ModelDir.SOUTH
import com.jalnetor.game.model.ModelDir.WEST
import java.util.Queue
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.model.devices.TrapButtonModel
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.plus
import kotlin.math.pow
import com.jalnetor.game.basics.NonRepeatRandomizer
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandomOrNull
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.model.Terrains.SnowTerrain
import kotlin.math.min
import kotlin.random.asKotlinRandom
import com.jalnetor.game.model.FloorModel.ETileSetType
import kotlin.math.sign

// Holds the shared temporary collections, the room templates and the
// builders for the boss, town and portal rooms.
object RoomGenerator {
    /**
     * Builders here pass half of this step as the fourth FloorModel argument, which is 1.5 with
     * the default of 3.
     */
    var bottomHeightStep = 3
    var wallHeight = 7

    /**
     * Shared scratch collections whose contents persist between calls, because they live on the
     * object; within this object only clearTempCollections empties them.
     */
    val tempMap = LinkedHashMap<Coord, FloorModel>()
    val tempQueue = LinkedList<FloorModel>()
    val tempSet = HashSet<FloorModel>()

    /**
     * Layouts keyed by how many cells they hold: each key equals the count of 1s in its string, so
     * 6 has two groups of three and 12 has three groups of four.
     */
    private val templates by lazy { mapOf(
        2 to intArrays("1 1"),
        3 to intArrays("1 1 1"),
        4 to intArrays("1 1 ; 1 1"),
        6 to intArrays("1 1 1 ; 1 1 1"),
        8 to intArrays("1 1 1 1 ; 1 1 1 1"),
        9 to intArrays("1 1 1 ; 1 1 1 ; 1 1 1"),
        12 to intArrays("1 1 1 1; 1 1 1 1; 1 1 1 1"),
        16 to intArrays("1 1 1 1 ; 1 1 1 1; 1 1 1 1; 1 1 1 1")
    ) }

    /**
     * Empties all three scratch collections together, so the next user of any of them starts from
     * empty state.
     */
    fun clearTempCollections() {
        tempMap.clear()
        tempQueue.clear()
        tempSet.clear()
    }

    /**
     * Builds a 13x11 arena with one boss party: an indestructible body, an inactive head, two
     * linked hands and eight escorts. All of them share one base level.
     */
    fun createFinalBossRoom(dungeon: Dungeon?, playerParty: Party?): Room {
        val room = Room()

        room.coord = Coord(0, 0)
        // The loop below fills only columns 0 to 10; column 12 gets a single tile at row 5 for the
        // body.
        room.SIZE_X = 13
        room.SIZE_Y = 11

        // The !! throws if there is no catacomb entry. Of that entry's default theme, only the
        // battle music is changed for this room.
        val dungeonInfo = Global.assets.dungeonInfoMap["catacomb"]!!

        val theme = dungeonInfo.defaultTheme.copy()
        theme.battleMusicName = "boss_battle.ogg"
        room.theme = theme
        room.baseClimate = Room.EClimate.None
        room.type = RoomInfo.ERoomType.FINAL_BOSS

        for (x in 0..<11) {
            for (y in 0..<11) {
                // Every tile of the 11x11 block is normal floor with the fourth argument at
                // bottomHeightStep * 0.5f, which is 1.5 at the default step.
                room[x, y] = FloorModel(x, y, 0f, bottomHeightStep * 0.5f, FloorModel.EFloorType.NormalFloor, room)
            }
        }

        run {
            val x = 12
            val y = 5
            // The body's tile at (12,5) stands apart from the block, with 0.5 as its fourth
            // argument and the "empty" visual.
            val floor = FloorModel(x, y, 0f, 0.5f, FloorModel.EFloorType.NormalFloor, "empty")
            room[x, y] = floor

            val party = Party()
            party.partyType = Party.EPartyType.Boss
            party.rearrangePosition = false
            party.hostile = true
            party.addMaxMana(5)

            // Computed once from the dungeon and both parties and reused for every unit, so the
            // whole encounter scales together.
            val baseLvl = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, party)

            // The body, head and hands are required: !! throws if createUnit returns null for
            // them. The escort units further down are nullable and handled through safe calls.
            val body = UnitGenerator.createUnit("FinalBoss", baseLvl)!!
            body.unitType = EUnitType.OBS_INDEST
            body.fixDir = true

            val head = UnitGenerator.createUnit("BossHead", baseLvl)!!
            EconomyManager.addBossConBonus(baseLvl, head)
            head.fixDir = true
            // The head is never placed on a tile in this method; it reaches the room only as a
            // party member.
            head.state = EUnitState.NOTACTIVE

            body.controlled = EControlled.AI
            body.fixDir = true

            val lhand = UnitGenerator.createUnit("BossLeftHand", baseLvl)!!
            EconomyManager.addBossConBonus(baseLvl, lhand)
            lhand.fixDir = true
            lhand.controlled = EControlled.AI

            val rhand = UnitGenerator.createUnit("BossRightHand", baseLvl)!!
            EconomyManager.addBossConBonus(baseLvl, rhand)

            // Both hands get their own BossHand instance, and each one references the head and
            // both hands. That is why the perks are attached only after rhand exists.
            lhand.addPerk(BossHand().apply {
                this.head = head
                this.lhand = lhand
                this.rhand = rhand
            })

            rhand.controlled = EControlled.AI
            rhand.addPerk(BossHand().apply {
                this.head = head
                this.lhand = lhand
                this.rhand = rhand
            })
            rhand.fixDir = true

            // The body sits at (12,5) and the hands flank it at (10,3) and (10,7). The escorts
            // follow: minotaurs in column 5 at rows 3, 5 and 7, shooters at (7,4) and (7,6), the
            // lich at (9,5) and the angels at (9,7) and (9,3).
            room.setUnit(body, room[x, y]!!)
            room.setUnit(lhand, room[10, 3]!!)
            room.setUnit(rhand, room[10, 7]!!)

            Global.mc.world?.worldDifficulty

            // Minotaurs
            val minoA = UnitGenerator.createUnit("Minotaur/BeastKnight", baseLvl)
            minoA?.controlled = EControlled.AI
            room.setUnit(minoA, room[5, 3])

            val minoB = UnitGenerator.createUnit("Minotaur/BeastKnight", baseLvl)
            minoB?.controlled = EControlled.AI
            room.setUnit(minoB, room[5, 5])

            val minoC = UnitGenerator.createUnit("Minotaur/BeastKnight", baseLvl)
            minoC?.controlled = EControlled.AI
            room.setUnit(minoC, room[5, 7])

            val archD = UnitGenerator.createUnit("Devil/SharpShooter", baseLvl)
            archD?.controlled = EControlled.AI
            room.setUnit(archD, room[7, 4])

            val archE = UnitGenerator.createUnit("Devil/SharpShooter", baseLvl)
            archE?.controlled = EControlled.AI
            room.setUnit(archE, room[7, 6])

            val archF = UnitGenerator.createUnit("ArchLich", baseLvl)
            // Among the escorts, only the lich gets the boss constitution bonus, as the head and
            // hands do.
            EconomyManager.addBossConBonus(baseLvl, archF)
            archF?.controlled = EControlled.AI
            room.setUnit(archF, room[9, 5])

            val AngelG = UnitGenerator.createUnit("AngelOfDeath", baseLvl)
            AngelG?.controlled = EControlled.AI
            room.setUnit(AngelG, room[9, 7])

            val AngelH = UnitGenerator.createUnit("AngelOfDeath", baseLvl)
            AngelH?.controlled = EControlled.AI
            room.setUnit(AngelH, room[9, 3])

            // Every escort is marked as a summon of the head rather than as an independent unit.
            minoA?.summonedType = ESummonType.Summon
            minoA?.summoner = head

            minoB?.summonedType = ESummonType.Summon
            minoB?.summoner = head

            minoC?.summonedType = ESummonType.Summon
            minoC?.summoner = head

            archD?.summonedType = ESummonType.Summon
            archD?.summoner = head

            archE?.summonedType = ESummonType.Summon
            archE?.summoner = head

            archF?.summonedType = ESummonType.Summon
            archF?.summoner = head

            AngelG?.summonedType = ESummonType.Summon
            AngelG?.summoner = head

            AngelH?.summonedType = ESummonType.Summon
            AngelH?.summoner = head

            // Neither hand leaves a corpse.
            lhand.noCorpse = true
            rhand.noCorpse = true

            // The head's perk links it to both hands and the body, completing the references the
            // BossHand perks set up from the other side.
            head.addPerk(BossHead().apply {
                this.lhand = lhand
                this.rhand = rhand
                this.body = body
            })
            head.controlled = EControlled.AI

            // The head joins with the flag set to true; the hands and escorts join without it.
            party.addMember(head, true)
            party.addMember(lhand)
            party.addMember(rhand)
            party.addMember(minoA)
            party.addMember(minoB)
            party.addMember(minoC)
            party.addMember(archD)
            party.addMember(archE)
            party.addMember(archF)
            party.addMember(AngelG)
            party.addMember(AngelH)

            room.parties.add(party)
            party.partyType = Party.EPartyType.Boss
        }

        return room
    }

    fun createTownRoom() : Town {
        // The game mode picks the layout: Quest gets ten rows, with a top row of wall pieces and
        // an entrance, and any other mode gets nine rows. Each cell's first character is the
        // ground tile and the remaining characters name a building.
        val data = if (Global.gameMode == Environment.EGameMode.Quest){
            RegexUtil.CRLF.split("""
                dwa dwa dwa dwa dte dwa dwa dwa  dwa
                g   g   dpt  g  |   g   g   g    g
                g   dbp |   dbp |   dbp |   dbp  g
                -   -   +    -  +   -   +   -   dgu
                gbl dbp |   dbp |   dbp |   dbp  g
                -   -   +   -   +   -   +   -    -
                g   dbp |   dbp |   dtw |   dbp  g
                dgy -   +   -   +   -   +   -    -
                g   dbp |   dbp |   dbp |   dbp  g
                g   gtr gtr gtr gtr gtr gtr gtr  g
            """.trimIndent()).map { RegexUtil.spaces.split(it) }
        }
        else {
            RegexUtil.CRLF.split("""
                g   g   dpt g   g   g   g   g   g
                gbl dbp |   dbp |   dbp |   dbp g
                g   -   +   -   +   -   +   -   dbl
                g   dbp |   dbp |   dbp |   dbp g
                dgy -   +   -   +   -   +   -   d
                g   dbp |   dbp |   dtw |   dbp g
                g   -   +   -   +   -   +   -   g
                g   dbp |   dbp |   dbp |   dbp gtr
                g   gtr gtr gtr gtr gtr gtr gtr gtr
            """.trimIndent()).map { RegexUtil.spaces.split(it) }
        }

        val town = Town()
        town.coord = Coord(0, 0)

        val dungeonInfo = Global.assets.dungeonInfoMap["town"]!!
        town.theme = dungeonInfo.defaultTheme!!
        town.type = RoomInfo.ERoomType.TOWN
        // Text rows become x and cells within a row become y, so SIZE_Y comes from the first row.
        // getOrNull below turns a cell missing from a shorter row into an empty ground name with
        // no building.
        town.SIZE_X = data.size
        town.SIZE_Y = data[0].size
        for (x in 0..<town.SIZE_X) {
            for (y in 0..<town.SIZE_Y) {
                // The first character of a cell picks the ground tile
                val vu: String = when (data.getOrNull(x)?.getOrNull(y)?.getOrNull(0)) {
                    'g' -> "town_grass"
                    'd' -> "town_dirt"
                    '|' -> "town_road0"
                    '-' -> "town_road1"
                    '+' -> "town_road2"
                    else -> ""
                }

                // The rest of the cell picks the building placed on it
                val buildingVu: String? = data.getOrNull(x)?.getOrNull(y)?.substring(1)?.let {
                    // The letters after the first character choose the building. Bare cells such
                    // as "g" or "|" leave an empty string here, which gives null and no building;
                    // "dbp", for example, gives dirt ground with a build place on it.
                    when (it) {
                        "bl" -> "barrels"
                        "bp" -> "build_place"
                        "sp" -> "potion_shop"
                        "sw" -> "weapon_shop"
                        "te" -> "town_entrance"
                        "ap" -> "altar_of_promotion"
                        "hx" -> "hall_of_xp"
                        "gu" -> "guild"
                        "li" -> "library"
                        "pt" -> "portal"
                        "sc" -> "school"
                        "ta" -> "tavern"
                        "tr" -> "trees"
                        "tw" -> "town_hall"
                        "us" -> "upgrade_skill_building"
                        "as" -> "town_angel_statue"
                        "gy" -> "graveyard"
                        "wa" -> "town_wall"
                        "ab" -> "abyssal_portal"
                        else -> null
                    }
                }

                // The ground tile is always created, even when vu is the empty string from an
                // unrecognised first character.
                val floor = FloorModel(x, y, 0f, bottomHeightStep * 0.5f, FloorModel.EFloorType.NormalFloor, vu)

                town[x, y] = floor

                if (buildingVu != null) {
                    // The !! throws if createBuilding returns null for a mapped name. The unit is
                    // both placed on the grid and registered with addBuilding.
                    val unit = UnitGenerator.createBuilding(buildingVu)!!
                    town.setUnit(unit, x, y, false)
                    town.addBuilding(unit)
                }
            }
        }

        return town
    }

    /**
     * Builds a waypoint room from the EmptyRoom data, with a three-piece portal and neutral
     * weather.
     */
    fun createPortalRoom(dungeon: Dungeon): Room{
        // The !! throws if the EmptyRoom entry is missing; the dungeon's difficulty is passed on
        // to the room.
        val room = Room(Global.assets.roomDataMap["EmptyRoom"]!!, dungeon, dungeon.dungeonDifficulty)
        room.coord = Coord(0, 0)
        room.type = RoomInfo.ERoomType.WAYPOINT

        // The right-hand frame piece: an indestructible obstacle with no shadow, no outline and a
        // height of 5.
        val model = UnitModel().apply {
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_right"
            animNames[EAnim.IDLE] = "portal_right"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            this.castShadowFromLight = false
        }

        // Only the centre piece is a PortalToTownModel of type DEVICE; the two side pieces are
        // plain obstacles.
        val portal = PortalToTownModel()
        portal.unitType = EUnitType.DEVICE
        portal.vuName = "portal_center"
        portal.animNames[EAnim.IDLE] = "portal_center"
        portal.haveBlobShadow = false
        portal.modelHeight = Height(5f)
        portal.outlineable = false
        portal.castShadowFromLight = false

        val leftModel = UnitModel().apply {
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_left"
            animNames[EAnim.IDLE] = "portal_left"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            this.castShadowFromLight = false
            name = "portalL"
        }
        // The three pieces form a line at x = 3: left at y = 4, centre at y = 3 and right at y =
        // 2.
        room.setUnit(leftModel, 3, 4)

        // The centre is placed through the floor overload; the !! requires tile (3,3) to exist in
        // the EmptyRoom data.
        room.setUnit(portal, room[3, 3]!!)

        room.setUnit(model, 3, 2)

        // Both base and current climate are cleared, so the room does not start with a climate.
        room.baseClimate = Room.EClimate.None
        room.climate = Room.EClimate.None
        room.baseTemperature = Room.ETemperature.Normal
        // Applies the normal base temperature at once rather than letting it change over time.
        WeatherManager.changeTemperatureInstantly(room, room.baseTemperature, true)

        return room
    }

    /*
     * Builds three fixed rooms (corruption, town entrance and final boss) from named room data, and
     * places doors, start positions and ponds on a room's floor grid. The three door and start methods
     * share one scan: for a direction index 0 to 3 they walk the row or column just outside the grid
     * (x = SIZE_X, y = SIZE_Y, x = -1 or y = -1). A cell is a candidate when its neighbour toward the
     * inside is a normal floor. The candidate list is then trimmed at both ends, and one entry is
     * picked, either the first or a random one. The pond routine and the valley check work only on
     * heights and have no link to the door code.
     */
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
        val doorCoord:Coord = if (preferredFloor!=null && preferredFloor.isNormalFloor()){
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
                if (prevModel != null && prevModel.isNormalFloor()) {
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
            if (dorModel != null && dorModel.isNormalFloor()) {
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

        val doorCoord:Coord = if (preferredFloor!=null && preferredFloor.isNormalFloor()){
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
                if (modelTarg != null && modelTarg.isNormalFloor()) {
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

    /*
     * Shapes a room's height map: it detects dips ("valleys") inside the room and along its edges, and
     * raises a random rectangle into a hill with stairs. createHill ties the flow together:
     * getWatchTowerArea picks the rectangle, the tiles inside get a new height and tile set, a
     * one-tile ring around it is reserved as a route, and createStairs then places stairs on the
     * rectangle's sides. Hill heights come from the shared bottomHeightStep base.
     */
    /**
     * Scans interior tiles only, so all four neighbours exist as grid positions; a neighbour with
     * no model or no top height counts as step 0.
     */
    fun hasValley(room: Room): Boolean {
        for (i in 1 until room.SIZE_X - 1)
            for (j in 1 until room.SIZE_Y - 1) {
                val model = room.get(i, j)
                if (model == null || !model.isWalkable()) continue
                val hSteps = model.topHeight?.hStep
                if (hSteps == null)
                    continue
                val hSteps1 = room.get(i - 1, j)?.topHeight?.hStep ?: 0
                val hSteps2 = room.get(i, j - 1)?.topHeight?.hStep ?: 0
                val hSteps3 = room.get(i + 1, j)?.topHeight?.hStep ?: 0
                val hSteps4 = room.get(i, j + 1)?.topHeight?.hStep ?: 0
                // A valley is a walkable tile at least 2 steps below both opposite neighbours on
                // one axis, e.g. step 1 between steps 3 and 4 gives 1 <= 1 and 1 <= 2, so true.
                if (hSteps <= hSteps1 - 2 && hSteps <= hSteps3 - 2) return true
                if (hSteps <= hSteps2 - 2 && hSteps <= hSteps4 - 2) return true
            }

        return false
    }

    /**
     * Checks each edge tile against its single inward neighbour, with a stricter gap of 3 steps;
     * both loops start at 1 and stop before the last index, so the four corner tiles are never
     * tested.
     */
    fun hasBoundaryValley(room: Room): Boolean {
        for (i in 1 until room.SIZE_X - 1) {
            var model = room.get(i, 0)
            if (model != null && model.isWalkable()) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(i, 1)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
            model = room.get(i, room.SIZE_Y - 1)
            if (model != null && model.isWalkable()) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(i, room.SIZE_Y - 2)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
        }
        for (i in 1 until room.SIZE_Y - 1) {
            var model = room.get(0, i)
            if (model != null && model.isWalkable()) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(1, i)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
            model = room.get(room.SIZE_X - 1, i)
            if (model != null && model.isWalkable()) {
                var hSteps = model.topHeight?.hStep
                if (hSteps != null) {
                    val hSteps2 = room.get(room.SIZE_X - 2, i)?.topHeight?.hStep ?: 0
                    if (hSteps <= hSteps2 - 3) return true
                }
            }
        }
        return false
    }

    /**
     * Makes up to 50 random tries; the result is [x1, y1, x2, y2] with x1 <= x2 and y1 <= y2, or
     * all -1 when every try is rejected.
     */
    fun getWatchTowerArea(minX: Int, minY: Int, maxX: Int, maxY: Int, minLength: Int,
                          mapSizeX: Int, mapSizeY: Int): IntArray {
        var x1: Int
        var x2: Int
        var y1: Int
        var y2: Int
        var i: Int = 0
        while (i < 50) {
            x1 = Randomizer.static.nextIntFromTo(minX, maxX)
            x2 = Randomizer.static.nextIntFromTo(minX, maxX)
            y1 = Randomizer.static.nextIntFromTo(minY, maxY)
            y2 = Randomizer.static.nextIntFromTo(minY, maxY)
            if (x1 > x2) {
                val t = x1; x1 = x2; x2 = t
            }
            if (y1 > y2) {
                val t = y1; y1 = y2; y2 = t
            }
            // Sides are inclusive, so x1 = 3 and x2 = 6 give sx = 4.
            val sx = x2 - x1 + 1
            val sy = y2 - y1 + 1
            // Rejects rectangles whose edge lies exactly on row or column 1 or on size - 2. It
            // also rejects sides shorter than minLength and rectangles at least half the map wide
            // and high at once.
            if (y2 != mapSizeY - 2 && y1 != 1 && x1 != 1 && x2 != mapSizeX - 2 && sx >= minLength && sy >= minLength && (sx < mapSizeX / 2 || sy < mapSizeY / 2))
                return intArrayOf(x1, y1, x2, y2)
            i++
        }
        return intArrayOf(-1, -1, -1, -1)
    }

    /**
     * Each of the four checks handles one side of the rectangle, in random order: it raises a run
     * of bottom-height tiles just outside that side into stairs, and returns false once enough
     * stairs were added, which stops the remaining sides. When higher is set, the hill tile next to
     * each stair is lowered a step as well.
     */
    fun createStairs(room: Room, x1: Int, y1: Int, x2: Int, y2: Int, higher: Boolean) {
        val nearFloors = ArrayList<FloorModel>()
        doWhileRnd(
            StairsNorthCheck(nearFloors, x1, x2, room, y1, higher),
            StairsSouthCheck(nearFloors, x1, x2, room, y2, higher),
            StairsEastCheck(nearFloors, y1, y2, room, x2, higher),
            StairsWestCheck(nearFloors, y1, y2, room, x1, higher))
    }

    /**
     * Returns false without touching the room when no area was found, detected through the -1
     * marker in the first slot.
     */
    fun createHill(room: Room, minX: Int, minY: Int, maxX: Int, maxY: Int, minLength: Int,
                   mapSizeX: Int, mapSizeY: Int, higher: Boolean): Boolean {
        val coord = getWatchTowerArea(minX, minY, maxX, maxY, minLength, mapSizeX, mapSizeY)
        val lowerX = coord[0]
        val lowerY = coord[1]
        val higherX = coord[2]
        val higherY = coord[3]
        if (lowerX < 0) return false

        // Create Hill or Mound
        for (x in lowerX..higherX)
            for (y in lowerY..higherY) {
                var hSteps = room.get(x, y)
                if (hSteps == null) continue
                // With bottomHeightStep at 3, a higher hill ends at step 6 and a lower mound at
                // step 5.
                if (higher)
                    room.get(x, y)?.changeHeight(Height.stepToHeight(bottomHeightStep + 3), room, true)
                else
                    room.get(x, y)?.changeHeight(Height.stepToHeight(bottomHeightStep + 2), room, true)
                // Falls back to the theme's normal tile set when no high tile set is defined.
                room.get(x, y)?.tileSetName = room.theme.highTileSetName ?: room.theme.normalTileSetName
                // Hill tiles drop any reservation left by an earlier route ring.
                room.get(x, y)?.reservedType = FloorModel.EReservedType.ENotReserved
                // Tile names are cleared first so setTileNames rebuilds them for the new height
                // instead of keeping the old ones.
                room.get(x, y)?.tileNames?.clear()
                room.get(x, y)?.setTileNames()
            }
        // Keep a free route around the hill
        for (x in lowerX - 1..higherX + 1) {
            room.get(x, lowerY - 1)?.reservedType = FloorModel.EReservedType.ERoute
            room.get(x, higherY + 1)?.reservedType = FloorModel.EReservedType.ERoute
        }
        for (y in lowerY - 1..higherY + 1) {
            room.get(lowerX - 1, y)?.reservedType = FloorModel.EReservedType.ERoute
            room.get(higherX + 1, y)?.reservedType = FloorModel.EReservedType.ERoute
        }

        // Runs after the ring is reserved; the stairs are raised on ring tiles at the bottom height.
        createStairs(room, lowerX, lowerY, higherX, higherY, higher)

        return true
    }

    /*
     * Builds one randomly sized rectangular room for a dungeon floor and fills it with floors, an
     * optional pit with bridges, hills, doors, water, grass, obstacles and traps. createRoomArtificial
     * repeats a whole generation attempt (size, pit layout, tiles, hills) until the room is not
     * partitioned, has no valley and at least one createHill call succeeded. Only then does it add
     * doors and walls, water, grass and puddles, reserved start areas, obstacles, traps, snow and
     * climate, in that order. The shared bottomHeightStep sets the base height of every tile it
     * places.
     */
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
                doAmong(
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
                                    FloorModel.ETileSetType.Ground,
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
                                    FloorModel.ETileSetType.Ground,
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
                                FloorModel.ETileSetType.Ground,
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
                            FloorModel.ETileSetType.Ground,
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
                doRndOrder({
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
                    doRndOrder({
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
            setDoorsAndWalls(room!!, roomGenerationInfo.doorTypes, hasStartPositions = roomGenerationInfo.hasStartPosition)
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

    /*
     * Builds a room by picking a rectangle near a target floor count, then raising and lowering random
     * rectangles on a flat grid until the height layout passes connectivity and proportion checks.
     * Each pass of createRoomNature makes a fresh Room, shapes its heights and measures the walkable
     * tiles. Only a passing pass goes on to add doors, water, grass, start reservations, obstacles,
     * traps, snow and climate, then returns. isRoomPartitioned is one of those checks and floods
     * through the shared companion queue and set, so calls must not overlap.
     */
	/**
	 * Picks heightCount, the level above which the walk starts stepping down, and which acceptance
	 * test an attempt must pass.
	 */
	enum class RoomHeightType {
		Plain, Middle, Hill, Any
	}

	fun createRoomNature(
		dungeon: Dungeon?,
		dungeonInfo: Dungeon.DungeonInfo,
		dungeonTheme: DungeonFloorGenerator.Theme,
		roomInfo: DungeonFloorGenerator.RoomInfo?,
		roomSizeFloorAmount: Int
	): Room {

		// S is the target floor count jittered by up to 10%. With ratio r, x = sqrt(S/r) and y =
		// r·x give x·y ≈ S; for example S = 100 and r = 1 give 10 by 10.
		val S = roomSizeFloorAmount.toFloat() * (Randomizer.static.nextFloatFromTo(0.9f, 1.1f))
		val ratio = Randomizer.static.nextFloatFromTo(0.8f, 1.125f)

		val x = sqrt((S/ratio).toDouble()).toFloat()
		val y = ratio * x


		// The Ref.IntRef boxes let the lambdas passed to doAmong change the side lengths.
		val sx = Ref.IntRef()
		// Truncating to Int can leave the area under S, for example 9.8·9.8 becomes 9·9 = 81.
		sx.element = y.toInt()
		val sy = Ref.IntRef()
		sy.element = x.toInt()

		var realSize = sx.element * sy.element

		// Grow one side at a random pick until the room reaches the wanted floor amount
		for (i in 0 until 3) {
			if (realSize < S) {
				doAmong({ sy.element += 1 }, { sx.element += 1 })
				realSize = sx.element * sy.element
			}
		}

		val sizeX = sx.element
		val sizeY = sy.element

		// Every pass rebuilds the room from scratch, and the loop is left only through the return
		// once all checks pass.
		while (true) {

			// ROOM SIZE
			val room = Room()
			room.biome = dungeon?.type
			room.SIZE_X = sizeX
			room.SIZE_Y = sizeY
			room.theme = dungeonTheme
			room.minHeight = bottomHeightStep + 3
			room.realSize = realSize
			// Without roomInfo the room keeps coordinate (-1, -1) and its default type.
			room.coord = roomInfo?.let { ri -> Coord(ri.coord) } ?: Coord(-1, -1)
			roomInfo?.let { ri -> room.type = ri.roomType }

			//* Heights * //

			for (x in 0 until room.SIZE_X) {
				for (y in 0 until room.SIZE_Y) {
					room[x, y] = FloorModel(
						x, y, 0f, bottomHeightStep,
						FloorModel.EFloorType.NormalFloor, room
					)
				}
			}


			val stepsAmount = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> Randomizer.static.nextIntFromTo(11, 14)
				else -> Randomizer.static.nextIntFromTo(11, 14)
			}

			// This is an absolute step. For Hill with bottomHeightStep 3 it is 6 + 2 = 8, and
			// tiles at or above it count as high below.
			val heightOfSomething = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> 6
				RoomHeightType.Plain -> 3
				RoomHeightType.Middle -> 5
				RoomHeightType.Any -> pick(3, 4, 6)
			} + (bottomHeightStep - 1)


			val ratioMax = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> 0.7f
				RoomHeightType.Middle -> 0.7f
				RoomHeightType.Plain -> 0.6f
				RoomHeightType.Any -> 0.5f
			}

			val minSteps = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Plain -> 3
				else -> 4
			}

			// These bound the width and height of each shaped rectangle, never below minSteps. For
			// example, SIZE_X 10 outside Plain gives 10 / 2 + 1 = 6.
			val maxStepsX = max(
				minSteps,
				when (dungeonInfo.defaultTheme.heightType) {
					RoomHeightType.Plain -> room.SIZE_X
					else -> room.SIZE_X / 2 + 1
				}
			)
			val maxStepsY = max(
				minSteps,
				when (dungeonInfo.defaultTheme.heightType) {
					RoomHeightType.Plain -> room.SIZE_Y
					else -> room.SIZE_Y / 2 + 1
				}
			)

			// This is the least share of walkable tiles that must stay at the bottom step. Plenty
			// of water on Plain raises it to 0.55.
			val subRatio = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Plain -> if (dungeonInfo.defaultTheme.waterAmount == DungeonFloorGenerator.Theme.EAmount.Planty) 0.55f
				else 0.3f
				RoomHeightType.Hill -> 0.3f
				RoomHeightType.Middle -> 0.3f
				RoomHeightType.Any -> 0.3f
			}

			var startX: Int
			var endX: Int
			var startY: Int
			var endY: Int


			for (stepsMinusMinus in 0 until stepsAmount) {
				run {

					// After the swaps startX <= endX, while startY holds the larger y bound
					do {
						// Bounds are redrawn until both spans lie between minSteps and their
						// maximum.
						startX = Randomizer.static.nextIntUntil(room.SIZE_X)
						endX = Randomizer.static.nextIntUntil(room.SIZE_X)
						startY = Randomizer.static.nextIntUntil(room.SIZE_Y)
						endY = Randomizer.static.nextIntUntil(room.SIZE_Y)
						if (startX > endX) {
							var n = endX
							endX = startX
							startX = n
						}
						if (startY <= endY) {
							var n = endY
							endY = startY
							startY = n
						}
					} while (endX - startX < minSteps || startY - endY < minSteps
						|| endX - startX > maxStepsX || startY - endY > maxStepsY)

					// With chance ratioMax the rectangle is raised, skipping tiles already at
					// heightOfSomething - 1 or above. Otherwise it is lowered, skipping tiles at
					// bottomHeightStep.
					if (Randomizer.static.isInRatio(ratioMax)) {

						for (x in startX..endX) {
							for (y in endY..startY)
								room[x, y]?.let { tile ->
									if (tile.modelHeight.hStep <= heightOfSomething - 1)

										tile.raiseHeight(room, true)
								}

						}
					} else {
						for (x in startX..endX) {
							for (y in endY..startY)
								room[x, y]?.let { tile ->
									if (tile.topHeight.hStep > bottomHeightStep)
										tile.lowerHeight(room, true)
								}
						}
					}
				}
			}

			// Heights are final here, so each walkable tile records its top step as
			// tileSetMinHeight.
			val floorTiles = room.floors.values().filter { it.isWalkable() }

			floorTiles.forEach {
				it.tileSetMinHeight = it.topHeight.hStep
			}

			realSize = floorTiles.size
			val empty = realSize
			val deep = floorTiles.count { it.modelHeight.hStep <= bottomHeightStep }
			val hight = floorTiles.count { it.modelHeight.hStep >= heightOfSomething }

			// Falls back to 1 when there are no walkable tiles.
			val maxHeight = floorTiles.maxValue { it.modelHeight.hStep.toDouble() }?.toInt() ?: 1



			if (Gdx.app.logLevel >= Application.LOG_DEBUG)
				Gdx.app.debug("DEBUG", "${deep} < ${empty * subRatio}) || (${deep} >= ${empty * 0.7f}) || $maxHeight < $heightOfSomething");


			// Any failing check sends the loop round again. For example, with 100 tiles and
			// subRatio 0.3 the deep count must be 30 to 69, and at least 20 tiles must be high.
			if (isRoomPartitioned(room) || hasBoundaryValley(room)
				|| deep < empty.toFloat() * subRatio || deep >= empty.toFloat() * 0.7f
				|| maxHeight < (heightOfSomething - 1) || hight < empty * 0.2
			)
			else {


				roomInfo?.let { ri ->
					setDoorsAndWalls(room, ri.doorTypes, null, ri.hasStartPosition, false)
				}


				if (dungeonInfo.name == "cavern" || dungeonInfo.name == "river_side") {
				}
				if (roomInfo?.hasWater == true) {
					setWater(room)
				}

				addGrassTilesAndPuddles(room, room.theme.grassAmount)


				// Only startPos decides whether tiles are reserved, since a missing door floor
				// falls back to it. Up to 8 tiles facing the opposite direction are marked.
				for (i in 0 until 4) {
					val startPos = room.startPositions.getOrNull(i)
					var doorFloor = room.doorFloors.getOrNull(i)
					if (doorFloor == null) doorFloor = startPos
					if (startPos != null && doorFloor != null)
						room.getStartPositions(startPos, ModelDir.get(i).opposite(), 8)
							.forEach { it.reservedType = FloorModel.EReservedType.EStartPosition }

				}

				addObstacles(room, dungeonInfo)
				addTraps(room, dungeonInfo)

				if (room.theme.snowCovered) setSnow(room)

				dungeon?.let { room.setDefaultTemperatureClimate(it, roomInfo) }




                return room
            }
        }
    }

	/**
	 * Returns true when the empty walkable tiles do not form one region. It gathers them in
	 * tempSet and floods from the last one found, removing every tile it reaches. A neighbour
	 * joins only if it is empty and walkable and its top height differs by under 0.6. It stops
	 * after 5000 dequeued tiles and throws when no such tile exists.
	 */
	fun isRoomPartitioned(room: Room): Boolean {

		// These buffers are shared and still hold the previous call's tiles.
		tempQueue.clear()
		tempSet.clear()
		var zero: FloorModel? = null
		for (xy in room.floors) {
			if (xy.value.content == null && xy.value.isWalkable()) {
				tempSet.add(xy.value)
				zero = xy.value
			}
		}


		zero?.let { start ->
			tempQueue.add(start)
			// Removing the start keeps it from being queued again.
			tempSet.remove(start)

			if (Gdx.app.logLevel >= Application.LOG_DEBUG)
				Gdx.app.debug("DEBUG", "iter start")
			var overflow = 0
			// Flood fill over walkable, empty neighbours with a small height difference
			while (!tempQueue.isEmpty() && 5000 > overflow) {
				val f = tempQueue.poll()!!

				for (dir in 0 until 4) {
					val near = room[getNearX(f.xx, dir), getNearY(f.yy, dir)]


					if (near !== null && near.isWalkable() && near in tempSet &&
								abs(near.topHeight.h - f.topHeight.h) < 0.6
												&& near.content == null
					) {
						tempSet.remove(near); tempQueue.add(near)
					}
				}
				overflow++
			}

			return !tempSet.isEmpty()
		} ?: throw Exception("Room has no empty floor! Something went wrong")
	}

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
            elts.forEachRoomElt { elt -> elt.assignFloors(room!!, dungeonTheme) }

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
                                    if (symX && dir.equalsAmong(ModelDir.SOUTH, ModelDir.NORTH) && (roomSizeX % 2 == 1 && eltX == roomSizeX / 2) && Randomizer.static.isInRatio(0.5f)) {
                                        elt.createSlope(room!!, d, nextElt.heightStep, null)
                                    } else if (symY && dir.equalsAmong(ModelDir.EAST, ModelDir.WEST) && roomSizeY % 2 == 1 && eltY == roomSizeY / 2 && Randomizer.static.isInRatio(0.5f)) {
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
                                        if (ModelDir.get(d).equalsAmong(ModelDir.EAST, ModelDir.NORTH) && !nextElt.createRoute[nextDir.opposite().v]) {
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
                    // isLandmarkAvailable; floors off the centre's row and column rank last.
                    val model: FloorModel? = floors.filter { floor -> floor.isNormalFloor() }
                        .sortedWith(RoomGeneratorSortedByComparator(centerCoord))
                        .firstOrNull { floor -> floor != null && floor.isNormalFloor() && isLandmarkAvailable(floor, room) }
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
        addObstacles(room, dungeonInfo, symX = symX, symY = symY, template = roomTemplate)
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
                if (floor == null || floor.reservedType.equalsAmong(FloorModel.EReservedType.ERoute, FloorModel.EReservedType.EStartPosition)
                    || !floor.isNormalFloor() || floorToSet.hStepDiff(floor) > 0) {
                    return false
                }
            }
        }
        if (isRoomPartitioned(room, coordList)) return false // Le landmark réduit la salle en 2 parties !
        return true // le landmark peut-être posé !
    }

    /*
     * Builds a room for a dungeon floor and then decorates it with landmarks, grass, water puddles,
     * doors and start positions. createRoom sizes the room from the party size and a difficulty
     * percentage. It then either hands off to the artificial or natural generator, or builds a
     * symmetric template and passes it to the legacy generator. The decoration helpers work on a room
     * that already has floors: they read floor types and terrains and write terrain, height and
     * reservation state back onto those floors. Every random choice draws from Randomizer.static, so
     * changing the order of calls changes the rooms produced from the same seed.
     */
    /**
     * Looks up the obstacle template by name and, when no direction is given, picks one from the
     * template's symmetry and neighbouring elements. It places the obstacle on floorToSet and
     * returns the direction it ended up with, or null when the name has no template.
     */
    fun setLandmark(landmarkName: String, floorToSet: FloorModel, room: Room, dungeonTheme: Theme, elt: RoomElt, roomTemplate: RoomTemplate, dirToSet: ModelDir? = null, symX: Boolean = false, symY: Boolean = false): ModelDir? {
        val obsTemplate: UnitModel.ObsTemplate? = Global.assets.obsMap[landmarkName]
        val landmark = obsTemplate?.createObstacle()

        var dir = dirToSet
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

    /*
     * Builds the ring of border tiles around a room and checks whether the room's free walkable floor
     * is still connected. setDoorsAndWalls is the entry point: it runs addWalls when the theme asks
     * for walls, then setDoors, then setWallDecoration. addWalls fills the rows y = -1 and y = SIZE_Y
     * and the columns x = -1 and x = SIZE_X with Wall or PitWall tiles. It then adds corner walls and
     * finally gives every non-pit wall its tiles from the floor it faces. isRoomPartitioned stands
     * apart and runs a breadth-first flood fill backed by the two companion collections.
     */
    /**
     * hasDoor, preferredFloor, hasStartPositions and symDiag are passed unchanged to setDoors.
     */
    fun setDoorsAndWalls(room: Room, hasDoor: Array<DoorDevice.EDoorType?>, preferredFloor: Array<FloorModel?>? = null, hasStartPositions: BooleanArray? = null, symDiag: Boolean = false) {
        val theme = room.theme

        // A null theme, or one without hasWall, skips wall building; addWalls dereferences
        // room.theme with !!, so this check keeps it from throwing here.
        if (theme != null && theme.hasWall) addWalls(room)

        setDoors(room, hasDoor, preferredFloor, hasStartPositions, symDiag)

        // Runs last so it walks the Wall tiles present after walls and doors are placed; it still
        // runs when no walls were added, and then touches any Wall tiles the room already had.
        setWallDecoration(room)
    }

    fun setWallDecoration(room: Room) {
        room.floors.forEach {
            if (it.value.floorType == FloorModel.EFloorType.Wall) {
                val wall = it.value
                // modelDir points from a wall to the floor it faces, so this is the tile beside
                // the wall, or null if there is none; pillars then fall where y (east and west
                // walls) or x (north and south walls) is 2, 5, 8 and so on.
                val floor = room.get(wall.coord + wall.modelDir)

                // Every third wall tile along a side gets a pillar
                if ((wall.modelDir == EAST || wall.modelDir == WEST) && wall.yy % 3 == 2) wall.setPillar(room, floor)
                else if ((wall.modelDir == SOUTH || wall.modelDir == NORTH) && wall.xx % 3 == 2) wall.setPillar(room, floor)
            }
        }
    }

    /**
     * Precondition: room.theme must be non-null. Each side gets one tile per column or row, with
     * the corners left out here; corners are added afterwards, and only when both adjoining walls
     * are solid.
     */
    fun addWalls(room: Room) {
        for (i in 0 until room.SIZE_X) {
            //NORTH
            val outFloor = room.get((Coord(i, -1) + NORTH))
            // outFloor, read just above, is the border cell shifted by the direction the wall will
            // face, which is the same cell the final pass of this method treats as the wall's near
            // floor.
            val inFloorN = room.get((Coord(i, 0)))
            // Height of a low wall: the outer floor's tileSetMinHeight, or 1 when no floor is
            // found there.
            val outWallHeightN = Height(outFloor?.tileSetMinHeight ?: 1)
            val fillWallStepN = outFloor?.tileSetMinHeight - 1
            // Three outcomes per cell. A PitWall is placed when the theme is outdoor and the inner
            // floor is missing or a pit, or the outer floor is a bridge. Otherwise a Wall is
            // placed, tall if the outer tile set has walls and low (outWallHeightN) if not.
            if (outFloor?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorN == null || inFloorN.isPit() || (outFloor?.isBridge() == true))) {
                    PitModel(i, -1, room, room.theme!!.pitType).also {
                        it.modelDir = NORTH
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(i, -1, this) }
                } else FloorModel(i, -1, 0f, if (outFloor?.tileSet?.variableWallHeight == true) {
                    outWallHeightN.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, tileSetName = outFloor?.tileSetName, tileSetMinHeight = outFloor?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = NORTH
                }.run { room.set(i, -1, this) }
            } else if (room.theme!!.outDoor && (inFloorN == null || inFloorN?.isPit() == true || (outFloor?.isBridge() == true))) {
                PitModel(i, -1, room, room.theme!!.pitType).also {
                    it.modelDir = NORTH
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(i, -1, this) }
            } else {
                // Low wall whose height follows the outer floor's minimum height; minHeight falls
                // back to the room's own when no floor is found.
                FloorModel(i, -1, 0f, outWallHeightN.h, Wall, tileSetName = outFloor?.tileSetName, tileSetMinHeight = outFloor?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = NORTH
                }.run { room.set(i, -1, this) }
            }

            //SOUTH
            val outFloorS = room.get((Coord(i, room.SIZE_Y) + SOUTH))
            // The south row repeats the north logic at y = SIZE_Y, with walls given modelDir
            // SOUTH.
            val inFloorS = room.get((Coord(i, room.SIZE_Y - 1)))
            val outWallHeightS = Height(outFloorS?.tileSetMinHeight ?: 1)
            if (outFloorS?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorS == null || inFloorS.isPit() || (outFloorS?.isBridge() == true))) {
                    PitModel(i, room.SIZE_Y, room, room.theme!!.pitType).also {
                        it.modelDir = SOUTH
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(i, room.SIZE_Y, this) }
                } else FloorModel(i, room.SIZE_Y, 0f, if (outFloorS?.tileSet?.variableWallHeight == true) {
                    outWallHeightS.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, tileSetName = outFloorS?.tileSetName, tileSetMinHeight = outFloorS?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = SOUTH
                }.run { room.set(i, room.SIZE_Y, this) }
            } else if (room.theme!!.outDoor && (inFloorS == null || inFloorS?.isPit() == true || (outFloorS?.isBridge() == true))) {
                PitModel(i, room.SIZE_Y, room, room.theme!!.pitType).also {
                    it.modelDir = SOUTH
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(i, room.SIZE_Y, this) }
            } else {
                FloorModel(i, room.SIZE_Y, 0f, outWallHeightS.h, Wall, tileSetName = outFloorS?.tileSetName, tileSetMinHeight = outFloorS?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = SOUTH
                }.run { room.set(i, room.SIZE_Y, this) }
            }
        }
        // The same three-way choice for the west column at x = -1 (modelDir EAST) and the east
        // column at x = SIZE_X (modelDir WEST).
        for (i in 0 until room.SIZE_Y) {
            //WEST
            val inFloorW = room.get(Coord(0, i))
            val outFloorW = room.get((Coord(-1, i) + EAST))
            val outWallHeightW = Height(outFloorW?.tileSetMinHeight ?: 1)
            if (outFloorW?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorW == null || inFloorW?.isPit() == true || (outFloorW?.isBridge() == true))) {
                    PitModel(-1, i, room, room.theme!!.pitType).also {
                        it.modelDir = EAST
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(-1, i, this) }
                } else FloorModel(-1, i, 0f, if (outFloorW?.tileSet?.variableWallHeight == true) {
                    outWallHeightW.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, tileSetName = outFloorW?.tileSetName, tileSetMinHeight = outFloorW?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = EAST
                }.run { room.set(-1, i, this) }
            } else if (room.theme!!.outDoor && (inFloorW == null || inFloorW?.isPit() == true || (outFloorW?.isBridge() == true))) {
                PitModel(-1, i, room, room.theme!!.pitType).also {
                    it.modelDir = EAST
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(-1, i, this) }
            } else {
                FloorModel(-1, i, 0f, outWallHeightW.h, Wall, tileSetName = outFloorW?.tileSetName, tileSetMinHeight = outFloorW?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = EAST
                }.run { room.set(-1, i, this) }
            }

            //EAST
            val inFloorE = room.get(room.SIZE_X - 1, i)
            val outFloorE = room.get((Coord(room.SIZE_X, i) + WEST))
            val outWallHeightE = Height(outFloorE?.tileSetMinHeight ?: 1)
            if (outFloorE?.tileSet?.hasWall == true) {
                if (room.theme!!.outDoor && (inFloorE == null || inFloorE?.isPit() == true || (outFloorE?.isBridge() == true))) {
                    PitModel(room.SIZE_X, i, room, room.theme!!.pitType).also {
                        it.modelDir = WEST
                        it.floorType = FloorModel.EFloorType.PitWall
                    }.run { room.set(room.SIZE_X, i, this) }
                } else FloorModel(room.SIZE_X, i, 0f, if (outFloorE?.tileSet?.variableWallHeight == true) {
                    outWallHeightE.h + Randomizer.static.nextIntFromTo(3, 5) * 0.5f
                } else {
                    bottomHeightStep * 0.5f + wallHeight
                }, Wall, tileSetName = outFloorE?.tileSetName, tileSetMinHeight = outFloorE?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = WEST
                }.run { room.set(room.SIZE_X, i, this) }
            } else if (room.theme!!.outDoor && (inFloorE == null || inFloorE?.isPit() == true || (outFloorE?.isBridge() == true))) {
                PitModel(room.SIZE_X, i, room, room.theme!!.pitType).also {
                    it.modelDir = WEST
                    it.floorType = FloorModel.EFloorType.PitWall
                }.run { room.set(room.SIZE_X, i, this) }
            } else {
                FloorModel(room.SIZE_X, i, 0f, outWallHeightE.h, Wall, tileSetName = outFloorE?.tileSetName, tileSetMinHeight = outFloorE?.tileSetMinHeight ?: room.minHeight).also {
                    it.modelDir = WEST
                }.run { room.set(room.SIZE_X, i, this) }
            }
        }

        // Corner walls where both neighbouring walls exist and are not pits
        room.get(-1, 0)?.let { wall1 ->
            room.get(0, -1)?.let { wall2 ->
                if (!wall1.isPit() && !wall2.isPit()) FloorModel(-1, -1, 0f, wall1.modelHeight.h,
                    Wall, tileSetName = wall1.tileSetName, tileSetMinHeight = wall1.tileSetMinHeight).apply {
                    // This corner is placed at (-1, -1) only when the west wall at (-1, 0) and the
                    // north wall at (0, -1) both exist and are not pits; it copies the west wall's
                    // height and tile set.
                    this.wallType = Corner
                    this.modelDir = NORTH
                    room.get(-1, -1)?.let { this.nearFloorHeight = Height(it.modelHeight) }
                }.run { room.set(-1, -1, this) }
            }
        }
        // Corner at (SIZE_X, SIZE_Y), built from the south wall at (SIZE_X - 1, SIZE_Y) and the
        // east wall at (SIZE_X, SIZE_Y - 1); its nearFloorHeight comes from the interior corner
        // floor.
        room.get(room.SIZE_X - 1, room.SIZE_Y)?.let {
            room.get(room.SIZE_X, room.SIZE_Y - 1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(room.SIZE_X, room.SIZE_Y, 0f, it.modelHeight.h, Wall, tileSetName = it.tileSetName, tileSetMinHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = SOUTH
                    room.get(room.SIZE_X - 1, room.SIZE_Y - 1)?.let { this.nearFloorHeight = Height(it.modelHeight) }
                }.run { room.set(room.SIZE_X, room.SIZE_Y, this) }
            }
        }
        // Corner at (-1, SIZE_Y), built from the south wall at (0, SIZE_Y) and the west wall at
        // (-1, SIZE_Y - 1).
        room.get(0, room.SIZE_Y)?.let {
            room.get(-1, room.SIZE_Y - 1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(-1, room.SIZE_Y, 0f, it.modelHeight.h, Wall, tileSetName = it.tileSetName, tileSetMinHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = EAST
                    room.get(0, room.SIZE_Y - 1)?.let { wall3 -> this.nearFloorHeight = Height(wall3.modelHeight) }
                }.run { room.set(-1, room.SIZE_Y, this) }
            }
        }
        // Corner at (SIZE_X, -1), built from the east wall at (SIZE_X, 0) and the north wall at
        // (SIZE_X - 1, -1).
        room.get(room.SIZE_X, 0)?.let {
            room.get(room.SIZE_X - 1, -1)?.let { wall2 ->
                if (!it.isPit() && !wall2.isPit()) FloorModel(room.SIZE_X, -1, 0f, it.modelHeight.h, Wall, tileSetName = it.tileSetName, tileSetMinHeight = it.tileSetMinHeight).apply {
                    this.wallType = Corner
                    this.modelDir = WEST
                    room.get(room.SIZE_X - 1, 0)?.let { wall3 -> this.nearFloorHeight = Height(wall3.modelHeight) }
                }.run { room.set(room.SIZE_X, -1, this) }
            }
        }

        // Runs after the corners are placed, so corners get wall tiles too. The extra true
        // argument is passed when the faced floor is null or its tile set has no walls.
        room.floors.forEach {
            if (it.value.isWallNotPit()) {
                val wall = it.value
                val nearFloor = room.get(wall.coord + wall.modelDir)
                nearFloor?.modelHeight
                if (nearFloor?.tileSet?.hasWall == true) wall.setWallTiles(room, nearFloor)
                else wall.setWallTiles(room, nearFloor, true)
            }
        }
    }

    // Flood fill from one free walkable floor; any floor left unreached means the room is split
    fun isRoomPartitioned(room: Room, obsCoordsList: List<Coord>? = null): Boolean {
        // Returns true when at least one free walkable floor cannot be reached from the first one;
        // throws when there is no such floor to start from.
        tempQueue.clear()
        tempMap.clear()
        // Only empty walkable floors count; floors holding content act as obstacles.
        room.floors.forEach { if (it.value.content == null && it.value.isWalkable()) tempMap[it.value.coord] = it.value }

        // Coordinates in obsCoordsList act as extra obstacles, as if they were occupied.
        obsCoordsList?.forEach { tempMap.remove(it) }

        var i = 0
        // The start tile is the first map value; mutableMapOf keeps insertion order, so the start
        // follows the order of room.floors.
        tempMap.values.firstOrNull()?.also { tempQueue.add(it) }?.also { tempMap.remove(it.coord) } ?: throw Exception("Room has no empty floor! Something wrong")
        // Caps the fill at 50000 polled tiles; if the cap is hit, any floors still left in tempMap
        // make the result true.
        while (tempQueue.isNotEmpty() && 50000 > i) {
            val floor = tempQueue.poll()!!
            repeat(4) {
                // Visits the four neighbours given by direction indices 0 to 3 of getNearX and
                // getNearY.
                val nearFloor = room.get(getNearX(floor.xx, it), getNearY(floor.yy, it))

                if (nearFloor?.isWalkable() == true) {
                    // A step is allowed only onto an unreached, unblocked, empty tile whose top
                    // height step differs by at most one: hStep 2 to 3 passes, 2 to 4 does not.
                    if (tempMap.containsKey(nearFloor.coord)
                            && abs(nearFloor.topHeight.hStep - floor.topHeight.hStep) <= 1
                            && obsCoordsList?.contains(nearFloor.coord) != true
                            && nearFloor.content == null) {
                        tempMap.remove(nearFloor.coord)
                        tempQueue.add(nearFloor)
                    }
                }
            }
            ++i
        }
        // Entries left in the map were never reached by the fill, which means the room is split.
        return if (tempMap.isEmpty()) false else true
    }

    /*
     * Places traps, explosives, teleport pairs and shooters on a room's floors, and lays no blocking
     * unit where it would split the room's empty walkable area. The put and add methods share one
     * pattern: shuffle the candidate floors, take the first that passes isRoomPartitioned and the
     * other checks, place the unit or device, then shrink the caller's emptyFloors list so later
     * placements skip those floors. isRoomPartitioned uses the shared scratch collections, so two such
     * calls must not overlap.
     */
    // Возвращает true, если разделяет на 2 и более секций
    fun isRoomPartitioned(xx: Int, yy: Int, room: Room): Boolean {
        // Flood fill: gather every empty walkable floor, drop the tested one, start from another,
        // and remove each floor reached. Any floor left unreached means the tested floor cuts the
        // room. Example: a one-wide corridor A-B-C tested at B leaves {A, C}; the fill starts at
        // C, cannot pass B, and A stays, so the result is true.
        tempQueue.clear()
        tempMap.clear()
        // Throws if the coordinate has no floor.
        val floorModel = room.get(xx, yy)!!

        var floorFirst: FloorModel? = null

        // Map all empty floors
        for (floor in room.floors) {
            if (floor.value.content == null && floor.value.isWalkable()) {
                tempMap[floor.value.coord] = floor.value
                if (floor.value != floorModel) {
                    // Ends up as the last qualifying floor in iteration order other than the
                    // tested one.
                    floorFirst = floor.value
                }
            }
        }

        tempMap.remove(floorModel.coord)

        // Reached when no empty walkable floor exists apart from the tested one.
        if (floorFirst == null) throw Exception("Room has no empty floor! Something wrong")

        val startFloor: FloorModel = floorFirst
        tempQueue.add(startFloor)
        tempMap.remove(startFloor.coord)

        var safeBreaker = 0
        // Each floor is enqueued at most once, because it leaves tempMap when queued. The 50,000
        // cap therefore only matters for larger areas, and any floor left unvisited then counts as
        // cut off.
        while (tempQueue.isNotEmpty() && safeBreaker < 50_000) {
            safeBreaker++
            val floor = tempQueue.poll()
            for (i in 0..3) {
                val floorNear = room.get(getNearX(floor.xx, i), getNearY(floor.yy, i)) ?: continue
                // Being in tempMap already implies empty and walkable. The height test lets the
                // fill cross only between floors whose hStep differs by at most about one.
                if (floorNear.isWalkable() && tempMap.containsKey(floorNear.coord)
                    && abs(floorNear.topHeight.hStep - floor.topHeight.hStep) < 1.1f
                    && floorModel != floorNear && (floorNear.content == null)
                ) {
                    tempMap.remove(floorNear.coord)
                    tempQueue.add(floorNear)
                }
            }
        }

        return tempMap.isNotEmpty()
    }

    /**
     * Checks only the four diagonal neighbours. A neighbour counts when it is walkable and holds
     * an ObstacleModel with hp above zero; orthogonal neighbours are ignored.
     */
    fun isDiagonalObstacleExistNear(xx: Int, yy: Int, room: Room): Boolean {
        if ((room.get(xx + 1, yy + 1)?.isWalkable() == true) && (room.get(xx + 1, yy + 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx - 1, yy - 1)?.isWalkable() == true) && (room.get(xx - 1, yy - 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx + 1, yy - 1)?.isWalkable() == true) && (room.get(xx + 1, yy - 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        if ((room.get(xx - 1, yy + 1)?.isWalkable() == true) && (room.get(xx - 1, yy + 1)
                ?.content as? ObstacleModel)?.hpMoreThan(0) == true
        ) return true
        return false
    }

    fun getMostEmptyDirection(fromFloor: FloorModel, dirFrom: ModelDir, room: Room): ModelDir? {
        // Only the two directions perpendicular to dirFrom are compared.
        val dirs = arrayOf(dirFrom.rotate90(1).v, dirFrom.rotate90(1).opposite().v)
        var mostDistance = 0
        var mostEmptyDir: ModelDir? = null

        for (dirValue in dirs) {
            val dir = ModelDir.get(dirValue)
            var maxDist = 0
            var coord = Coord(fromFloor.coord)
            // Steps until a wall, a coordinate with no floor (isWall() on null gives null, which
            // is not false), or 25 steps; the blocking step is counted too.
            while (true) {
                coord = coord + dir
                maxDist++
                if (room.get(coord)?.isWall() != false || maxDist >= 25) break
            }
            // maxDist is at least 1, so the first direction is always taken and the result is
            // never null. Ties go to the second direction because of >=. Example: a wall 3 steps
            // away one side and 10 the other returns the side with 10.
            if (maxDist >= mostDistance) {
                mostDistance = maxDist
                mostEmptyDir = dir
            }
        }

        return mostEmptyDir
    }

    fun addTeleportTrapIfPossible(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>, pairIndex: Int?): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            // A candidate must be empty, unreserved and non-partitioning, with no device of the
            // same name within range 3.
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                if (room.getFloorsNear(floor, 3).any { it.deviceOnFloor?.name == trapName }) continue
                // The nearest floor that holds a trap button.
                val nearestFreeFloor = room.getFloorNear(floor.xx, floor.yy, NearButtonFloorLambda)
                // With a 30% chance the pair goes to a random empty floor instead
                if (nearestFreeFloor != null && !Randomizer.static.isInRatio(0.3f)) {
                    // The pair must differ by at least 2 height steps or be over 6 apart. Example:
                    // a difference of 1 at distance 4 is rejected, and the loop moves on to the
                    // next candidate without trying the random branch.
                    if (floor.hStepDiff(nearestFreeFloor) >= 2 || nearestFreeFloor.dist1(floor) > 6) {
                        // Only a one-way trap is placed here. A TrapButtonModel already on the
                        // target is marked as its destination and gets the same pairIndex.
                        val trapModel = TeleportTrapModel()
                        trapModel.targetFloor = nearestFreeFloor
                        room.setDevice(trapModel, floor)
                        trapModel.pairIndex = pairIndex?.toString()
                        val nearestDevice = nearestFreeFloor.deviceOnFloor
                        if (nearestDevice is TrapButtonModel) {
                            nearestDevice.setDest()
                            nearestDevice.pairIndex = pairIndex?.toString()
                        }
                        return floor
                    }
                } else {
                    // Random empty floors are drawn until one without a device is found that
                    // differs by more than 1 height step or lies more than 5 away. Two devices are
                    // then placed, each pointing at the other.
                    val tempList = room.getEmptyFloors()
                    while (tempList.isNotEmpty()) {
                        val nearestFloor = tempList.popRandom() ?: continue
                        if (nearestFloor.deviceOnFloor == null) {
                            if (floor.hStepDiff(nearestFloor) > 1 || nearestFloor.dist1(floor) > 5) {
                                val teleport1 = UnitGenerator.createDevice(trapName, 1)?.also { it.targetFloor = nearestFloor }?.also { it.pairIndex = pairIndex?.toString() }
                                val teleport2 = UnitGenerator.createDevice(trapName, 1)?.also { it.targetFloor = floor }?.also { it.pairIndex = pairIndex?.toString() }
                                room.setDevice(teleport1, floor)
                                room.setDevice(teleport2, nearestFloor)
                                return floor
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Tries the four neighbours starting from a random direction and wrapping mod 4 (start 2 gives
     * 2, 3, 0, 1). The neighbour must be in emptyFloors, not a wall or door, free of devices and
     * reservations, and either empty or holding an OBS_DEST or OBS_INDEST unit.
     */
    fun FloorModel.addTrapNear(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        val startDir = Randomizer.static.nextIntUntil(4)
        for (i in 0..3) {
            val dir = (startDir + i) % 4
            val nearFloor = this.nearFloor(ModelDir.get(dir), room)
            if (nearFloor != null && emptyFloors.contains(nearFloor)) {
                if (!nearFloor.isWall() && !nearFloor.isDoor()) {
                    if (nearFloor.deviceOnFloor == null && !nearFloor.isReserved()) {
                        if (nearFloor.content == null || ((nearFloor.content as? UnitModel)?.unitType).equalsAmong(EUnitType.OBS_DEST, EUnitType.OBS_INDEST)) {
                            if (!isRoomPartitioned(nearFloor.xx, nearFloor.yy, room)) {
                                room.setUnit(UnitGenerator.createUnit(trapName), nearFloor)
                                // Only the chosen floor leaves emptyFloors; its neighbours stay
                                // available.
                                emptyFloors.remove(nearFloor)
                                return nearFloor
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the receiver with probability ratio and null otherwise, so a placement can be
     * chained with ?. .
     */
    fun FloorModel.runIf(ratio: Float): FloorModel? {
        if (Randomizer.static.isInRatio(ratio)) return this
        return null
    }

    fun putTrapIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setUnit(UnitGenerator.createUnit(trapName, 1), floor)
                emptyFloors.remove(floor)
                // The neighbours within range 1 also leave emptyFloors, which keeps later traps
                // from being placed next to this one.
                for (nearFloor in room.getFloorsNear(floor, 1, false)) emptyFloors.remove(nearFloor)
                return floor
            }
        }
        return null
    }

    fun putExplosiveIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setUnit(UnitGenerator.createUnit(trapName, 1), floor)
                emptyFloors.remove(floor)
                // Same neighbour pruning as putTrapIfPossbile.
                for (nearFloor in room.getFloorsNear(floor, 1, false)) emptyFloors.remove(nearFloor)
                return floor
            }
        }
        return null
    }

    fun putFloorTrapIfPossbile(room: Room, trapName: String?, emptyFloors: MutableList<FloorModel>): FloorModel? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            // A device is placed instead of a unit, and only the chosen floor leaves emptyFloors.
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                room.setDevice(UnitGenerator.createDevice(trapName, 1), floor)
                emptyFloors.remove(floor)
                return floor
            }
        }
        return null
    }

    fun putShooterTrapIfPossible(room: Room, trapName: String?, attackNear: Boolean = false, emptyFloors: MutableList<FloorModel>): List<FloorModel?>? {
        trapName ?: return null
        for (floor in emptyFloors.shuffled()) {
            if (floor == null) continue
            if (floor.isEmptyAndNotReserved() && !isRoomPartitioned(floor.xx, floor.yy, room)) {
                val neededEmpty = 4
                val tempList = mutableListOf<FloorModel?>()
                val dirs = mutableListOf<ModelDir>()
                val centerX = room.SIZE_X / 2
                val centerY = room.SIZE_Y / 2
                // Directions point toward the room's centre, first horizontally, then vertically.
                // Example: with SIZE_X 10, a floor at xx 3 has centerX 5, so the shot goes +x.
                dirs.add((if (floor.xx < centerX) Coord(1, 0) else Coord(-1, 0)).toModelDir())
                dirs.add((if (floor.yy < centerY) Coord(0, 1) else Coord(0, -1)).toModelDir())
                for (dir in dirs) {
                    tempList.clear()
                    var nearCoord = Coord(floor.coord)
                    var fail = false
                    var liftShooter = false
                    val neededDownHeight = floor.modelHeight.hStep
                    tempList.add(floor)
                    var dist = 0
                    // Walks the line of fire. A non-walkable floor fails the line, and a floor
                    // with a higher modelHeight than the shooter's stops it. Missing floors are
                    // added as null and treated as being at shooter height.
                    while (true) {
                        nearCoord += dir
                        val nearFloor = room.get(nearCoord)
                        if (nearFloor != null && !nearFloor.isWalkable()) fail = true
                        // With attackNear, the first cell must be a walkable floor whose top is
                        // within one step of the shooter's.
                        if ((attackNear && dist == 0) && (nearFloor == null || !nearFloor.isWalkable() || abs(nearFloor.topHeight.hStep - floor.topHeight.hStep) > 1)) fail = true
                        if (fail || (nearFloor?.modelHeight?.hStep ?: neededDownHeight) > neededDownHeight) break
                        tempList.add(nearFloor)
                        // Becomes true once the list holds at least 4 entries (the shooter plus
                        // three cells) and the current cell exists. The walk stops past 6 entries
                        // or 12 steps.
                        if (nearFloor != null && tempList.size >= neededEmpty) liftShooter = true
                        dist++
                        if (tempList.size > 6 || dist >= 12) break
                    }

                    if (tempList.getOrNull(0) == null || !liftShooter || isRoomPartitioned(tempList.getOrNull(0)!!.xx, tempList.getOrNull(0)!!.yy, room)) {
                        liftShooter = false
                    }

                    if (liftShooter) {
                        // A null unit ends the whole method with null instead of trying the
                        // remaining candidates.
                        val shooterModelPreset: UnitModel = UnitGenerator.createUnit(trapName) ?: return null
                        shooterModelPreset.modelDir = dir
                        if (tempList.size > 0) for (nF in tempList) {
                            // Content is cleared on every line cell unless it is a UnitModel with
                            // parts. The line and the shooter's neighbours then leave emptyFloors.
                            if ((nF?.content as? UnitModel)?.parts == null) nF?.content = null
                            emptyFloors.remove(nF)
                        }
                        for (nF in room.getFloorsNear(tempList.getOrNull(0)!!, 1, true)) {
                            emptyFloors.remove(nF)
                        }
                        // The shooter floor is emptied of content and device before the shooter is
                        // set on it.
                        tempList.getOrNull(0)!!.content = null
                        val deviceOnFloor = tempList.getOrNull(0)!!.deviceOnFloor
                        tempList.getOrNull(0)!!.deviceOnFloor = null
                        if (deviceOnFloor is TeleportTrapModel) {
                            val targetFloor = deviceOnFloor.targetFloor
                            // If the removed device was a teleport whose target also holds a
                            // teleport, that partner is removed and the link is cleared.
                            if (targetFloor != null && targetFloor.deviceOnFloor is TeleportTrapModel) {
                                targetFloor.deviceOnFloor = null
                                deviceOnFloor.targetFloor = null
                            }

                        }

                        room.setUnit(shooterModelPreset, tempList.getOrNull(0)!!)
                        // The shooter's floor comes first, followed by the cells of its line of
                        // fire, some of which may be null.
                        return tempList
                    }
                }
            }
        }
        return null
    }

    /*
     * Places traps on room floors along straight runs of walkable tiles. putPushedTrapIfPossible picks
     * a start floor and a direction toward the room centre, walks a run of floors, puts a trap unit on
     * the second one facing that way, and returns the run. The list extension functions work on such a
     * run, using index 0, index 1 or the last entry to add a floor device, a trap button or another
     * trap unit. All of them change the Room and its floors in place and skip floors that are
     * reserved, already hold a device, or that isRoomPartitioned flags.
     */
    // Functions that place traps, buttons and devices on floor tiles, and one lookup for elemental trap types.
    /**
     * Returns null when trapName is null, when UnitGenerator cannot create the unit, or when no
     * start floor and direction yields a long enough run.
     */
    fun putPushedTrapIfPossible(room: Room, trapName: String?, emptyFloors: List<FloorModel?>): MutableList<FloorModel?>? {
        if (trapName == null) return null

        // The highest floors are tried first.
        for (f in emptyFloors.sortedWith(nullsLast(TrapHeightDescendingComparator()))) {
            if (f == null || !f.isEmpty()) continue

            // Each direction points toward the centre, so with SIZE_X 10 the middle is 5 and a
            // floor at x=7 gets (-1,0).
            val middleX = room.SIZE_X / 2
            val middleY = room.SIZE_Y / 2

            val modelDirList = mutableListOf<ModelDir>()

            // x direction
            modelDirList.add(
                (if (f.xx < middleX) Coord(1, 0) else Coord(-1, 0)).toModelDir()
            )

            // y direction
            modelDirList.add(
                (if (f.yy < middleY) Coord(0, 1) else Coord(0, -1)).toModelDir()
            )

            for (modelDir in modelDirList) {

                var ok = false
                var precCoord = Coord(f.coord)

                val floorToPush = room.get(precCoord + modelDir)

                // The first step must exist, be free of reservation, not split the room, and
                // differ from the start by at most one height step.
                if (floorToPush == null || floorToPush.isReserved()
                        || isRoomPartitioned(floorToPush.xx, floorToPush.yy, room)
                        || abs(floorToPush.modelHeight.hStep - f.modelHeight.hStep) > 1)
                    continue

                var counter = 0
                // Index 0 is the start floor, so index 1 is always the first step and becomes the
                // trap floor.
                val uselessFloors = mutableListOf<FloorModel?>(f)
                // Each pass adds one entry, so the loop stops after 8 steps at a size of 9, which
                // comes before the 12-pass counter limit.
                do {
                    // previous floor
                    val prevFloor = room.get(precCoord)

                    val nextCoord = precCoord + modelDir
                    val nextFloor = room.get(nextCoord)

                    // stop on a non-walkable floor or when the next floor is higher; missing floors are kept as null
                    if (nextFloor != null && !nextFloor.isWalkable() || (nextFloor?.modelHeight?.hStep ?: 0) > (prevFloor?.modelHeight?.hStep ?: 0)) break

                    uselessFloors.add(nextFloor)
                    // Once the run reaches 6 entries and that step has a floor, ok stays true even
                    // if later steps are missing.
                    if (nextFloor != null && uselessFloors.size >= 6) ok = true
                    precCoord = nextCoord
                } while (uselessFloors.size <= 8 && ++counter < 12)

                val trapFloor = uselessFloors.getOrNull(1)
                if (trapFloor == null || !ok || isRoomPartitioned(trapFloor.xx, trapFloor.yy, room))
                    continue

                val trap = UnitGenerator.createUnit(trapName) ?: return null
                trap.modelDir = modelDir

                if (uselessFloors.size > 0)
                    for (useless in uselessFloors) {
                        // Content is cleared on every run floor except units with parts, and the
                        // floors are taken out of emptyFloors.
                        if ((useless?.content as? UnitModel)?.parts == null) useless?.content = null
                        (emptyFloors as MutableCollection<FloorModel?>).remove(useless)
                    }

                trapFloor.content = null
                val device = trapFloor.deviceOnFloor
                trapFloor.deviceOnFloor = null

                // A teleport trap removed from the trap floor also loses its partner on the target
                // floor when that floor holds a teleport trap too.
                if (device is TeleportTrapModel) {
                    val targetFloor = device.targetFloor
                    if (targetFloor?.deviceOnFloor is TeleportTrapModel) {
                        targetFloor.deviceOnFloor = null
                        device.targetFloor = null
                    }
                }

                room.setUnit(trap, trapFloor)
                return uselessFloors
            }
        }
        return null
    }

    fun List<FloorModel?>.setFloorTrapNear(room: Room, trapName: String?): FloorModel? {
        trapName ?: return null

        // Index 1 is the trap floor of a run from putPushedTrapIfPossible.
        val f = getOrNull(1)

        return if (f != null
                && f.deviceOnFloor == null && !f.isReserved()
        ) {
            val d = UnitGenerator.createDevice(trapName, 1)
            room.setDevice(d, f)
            f
        } else null
    }

    fun List<FloorModel?>.setTrapButtonNear(room: Room, excludeDeviceDir: Boolean = true): FloorModel? {
        // Needs content on the start floor, since the button is placed next to that model's
        // position.
        val p = getOrNull(0) ?: return null
        val m = p.content ?: return null
        val v = m.modelDir?.v
        for (i in (0..3).shuffled()) {
            // Offset 0 is the model's own facing, so by default the button never goes straight
            // ahead of it.
            if (excludeDeviceDir && i == 0) continue
            // Offsets wrap modulo 4, so a facing of 3 with offset 2 gives direction 1.
            val dWanted = (v + i) % 4
            val pbm = room.get(m.xx, m.yy)
            val f = pbm?.nearFloor(ModelDir.get(dWanted), room)

            if (f != null && abs(f.modelHeight.hStep - p.modelHeight.hStep) <= 1 && f.isEmptyAndNotReserved()) {
                room.setDevice(TrapButtonModel(), f)
                return f
            }
        }
        return null
    }

    fun List<FloorModel?>.setTrapNext(
            room: Room,
            info: Dungeon.DungeonInfo? = null,
            trapName: String?): FloorModel? {

        // info is only checked for null, and a null value blocks placement.
        if (info == null) return null

        val f = getOrNull(1)
        if (f != null && f.deviceOnFloor == null && !isRoomPartitioned(f.xx, f.yy, room) && !f.isReserved()) {
            room.setUnit(UnitGenerator.createUnit(trapName), f)
            return f
        }

        return null
    }

    fun List<FloorModel?>.setTrapLast(
            room: Room,
            info: Dungeon.DungeonInfo? = null,
            trapName: String?): FloorModel? {

        if (info == null) return null

        // last() throws on an empty list, so callers must pass a non-empty run.
        val f = last()
        if (f != null && !isRoomPartitioned(f.xx, f.yy, room) && f.deviceOnFloor == null && !f.isReserved()) {
            f.content = null
            room.setUnit(UnitGenerator.createUnit(trapName), f)
            return f
        }

        return null
    }

    fun getPossibleElementalTrapType(level: Int, dungeonInfoName: String): Array<EDmgType> {
        val eDmgTypes = when (dungeonInfoName) {
            "desert" -> {
                arrayOf(EDmgType.Fire, EDmgType.Lightning)
            }
            "snow_mountain" -> {
                arrayOf(EDmgType.Ice, EDmgType.Lightning)
            }
            "ruin" -> {
                arrayOf(EDmgType.Fire, EDmgType.Lightning)
            }
            "forest" -> {
                arrayOf(EDmgType.Fire, EDmgType.Fire)
            }
            "catacomb" -> {
                arrayOf(EDmgType.Dark, EDmgType.Fire)
            }
            "river_side" -> {
                arrayOf(EDmgType.Lightning, EDmgType.Ice)
            }
            "cavern" -> {
                arrayOf(EDmgType.Dark, EDmgType.Blight)
            }
            else -> arrayOf(EDmgType.Fire, EDmgType.Lightning)
        }

        // At level 1 one of the two types is chosen at random; forest lists Fire twice, so it
        // always yields Fire.
        return if (level == 1) {
            arrayOf(eDmgTypes.random())
        } else eDmgTypes
    }

    /*
     * Fills a generated room with obstacles in up to four passes, run in a fixed order by
     * addObstacles. The first pass places artificial obstacles along hill edges and on a spaced grid.
     * The next two add random indestructible cover and crates for certain dungeon types, and a final
     * step mirrors obstacles for symmetric rooms. The artificial and cover passes share one list of
     * free floors taken at the start, and each removes the floors it uses or rules out, so later steps
     * skip them. Counts scale with the difficulty's obstacle percentage, and every loop is capped at
     * 100 tries.
     */
    /**
     * addArtificial, addObs and addDist switch the three placement passes on or off. symX and symY
     * request mirroring across the vertical and horizontal centre lines; the artificial passes
     * then keep to coordinates at most SIZE/2, and the mirror step copies what they placed. When
     * template is given, it supplies the Hill elements whose edges get obstacles first.
     */
    fun addObstacles(room: Room, info: Dungeon.DungeonInfo, addArtificial: Boolean = true, addObs: Boolean = true,
                     addDist: Boolean = true, symX: Boolean = false, symY: Boolean = false, template: RoomTemplate? = null) {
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
                                                                    val un = template.createObstacle()!!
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

                                                    val un = template.createObstacle()!!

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
                                val newCover = template.createObstacle()!!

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

    /*
     * Fills a dungeon room with traps, devices and corpses. addTraps sorts the dungeon's trap names
     * using the asset obstacle and device maps, then draws a subset whose size depends on the
     * TrapVariety difficulty. A local helper then places random picks until a power budget is met or
     * 20 tries have passed; the budget comes from room size and the TrapN difficulty. All placement
     * helpers take candidate floors from one shared collection. Elemental traps draw a damage type
     * whose weights depend on the dungeon name and the floor terrain. Mana and rage devices go on
     * floors near the room centre.
     */
    /**
     * Returns a new trap unit without placing it. In "ruin", "forest" and "river_side", nextInt(6)
     * makes Fire two of six outcomes (4 and 5) and each other type one. Elsewhere nextInt(8) makes
     * Dark three of eight (5 to 7), Blight two, and Ice, Lightning and Fire one each.
     */
    fun createElementalTrap(info: Dungeon.DungeonInfo): UnitModel? {

        var type: EDmgType
        if (info.name.equalsAmong("ruin", "forest", "river_side")) {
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
        if (info.name.equalsAmong("ruin", "forest", "river_side")) {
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
     * first explosive unit placed. Candidate floors come from room.getFloorsToSetTrap(), and every
     * placement helper draws from that same collection.
     */
    fun addTraps(room: Room, info: Dungeon.DungeonInfo, storeTraps: Boolean = true) {
        if (room.traps == null && storeTraps) {
            room.traps = linkedMapOf()
        }

        val freeFloors = room.getFloorsToSetTrap()

        val trapVariety = Difficulty.amount(EDifficultyElt.TrapVariety)
        val floorTraps  = mutableListOf<String>()
        val shooterTraps  = mutableListOf<String>()
        // Holds device names whose hazard level is Harmful or higher. It is narrowed to at most
        // one name below, except at high variety.
        var harmfulDevices: MutableList<String>? = mutableListOf()
        val currentTraps: MutableList<String>?
        info.traps?.forEach {
            val trap = Global.assets.obsMap.getOrNull(it)
            val device = Global.assets.deviceMap.getOrNull(it)
            if (trap != null) {
                if (trap.trapType.equalsAmong(ObstacleModel.ETrapType.Shooter, ObstacleModel.ETrapType.Pull, ObstacleModel.ETrapType.Push)) {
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
            1 -> { currentTraps = info.traps?.let { it.getRandom(1) }?.toMutableList()
                    harmfulDevices = if ((currentTraps?.getOrNull(0) ?: "") in harmfulDevices!!) currentTraps?.toMutableList() else harmfulDevices?.getRandom(1)?.toMutableList() }
            2 -> { currentTraps = info.traps?.let { it.getRandom(2) }?.toMutableList()
                    harmfulDevices = harmfulDevices?.getRandom(1)?.toMutableList() }
            else -> currentTraps = info.traps?.let { it.getRandom(4) }?.toMutableList()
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
                                        floors.setFloorTrapNear(room, harmfulDevices?.let { it.getRandomOrNull() })
                                    } else if (trap.trapType == ObstacleModel.ETrapType.Push) {
                                        // push- ground trap next
                                        if (floorTraps.size > 0 && floors.setTrapNext(room, info, floorTraps.getRandomOrNull()) != null) { currentTrapPower += 1 }
                                    }
                                    if (Randomizer.static.isInRatio(0.5f)) {
                                        // ground trap the last
                                        if (floorTraps.size > 0 && floors.setTrapLast(room, info, floorTraps.getRandomOrNull()) != null) { currentTrapPower += 1 }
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
                            pair.runIf(0.5f)?.addTrapNear(room, floorTraps.getRandomOrNull(), freeFloors)?.let { currentTrapPower += 1 }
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
                val trapName = currentTraps.getRandom()
                addTrap(trapName, Global.assets.obsMap.getOrNull(trapName), Global.assets.deviceMap.getOrNull(trapName))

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
     * Does nothing for a null room. Empty floors are sorted by height, and only the lowest two
     * fifths, by integer division, are candidates. For example, 50 floors give the 20 lowest,
     * while fewer than three floors give none. Each device takes a random
     * candidate without reuse, so fewer than n are placed when the candidates run out.
     */
    fun setManaDevices(room: Room?, n: Int, matchView: Boolean = true) {
        if (room != null) {
            // the lowest floors come first
            val freeFloors = room.getEmptyFloors(false).sortedWith(ManaDeviceHeightComparator())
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
            // the lowest floors come first
            val freeFloors = room.getEmptyFloors(false).sortedWith(RageDeviceHeightComparator())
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

    /*
     * Builds rooms for a dungeon: it fills rooms with enemy parties, places existing parties on free
     * floors, and transforms grid templates by flipping and turning them. Enemy filling draws template
     * strings from the dungeon's odds table, keeps those the current spawn difficulty allows, and
     * spends a weight budget from EconomyManager until it drops below zero. Placement runs over a
     * members snapshot opened with begin() and closed with end(), so members with no floor can be
     * removed inside the loop. The symmetry helpers mostly edit the given array in place, and the rot
     * functions chain them.
     */
  /**
   * Counts a chain of obstacles starting next to floorStart; areaSize starts at 1 for floorStart.
   * For each of the four directions it takes up to 4 steps, always moving to the first unvisited
   * neighbour that is walkable and holds an obstacle with hpMoreThan(1). Example: floorStart with
   * three such obstacles in a row to the east gives sizes[east]=3, so areaSize=4 and the result is
   * true.
   */
  fun hasLongLine(floorStart: FloorModel, room: Room): Boolean {
    val visited = HashSet<FloorModel>()
    visited.add(floorStart)
    var areaSize = 1
    val sizes = IntArray(4) {0}
    var floor: FloorModel? = floorStart
    for(dirIndex in 0..3) {
      floor = floorStart.nearFloor(ModelDir[dirIndex], room)
      if (floor?.content is ObstacleModel) {
        visited.add(floor)
        sizes[dirIndex]++
        do {
          var cont = false
          for (dirIndex2 in 0..3) {
            // The chain can bend, since any direction is tried at each step; visited stops it from
            // stepping back onto floorStart or a cell already counted.
            val neighbor = floor?.nearFloor(ModelDir[dirIndex2], room)
            val obstacle = neighbor?.content as? ObstacleModel
            if (neighbor != null && neighbor.isWalkable() && obstacle != null
                && obstacle.hpMoreThan(1)) {
              if (visited.contains(neighbor)) continue
              cont = true
              floor = neighbor
              sizes[dirIndex]++
              visited.add(neighbor)
              break
            }
          }
        } while(cont && sizes[dirIndex]<4)
      }
    }
    for(dirIndex in 0..3) {
      areaSize += sizes[dirIndex]
    }
    return areaSize >= 4
  }

  /**
   * Takes the room's primary enemy party or adds a new one to the room, gets the base level and
   * weight budget from EconomyManager, then delegates with dungeon difficulty 1 when there is no
   * dungeon.
   */
  fun addEnemiesToRoom(
    room: Room, dungeon: Dungeon?, playerParty: Party?, simulation: Boolean = false
  ) {
    val enemyParty = room.primaryEnemyParty ?: {
      val p = Party()
      room.parties.add(p)
      p
    }()

    val enemyBaseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, enemyParty)
    val enemyNumberWeight = EconomyManager.getEnemyPartyWeight(dungeon, playerParty, enemyParty)
    val infos = dungeon?.info?.enemyInfos
    addEnemiesToRoom(room, enemyParty, infos, enemyNumberWeight,
      enemyBaseLevel, dungeon?.dungeonDifficulty ?: 1, simulation)
  }

  /**
   * Puts up to 200 random picks on random empty floors until the weight budget drops below zero,
   * so the last enemy may go over the budget. Example: budget 2.5 with weight-1 enemies stops
   * after the third, at -0.5. In simulation mode enemies join the party but get no floor.
   */
  fun addEnemiesToRoom(
      room: Room, party: Party?
    , enemyArray: Array<Dungeon.OddsPair>?, enemyNumberWeight: Float
    , memberBaseLevel: Int, dungeonLevel:Int
    , simulation: Boolean = false
    ) {
    val floorToTry = room.getEmptyFloors(true)
    var enemyWeightLeft = enemyNumberWeight
    val enemyParty = party ?: room.primaryEnemyParty ?: run {
      val p = Party()
      room.parties.add(p)
      p
    }

    if (enemyArray?.isNotEmpty() == true) {
      // A tried floor is removed even when no enemy was made, so a floor is used at most once.
      for(retries in 0 until 200) {
        if (floorToTry.isEmpty()) break
        val floor = floorToTry.getRandom()
        var randomEnemyString = enemyArray.pickOneLevelOf(dungeonLevel)
        if (randomEnemyString != null) {
          // The "#D" prefix gates an entry by difficulty: the character at index 2 is a digit
          // giving the minimum EnemySpawnLevel, and the name starts at index 4. A rejected pick
          // skips the floor removal and budget check.
          if (randomEnemyString.startsWith("#D")) {
            val currentDifficulty = Difficulty.amount(Difficulty.EDifficultyElt.EnemySpawnLevel)
            val enemyNeededDifficulty = randomEnemyString[2]-'0'
            randomEnemyString = randomEnemyString.substring(4)
            if (currentDifficulty < enemyNeededDifficulty) continue
          }
          val enemy = UnitModel.UnitTemplate.createUnit(randomEnemyString, memberBaseLevel)
          if (enemy !=null && floor.isEmpty()) {
            enemyParty.addMember(enemy)
            enemy.controlled = EControlled.AI
            if (!simulation) room.setUnit(enemy, floor)
            enemyWeightLeft -= enemy.weight
          }
        }
        floorToTry.remove(floor)
        if (enemyWeightLeft < 0f) break
      }
    }
    // Creep settings go to room.primaryEnemyParty, not to enemyParty, and only if the room has a
    // primary enemy party.
    room.primaryEnemyParty?.run {
      onSetEnemyParty(room)
      partyType = Party.EPartyType.Creep
      maxMana = 3
      manaCharge = 1
      hostile = true
    }
  }

  /**
   * Same weighted draw as addEnemiesToRoom, but it only fills a party, new when none is given,
   * with no floors involved. It then marks the party as a hostile creep party.
   */
  fun createCreepParty(
      party: Party?, dungeon: Dungeon?, playerParty: Party?
  ) : Party {
    val enemyParty = party ?: Party()
    val memberBaseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, enemyParty)
    var enemyWeightLeft = EconomyManager.getEnemyPartyWeight(dungeon, playerParty, enemyParty)
    val dungeonLevel = dungeon?.dungeonDifficulty ?: 1

    val enemyArray = dungeon?.info?.enemyInfos
    if (enemyArray?.isNotEmpty() == true) {
      for(retries in 0 until 200) {
        var randomEnemyString = enemyArray.pickOneLevelOf(dungeonLevel)
        if (randomEnemyString != null) {
          if (randomEnemyString.startsWith("#D")) {
            val currentDifficulty = Difficulty.amount(Difficulty.EDifficultyElt.EnemySpawnLevel)
            val enemyNeededDifficulty = randomEnemyString[2] - '0'
            randomEnemyString = randomEnemyString.substring(4)
            if (currentDifficulty < enemyNeededDifficulty) continue
          }
          val enemy = UnitModel.UnitTemplate.createUnit(randomEnemyString, memberBaseLevel)
          if (enemy !=null) {
            enemyParty.addMember(enemy)
            enemy.controlled = EControlled.AI
            enemyWeightLeft -= enemy.weight
          }
        }
        if (enemyWeightLeft < 0f) break
      }
    }
    enemyParty.run {
      partyType = Party.EPartyType.Creep
      maxMana = 3
      manaCharge = 1
      hostile = true
    }
    return enemyParty
  }

  /**
   * Asks for as many floors near the centre as there are members; any member left without a floor
   * is removed from the party.
   */
  fun addPartyToRoom(room: Room, party: Party) : Party {
    val floorToTry = room.getEmptyFloorsFromCenter(party.members.size, false)
    // Iterate over a snapshot so members can be removed while placing them
    val members = party.members
    // A null member is skipped.
    for (unit in members.begin()) {
      if (unit != null) {
        unit.controlled = EControlled.AI
        if (floorToTry.isNotEmpty()) {
          val floor = floorToTry.getRandom()
          floorToTry.remove(floor)
          room.setUnit(unit, floor)
        }
        else {
          party.removeMember(unit)
        }
      }
    }
    members.end()
    party.onSetEnemyParty(room)
    return party
  }

  fun addEnemyPartyToRoom(room: Room?, enemyParty: Party?, simulation: Boolean = false) {
    addEnemyPartyToRoom(room, room?.getEmptyFloors(), enemyParty, simulation)
  }

  /**
   * popRandom takes floors out of emptyFloors, so a shared list is used up across calls. A member
   * is dropped when the list is empty or the popped floor is already taken.
   */
  fun addEnemyPartyToRoom(
      room: Room?, emptyFloors: LinkedList<FloorModel>?,
      enemyParty: Party?, simulation: Boolean = false
    ) {
    if (enemyParty != null && room != null) {
      // In simulation mode nobody is placed or removed, but the party is still added to the room
      // and marked hostile.
      if (!simulation) {
        enemyParty.manaCharge = 1
        // Iterate over a snapshot so members can be removed while placing them
        val members = enemyParty.members
        for (unit in members.begin()) {
          if (unit != null) {
            unit.controlled = EControlled.AI
            if (emptyFloors?.isNotEmpty() == true) {
              val floor = emptyFloors.popRandom()
              if (floor != null && floor.content == null) {
                room.setUnit(unit, floor)
              } else {
                enemyParty.removeMember(unit)
              }
            } else {
              enemyParty.removeMember(unit)
            }
          }
        }
        members.end()
      }
      room.parties.add(enemyParty)
      enemyParty.hostile = true
      enemyParty.onSetEnemyParty(room)
    }
  }

  /**
   * Picks a random template for key i and falls back to a random template under key 5 when i has
   * no entry.
   */
  fun getTemplate(i: Int): Array<IntArray> {
    val array = templates[i]
    val template = array?.run {
      array.getRandom()
    }
    return template ?: templates.getValue(5).getRandom()
  }

  /**
   * Swaps row y with row ys-1-y, which flips the grid top to bottom in place; a middle row of an
   * odd height stays put.
   */
  fun symmCol(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    for (y in 0 until ys / 2) {
      for (x in 0 until xs) {
        val saved = template[y][x]
        template[y][x] = template[ys - 1 - y][x]
        template[ys - 1 - y][x] = saved
      }
    }
    return template
  }

  /**
   * Swaps column x with column xs-1-x in every row, which mirrors the grid left to right in place.
   */
  fun symmRow(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    for (y in 0 until ys) {
      for (x in 0 until xs / 2) {
        val saved = template[y][x]
        template[y][x] = template[y][xs - 1 - x]
        template[y][xs - 1 - x] = saved
      }
    }
    return template
  }

  /**
   * Transposes the grid. A square grid is changed in place, because each cell is read into saved
   * before it is overwritten: for a 2x2 grid, [0][1] and [1][0] trade places. A non-square grid
   * gets a new xs-by-ys array.
   */
  fun symmYeX(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    val transposed = if (ys != xs) {
      Array(xs) {Array(ys) {RoomElt()}}
    } else template
    for (y in 0 until ys) {
      for (x in 0 until xs) {
        if (ys == xs && x < y) continue
        val saved = template[y][x]
        if (y < transposed.sizeOf(0)!! && x < transposed.sizeOf(1)!!) {
          transposed[y][x] = template[x][y]
        }
        transposed[x][y] = saved
      }
    }
    return transposed
  }

  /**
   * A left-right mirror followed by a transpose is a quarter turn: the top-right cell ends up at
   * the top left.
   */
  fun rot1(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    return symmYeX(symmRow(template))
  }

  /**
   * Two mirrors make a half turn, done in place.
   */
  fun rot2(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    return symmCol(symmRow(template))
  }

  /**
   * A top-bottom mirror followed by a transpose is a quarter turn the other way from rot1.
   */
  fun rot3(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    return symmYeX(symmCol(template))
  }

    /*
     * Turns a numeric size and a room's door layout into a RoomTemplate. createRoomTemplate picks a
     * grid from getTemplate, marks which cells carry tiles or belong to the room, and may mirror or
     * rotate the grid. It then gives every row and column a tile width so the tiled cells roughly
     * cover the requested area, and finally calls assignRoomStartPosAndSize. Symmetry flags force
     * mirrored rows or columns to share widths. setWater and setSnow change terrain floor by floor on
     * an already built Room; setSnow skips floors that setWater already turned to water, so water must
     * come first for the two to combine.
     */
    fun createRoomTemplate(
        dungeon: Dungeon?,
        roomInfo: DungeonFloorGenerator.RoomInfo?,
        xSymm: Boolean,
        ySymm: Boolean,
        diagSymm: Boolean,
        i: Int
    ): RoomTemplate {
        // A null roomInfo yields a template with no position or doors set, and it is treated as
        // neither long nor single-door.
        val longMap = roomInfo?.longMap ?: false

        // A room with a single door gets a template suited to a dead end,
        // rotated when that door faces along the first axis
        var rotate = false
        var singleDoor = false
        if (roomInfo != null) {
            for (dir in 0 until 4) {
                // Matches when a door's two neighbouring sides have no door. The opposite side is
                // not checked, so doors on two facing sides also match. rotate ends true only for
                // dir 0 or 2.
                if (roomInfo.hasDoor[dir] && !roomInfo.hasDoor[(dir + 1) % 4]
                    && !roomInfo.hasDoor[(dir + 3) % 4]
                ) {
                    rotate = dir % 2 == 0
                    singleDoor = true
                    break
                }
            }
        }

        // For example, i = 90 gives a value from 90 to 99. This scaled value, not i, drives both
        // the template choice and the target tile count below.
        val scaledSize = (i * Randomizer.static.nextFloatFromTo(1.0f, 1.1f)).toInt()
        // Size bands are up to 95, up to 120, and above. Diagonal symmetry only restricts the
        // choice in the smallest band.
        val template = getTemplate(
            if (scaledSize <= 95) {
                if (diagSymm) pick(arrayOf(6, 9))
                else if (longMap) pick(arrayOf(6, 8))
                else if (singleDoor) pick(arrayOf(6, 6, 4, 9, 8))
                else pick(arrayOf(4, 9, 9))
            } else if (scaledSize <= 120) {
                if (longMap) pick(arrayOf(8))
                else if (singleDoor) pick(arrayOf(9, 9, 8, 8, 12))
                else pick(arrayOf(9, 12))
            } else {
                if (longMap) pick(arrayOf(8, 12))
                else if (singleDoor) pick(arrayOf(9, 8, 8, 12, 16))
                else pick(arrayOf(9, 12, 16))
            }
        )

        val roomTemplate = RoomTemplate()
        if (roomInfo != null) {
            roomTemplate.xx = roomInfo.coord.xx
            roomTemplate.yy = roomInfo.coord.yy
            roomTemplate.hasDoor = roomInfo.hasDoor
        }
        val templateSizeX = template.sizeOf(0)
        val templateSizeY = template.sizeOf(1)
        roomTemplate.elts = Array(templateSizeX) { Array(templateSizeY) { RoomElt() } }

        var tileCount = 0
        for (x in 0 until roomTemplate.elts.sizeOf(0)) {
            for (y in 0 until roomTemplate.elts.sizeOf(1)) {
                // A value of 1 marks a tiled cell, any other nonzero value keeps the cell in the
                // room without a tile, and 0 leaves it out. The chosen template needs at least one
                // 1, because tileCount divides targetArea below.
                if (template[x][y] == 1) {
                    roomTemplate.elts[x][y].hasTile = true
                    tileCount++
                }
                roomTemplate.elts[x][y].includedInRoom = template[x][y] != 0
            }
        }

        // Rooms with diagonal symmetry keep the template orientation. Long or single-door rooms
        // are only rotated, and only when rotate is set. Other rooms get each mirror
        // independently, each gated by isInRatio(0.5f).
        if (!diagSymm) {
            if (!longMap && !singleDoor) {
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmCol(roomTemplate.elts)
                }
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmRow(roomTemplate.elts)
                }
                if (Randomizer.static.isInRatio(0.5f)) {
                    roomTemplate.elts = symmYeX(roomTemplate.elts)
                }
            } else if (rotate) {
                roomTemplate.elts = rot1(roomTemplate.elts)
            }
        }

        // Read after the transforms, so the sizes describe the final grid.
        val gridX = roomTemplate.elts.sizeOf(0)
        val gridY = roomTemplate.elts.sizeOf(1)
        // Redistributes the cell sizes until the tiles cover enough of the target area
        while (true) {
            for (x in 0 until roomTemplate.elts.sizeOf(0)) {
                for (y in 0 until roomTemplate.elts.sizeOf(1)) {
                    // Coordinates are assigned after mirroring and rotating so each element's
                    // coord equals its final grid index.
                    roomTemplate.elts[x][y].coord = Coord(x, y)
                }
            }
            // Example: a 3x3 grid with 5 tiled cells and scaledSize 100 gives targetArea 100*9/5 =
            // 180 and scale sqrt(20) ≈ 4.47, so totalX = totalY = 13 and area = 169.
            val targetArea = scaledSize * gridX * gridY / tileCount
            val scale = sqrt(scaledSize.toFloat() / tileCount)
            var totalX = (gridX * scale).toInt()
            var totalY = (gridY * scale).toInt()
            // Each side is capped at 17 tiles, moving the excess to the other side
            if (totalX > 17) {
                // Example: 20x10 becomes 17x11, since 20*10/17 truncates to 11. The truncation
                // keeps the product at or just below the original.
                totalY = totalX * totalY / 17
                totalX = 17
            }
            if (totalY > 17) {
                totalX = totalX * totalY / 17
                totalY = 17
            }
            val area = totalX * totalY
            val diffBase = abs(area - targetArea)
            val diffWider = abs((totalX + 1) * totalY - targetArea)
            val diffTaller = abs(totalX * (totalY + 1) - targetArea)
            val minDiff = min(min(diffBase, diffWider), diffTaller)
            // On ties, widening is preferred over growing taller, and both are preferred over
            // keeping the base. Continuing the example: base is off by 11, wider (14*13 = 182) by
            // 2, taller by 2, so totalX becomes 14.
            if (minDiff == diffWider) {
                totalX++
            } else if (minDiff == diffTaller) {
                totalY++
            }
            // Continuing: 14/3 gives cell width 4 with 2 left over, and 13/3 gives cell height 4
            // with 1 left over.
            val cellSizeX = totalX / gridX
            val cellSizeY = totalY / gridY
            val extraX = totalX % gridX
            val extraY = totalY % gridY

            if (!xSymm && !diagSymm) {
                val rows = Array(gridX) { it }
                // The cast requires Randomizer.static to be a java.util.Random; otherwise it
                // throws ClassCastException.
                rows.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, row) in rows.withIndex()) {
                    for (y in 0 until gridY) {
                        // The first extraX rows in shuffled order get one extra tile, so the row
                        // widths add up to totalX, e.g. 5 + 5 + 4 = 14.
                        if (rank < extraX) {
                            roomTemplate.elts[row][y].sizeX = cellSizeX + 1
                        } else {
                            roomTemplate.elts[row][y].sizeX = cellSizeX
                        }
                    }
                }
            } else {
                // Mirrored rows get the same size
                val halfExtra = extraX / 2
                // halfCount includes the middle row of an odd grid. Example: gridX 5 and extraX 3
                // give halfExtra 1 and halfCount 3. One random row among 0 to 2 and its mirror get
                // width + 1, and the odd remainder then widens the middle row.
                val halfCount = (gridX + 1) / 2
                val rows = Array(halfCount) { it }
                rows.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, row) in rows.withIndex()) {
                    for (y in 0 until gridY) {
                        if (rank < halfExtra) {
                            roomTemplate.elts[row][y].sizeX = cellSizeX + 1
                            roomTemplate.elts[gridX - row - 1][y].sizeX = cellSizeX + 1
                        } else {
                            roomTemplate.elts[row][y].sizeX = cellSizeX
                            roomTemplate.elts[gridX - row - 1][y].sizeX = cellSizeX
                        }
                    }
                    // With odd gridX both indices name the single middle row; with even gridX they
                    // name the two central rows, which mirror each other.
                    if (extraX % 2 == 1) {
                        for (y in 0 until gridY) {
                            roomTemplate.elts[(gridX - 1) / 2][y].sizeX = cellSizeX + 1
                            roomTemplate.elts[gridX / 2][y].sizeX = cellSizeX + 1
                        }
                    }
                }
                if (gridX % 2 == 1) {
                    // The middle row gets an odd size so it has a center tile
                    for (y in 0 until gridY) {
                        val elt = roomTemplate.elts[gridX / 2][y]
                        if (elt.sizeX % 2 == 0) {
                            elt.sizeX += 1
                        }
                    }
                } else {
                    // With an even count, the two central rows each get at least 3 tiles. This and
                    // the odd-size bump can push the total past totalX.
                    for (y in 0 until gridY) {
                        val elt = roomTemplate.elts[gridX / 2][y]
                        if (elt.sizeX <= 2) {
                            elt.sizeX = 3
                        }
                        val elt2 = roomTemplate.elts[gridX / 2 - 1][y]
                        if (elt2.sizeX <= 2) {
                            elt2.sizeX = 3
                        }
                    }
                }
            }

            // Same scheme as for rows, using columns, extraY and the ySymm flag.
            if (!ySymm && !diagSymm) {
                val columns = Array(gridY) { it }
                columns.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, column) in columns.withIndex()) {
                    for (x in 0 until gridX) {
                        if (rank < extraY) {
                            roomTemplate.elts[x][column].sizeY = cellSizeY + 1
                        } else {
                            roomTemplate.elts[x][column].sizeY = cellSizeY
                        }
                    }
                }
            } else {
                // Mirrored columns get the same size
                val halfExtra = extraY / 2
                val halfCount = (gridY + 1) / 2
                val columns = Array(halfCount) { it }
                columns.shuffle((Randomizer.static as java.util.Random).asKotlinRandom())
                for ((rank, column) in columns.withIndex()) {
                    for (x in 0 until gridX) {
                        if (rank < halfExtra) {
                            roomTemplate.elts[x][column].sizeY = cellSizeY + 1
                            roomTemplate.elts[x][gridY - column - 1].sizeY = cellSizeY + 1
                        } else {
                            roomTemplate.elts[x][column].sizeY = cellSizeY
                            roomTemplate.elts[x][gridY - column - 1].sizeY = cellSizeY
                        }
                    }
                    // As with rows, an odd remainder widens the centre column, or the two central
                    // columns of an even grid.
                    if (extraY % 2 == 1) {
                        for (x in 0 until gridX) {
                            roomTemplate.elts[x][(gridY - 1) / 2].sizeY = cellSizeY + 1
                            roomTemplate.elts[x][gridY / 2].sizeY = cellSizeY + 1
                        }
                    }
                }
                if (gridY % 2 == 1) {
                    // The middle column gets an odd size so it has a center tile
                    for (x in 0 until gridX) {
                        val elt = roomTemplate.elts[x][gridY / 2]
                        if (elt.sizeY % 2 == 0) {
                            elt.sizeY += 1
                        }
                    }
                } else {
                    for (x in 0 until gridX) {
                        val elt = roomTemplate.elts[x][gridY / 2]
                        if (elt.sizeY <= 2) {
                            elt.sizeY = 3
                        }
                        val elt2 = roomTemplate.elts[x][gridY / 2 - 1]
                        if (elt2.sizeY <= 2) {
                            elt2.sizeY = 3
                        }
                    }
                }
            }

            // Only tiled cells count toward realSize; cells included without a tile add nothing.
            var realSize = 0
            for (column in roomTemplate.elts) {
                for (elt in column) {
                    if (elt.hasTile) {
                        realSize += elt.sizeX * elt.sizeY
                    }
                }
            }
            // area is the product from before the plus-one adjustment; 169 in the example needs
            // realSize of at least 126.75. Below that threshold the loop recomputes the same
            // totals and tries new shuffles.
            if (realSize >= area * 0.75f) {
                roomTemplate.realRoomSize = realSize
                // Called only after realRoomSize and every cell size are set.
                roomTemplate.assignRoomStartPosAndSize()
                return roomTemplate
            }
        }
    }

    fun clearTerrain(roomTemplate: RoomTemplate) {
        for (i in 0 until roomTemplate.elts.sizeOf(0)) {
            for (j in 0 until roomTemplate.elts.sizeOf(1)) {
            }
        }
    }

    fun setWater(room: Room) {
        // hasWell is set even when no floor lies low enough.
        room.hasWell = true
        val list = arrayListOf<FloorModel>()
        for (entry in room.floors) {
            val floor = entry.value
            // With the threshold at 3, floors with height step 3 or less qualify.
            if (floor.modelHeight.hStep <= bottomHeightStep) {
                list.add(floor)
                // A low wall loses its content and gets a random obstacle unit from the theme,
                // with its blob shadow turned off. With a null or empty list the wall is left
                // unchanged but still becomes water below.
                if (floor.isWall()) {
                    val obstacleNames = room.theme.waterWallObstacleNames
                    if (obstacleNames != null && obstacleNames.isNotEmpty()) {
                        floor.content = null
                        val obstacle =
                            UnitGenerator.createUnit(
                                obstacleNames.getRandom()
                            )
                        if (obstacle != null) {
                            obstacle.haveBlobShadow = false
                        }
                        if (obstacle != null) {
                            room.setUnit(obstacle, floor)
                        }
                    }
                }
            }
        }
        // Terrain is changed after the scan, and the regular terrain is cleared so only the water
        // terrain remains on these floors.
        for (floor in list) {
            floor.waterTerrain = WaterTerrain()
            floor.terrain = null
        }
    }

    fun setSnow(room: Room) {
        val list = arrayListOf<FloorModel>()
        for (entry in room.floors) {
            val floor = entry.value
            // Floors already holding WaterTerrain keep it. Every other floor gets SnowTerrain in
            // the same waterTerrain field, replacing whatever was there.
            if (floor.waterTerrain !is WaterTerrain) {
                list.add(floor)
            }
            val gridContent = floor.content
            // Units are marked as snowed on every floor, water floors included.
            if (gridContent is UnitModel) {
                gridContent.snowed = true
            }
        }
        for (floor in list) {
            floor.waterTerrain = SnowTerrain()
        }
    }

    /*
     * Carves a waterfall into a generated room by picking one of the highest elts on the template
     * border whose outer wall has no door and letting water run from that wall toward a lower
     * neighbouring elt. RoomTemplate elts decide the source and the direction; the room's FloorModel
     * cells are then swept row by row, sideways and downhill, never climbing. The room changes only
     * when more than ten cells are found: all other floors are raised, the path gets WaterTerrain, and
     * the template's createWaterFall flag and room.hasWaterfall are set.
     */
    /** Добавить room waterfall к некоторым elt  */
    fun createWaterFall(roomTemplate: RoomTemplate, room: Room): Boolean {
        // найдём самые высокие ltl
        val bdryElts = HashSet<RoomElt>()
        // Indices 0 to 3 cover the four sides; the set drops elts that lie on two sides, such as
        // corners.
        for (i in 0..3) {
            bdryElts.addAll(roomTemplate.elts.getBdryElts(i))
        }
        // Needs at least one border elt, since maxOf throws on an empty collection.
        val maxBdryHeight = bdryElts.maxOf { it.heightStep }
        // только самые высокие ltl
        val maxBdryElts = bdryElts.filter { it.heightStep >= maxBdryHeight }
        // Shuffling makes the source random among equally high elts, and later ones are tried only
        // if earlier ones fail.
        val proposedElts = maxBdryElts.shuffled()
        for (elt in proposedElts) {
            // elt - самая высокая ltl.

            // далее найдём все направления, куда ведёт waterfall
            val waterfallDirs = mutableListOf<ModelDir>()
            // если elt на западной границе и на западной стороне нет двери
            if (elt.coord.xx == 0 && !elt.createDoor[ModelDir.WEST.v]) {
                // Water flows away from the doorless outer wall, so a west-edge elt sends it east
                // into the room; a corner elt can get two directions.
                waterfallDirs.add(ModelDir.EAST) // то waterfall ведёт на восток
            } else if (elt.coord.xx == roomTemplate.eltSizeX - 1 && !elt.createDoor[ModelDir.EAST.v]) {
                // если на восточной стороне нет двери
                waterfallDirs.add(ModelDir.WEST) // то waterfall ведёт на запад
            }
            // если elt на южной границе и на южной стороне нет двери
            if (elt.coord.yy == 0 && !elt.createDoor[ModelDir.SOUTH.v]) {
                waterfallDirs.add(ModelDir.NORTH) // то waterfall ведёт на север
            } else if (elt.coord.yy == roomTemplate.eltSizeY - 1 && !elt.createDoor[ModelDir.NORTH.v]) {
                // если на северной стороне нет двери
                waterfallDirs.add(ModelDir.SOUTH) // то waterfall ведёт на юг
            }
            for (waterfallDir in waterfallDirs) {
                // Null when the step leaves the template grid, which skips that direction.
                val newElt = roomTemplate.get(elt.coord + waterfallDir.toCoord())
                // если в направлении waterfall есть элемент
                if (newElt != null) {
                    // и этот элемент ниже ltl
                    if (newElt.heightStep < elt.heightStep) {
                        // то создать в ltl waterfall.
                        var iWaterfallY = waterfallDir.rotate90()
                        // все клетки waterfall
                        val waterfallElts = mutableListOf<FloorModel>()
                        // клетки текущего ряда waterfall
                        var elts = mutableListOf<FloorModel>()
                        // wf - центр waterfall
                        var wf = elt.getBdryFloors(room, waterfallDir.opposite())
                            ?.let { it[it.size / 2] }
                        // Each pass builds one row across the flow direction, then moves one step
                        // downstream; wf is that row's centre.
                        while (true) {
                            if (wf == null) break
                            // минимальная ширина ряда, после которой ряд обрывается на ровном месте
                            val remainedSteps = Randomizer.static.nextIntFromTo(2, 3)

                            // идём в одну сторону
                            // shift - центральная сдвигаемая ячейка
                            var shift: FloorModel? = wf
                            // prev - ячейка, из которой пришли
                            var prev: FloorModel? = null
                            // A row widens while the floor does not rise. Once it holds
                            // remainedSteps cells and the next cell is level, it stops. Example:
                            // remainedSteps 2, flat floor, gives wf plus one neighbour, while a
                            // downward slope keeps extending it.
                            while ((shift != null) && (elts.contains(shift) || (prev == null) || (shift.modelHeight <= prev.modelHeight))) {
                                if (!elts.contains(shift)) {
                                    elts.add(shift)
                                }
                                val newShift = shift.nearFloor(iWaterfallY, room)
                                if ((newShift != null) && !elts.contains(newShift)) {
                                    if (remainedSteps <= elts.size && shift.modelHeight == newShift.modelHeight) {
                                        break
                                    }
                                }
                                prev = shift
                                shift = newShift
                            }
                            // идём в другую сторону
                            iWaterfallY = iWaterfallY.opposite()
                            // Starts beside wf, because wf was already added by the first sweep.
                            prev = wf
                            shift = wf.nearFloor(iWaterfallY, room)
                            while ((shift != null) && (elts.contains(shift) || (prev == null) || (shift.modelHeight <= prev.modelHeight))) {
                                elts.add(shift)
                                val newShift = shift.nearFloor(iWaterfallY, room)
                                if ((newShift != null) && !elts.contains(newShift)) {
                                    if (remainedSteps <= elts.size && shift.modelHeight == newShift.modelHeight) {
                                        break
                                    }
                                }
                                prev = shift
                                shift = newShift
                            }
                            // Turns back so the next row sweeps in the same order as this one.
                            iWaterfallY = iWaterfallY.opposite()
                            waterfallElts.addAll(elts)
                            // следующий ряд - клетки не выше текущих в направлении waterfall
                            val temp = mutableListOf<FloorModel?>()
                            // Each cell may pass water one step downstream only if that floor is
                            // not higher; blocked cells become null and are dropped, so rows can
                            // narrow.
                            elts.forEach {
                                var newtemp = it.nearFloor(waterfallDir, room)
                                if ((newtemp != null) && newtemp.modelHeight <= it.modelHeight) {
                                    val el = newtemp
                                    temp.add(el)
                                } else {
                                    temp.add(null)
                                }
                            }
                            // The next centre is the highest reachable cell; when no cell can
                            // continue, wf is null and the loop ends.
                            wf = temp.filterNotNull().maxByOrNull { it.modelHeight.h }
                            elts.clear()
                            // Cells from several current cells can repeat here, but the contains
                            // checks above stop them being added twice within a row.
                            elts.addAll(temp.filterNotNull())
                        }
                        // Shorter paths are discarded without touching the room, and the next
                        // direction or elt is tried.
                        if (waterfallElts.size > 10) {
                            // поднять все полы комнаты, кроме waterfall.
                            val elts2 = room.floors.values().toList().filterNot { waterfallElts.contains(it) }
                            // Only floors off the path are raised, so the waterfall cells alone
                            // keep their old height.
                            elts2.forEach {
                                if (it != null) {
                                    it.raiseHeight(room, true)
                                    it.tileSetMinHeight += 1
                                }
                            }
                            waterfallElts.forEach {
                                it.waterTerrain = WaterTerrain()
                            }

                            // Flagged on the source wall side, the opposite of the flow direction.
                            roomTemplate.createWaterFall[waterfallDir.opposite().v] = true
                            room.hasWaterfall = true

                            // Stops at the first waterfall that succeeds, so a room gets at most
                            // one from this call.
                            return true
                        }
                    }
                }
            }
        }
        // No border elt had a lower neighbour that produced a long enough path.
        return false
    }

    /*
     * Builds a random height map for a room's grid of elements and retries until the result passes a
     * shape test for the requested height type. Each attempt resets every element, marks one door tile
     * per doored side and may reserve a landmark near the centre. It then walks randomly from tile to
     * unvisited neighbouring tile, where createRouteTo or a plain copy sets the neighbour's
     * heightStep, and resumes from earlier branch tiles when stuck. Only tiles in the unmirrored part
     * of the grid are tracked as waiting for a visit; afterwards the requested symmetries copy that
     * part onto the rest.
     */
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
                    val connectSideEs = roomTemplate.elts.getBdryElts(dirI).filter { it.hasTile }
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

    /*
     * Works out the height layout of a room template's grid of elts in one pass. First every elt is
     * reset, and the tiled elts in the part of the grid that the symmetry flags leave free are
     * collected as candidates. An optional bridge is taken from the candidates, and then hill cells
     * are chosen from them, either at random or along the side given by the room's hill direction. The
     * remaining candidates are flat, and some of them are raised. Hills are grouped into connected
     * areas, which then get routes, raised peaks and doors, and a landmark may be placed. The free
     * part is finally mirrored onto the rest of the grid.
     */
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
        val initHillProb = pick(0.24f, 0.49f, 0.51f)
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
                                val delta = pick(4)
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

    /*
     * Builds and queries rectangular room elements on a dungeon floor grid. The object adds helpers
     * that iterate a 2D grid of RoomElt and that walk the cells along one side of that grid, starting
     * from a corner chosen by the side's direction index. Each RoomElt holds a rectangle of tiles (a
     * start cell plus a size) and a set of flags. assignFloors turns those flags into floor, bridge or
     * pit models written into a Room. The slice, boundary and height helpers then read or reshape
     * those placed floors, so they only see non-null floors after assignFloors has run.
     */
	/**
	 * Visits every cell with x in the outer loop and y in the inner loop, and passes the indices
	 * along with the element.
	 */
	fun Array<Array<RoomElt>>.forEachCoord(func: (elt: RoomElt, xx: Int, yy: Int) -> Unit) {
		for (xx in 0 until sizeOf(0)) {
			for (yy in 0 until sizeOf(1)) {
				func(this[xx][yy], xx, yy)
			}
		}
	}

	fun Array<Array<RoomElt>>.forEachRoomElt(func: (elt: RoomElt) -> Unit) {
		for (xx in 0 until sizeOf(0)) {
			for (yy in 0 until sizeOf(1)) {
				func(this[xx][yy])
			}
		}
	}

	/**
	 * Lists the elements along side dirN of the grid. fwdN shifts the starting corner by that many
	 * steps along the side's direction. If the shift lands outside the grid, the loop never runs
	 * and the list is empty.
	 */
	fun <T> Array<Array<T>>.getBdryElts(dirN: Int, fwdN: Int = 0): List<T> {
		val dir = ModelDir[dirN]
		var fwdCoord = dir.toCoord() * fwdN
		val rangeDir = dir.rotate90(1)
		val xBound = sizeOf(0)
		val yBound = sizeOf(1)
		var startCoord = Coord(xBound - 1, yBound - 1)
		// Corner where the boundary on side dirN starts
		startCoord = (0..dirN).fold(Coord(0, 0)){acc, it -> acc + (ModelDir[it].toCoord() * startCoord)}
		// The start point is the corner scaled componentwise by each direction vector from 0 up to
		// dirN. For a 5x3 grid the far corner is (4,2), so every component is either 0, 4 or 2
		// before the fwdN shift is added.
		startCoord = startCoord + fwdCoord
		val res: MutableList<T> = mutableListOf()
		// The walk moves one step at a time along the direction rotated 90 degrees and stops at
		// the first cell outside the grid.
		while (startCoord.xx in 0 until xBound && startCoord.yy in 0 until yBound) {
			getOrNull(startCoord.xx)?.getOrNull(startCoord.yy)?.let { res.add(it) }
			startCoord = startCoord.plus(rangeDir)
		}
		return res
	}

	/**
	 * Returns 4 for every template; the argument is not read.
	 */
	fun computeMinHeight(roomTeplate: RoomTemplate): Int {
		return 4
	}

	/**
	 * Describes one rectangle of tiles, starting at roomStartX/roomStartY with sizeX by sizeY
	 * cells, together with the flags that decide which models assignFloors places there.
	 */
	class RoomElt {
		/**
		 * Declared lateinit, so reading it before it is assigned throws.
		 */
		lateinit var coord: Coord
		// heightStep is the level the slope and stair methods subtract from a neighbour's step;
		// the size of that difference decides how many intermediate floors get built.
		var heightStep = 0
		var tileSetMinHeight = 1
		var tileSetType = FloorModel.ETileSetType.Ground
		var roomStartX = 0
		var roomStartY = 0
		var sizeX = 0
		var sizeY = 0
		var hasTile = false
		// Four route flags indexed by the dirN passed to createRouteTo; xMirror exchanges entries
		// 0 and 2, and yMirror exchanges entries 1 and 3.
		var createRoute = BooleanArray(4)
		var createDoor = BooleanArray(4)
		var createBridgeX = false
		var createBridgeY = false
		var createLandmark = false
		var pit = false
		var inRoute = false
		var includedInRoom = false

		/**
		 * Only one branch runs, in this order of priority: an X bridge, a Y bridge, a pit, or
		 * plain floor. hasTile is checked for every cell, so an element without tiles writes
		 * nothing.
		 */
		fun assignFloors(room: Room?, dungeonTheme: DungeonFloorGenerator.Theme) {
			if (room == null) return
			if (createBridgeX) {
				// Picks a 3-row band, bridgeSY..bridgeSY+2, that lies inside the rectangle. This
				// needs sizeY >= 3.
				val bridgeSY = Randomizer.static.nextIntFromTo(roomStartY, roomStartY + sizeY - 3)
				val bridgeEY = bridgeSY + 2
				val bridgeSX = roomStartX
				val bridgeEX = roomStartX + sizeX - 1
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						val x = roomStartX + xx
						val y = roomStartY + yy
						if (hasTile) {
							if (y in bridgeSY..bridgeEY) {
								if (x in bridgeSX..bridgeEX) {
									// Bridge cells sit at bottomHeightStep. The first column and
									// the last column become BridgeEnd pieces facing WEST and
									// EAST.
									room[x, y] = FloorModel(x, y, 0f, bottomHeightStep, if (x == roomStartX || x == roomStartX + sizeX - 1) FloorModel.EFloorType.BridgeEnd else FloorModel.EFloorType.Bridge, room).apply{
										pitType = dungeonTheme.pitType
										if (x == roomStartX) this.modelDir = ModelDir.WEST
										else if (x == roomStartX + sizeX - 1) this.modelDir = ModelDir.EAST
									}
								} else {
									room[x, y] = FloorModel(x, y, 0f, heightStep + (bottomHeightStep - 1), FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight + (bottomHeightStep - 1))
								}
							} else {
								// Rows outside the bridge band become pits.
								room[x, y] = PitModel(x, y, room, dungeonTheme.pitType)
							}
						}
					}
				}
			} else if (createBridgeY) {
				// Mirrors the X case. A 3-column band runs the full height, with its ends at the
				// first row and the last row facing SOUTH and NORTH.
				val bridgeSX = Randomizer.static.nextIntFromTo(roomStartX, roomStartX + sizeX - 3)
				val bridgeEX = bridgeSX + 2
				val bridgeSY = roomStartY
				val bridgeEY = roomStartY + sizeY - 1
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						val x = roomStartX + xx
						val y = roomStartY + yy
						if (hasTile) {
							if (x in bridgeSX..bridgeEX) {
								if (y in bridgeSY..bridgeEY) {
									room[x, y] = FloorModel(x, y, 0f, bottomHeightStep, if (y == roomStartY || y == roomStartY + sizeY - 1) FloorModel.EFloorType.BridgeEnd else FloorModel.EFloorType.Bridge, room).apply {
										pitType = dungeonTheme.pitType
										if (y == roomStartY) this.modelDir = ModelDir.SOUTH
										else if (y == roomStartY + sizeY - 1) this.modelDir = ModelDir.NORTH
									}
								} else {
									room[x, y] = FloorModel(x, y, 0f, heightStep + (bottomHeightStep - 1), FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight + (bottomHeightStep - 1))
								}
							} else {
								room[x, y] = PitModel(x, y, room, dungeonTheme.pitType)
							}
						}
					}
				}
			} else if (pit) {
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						if (hasTile) {
							room[roomStartX + xx, roomStartY + yy] = PitModel(roomStartX + xx, roomStartY + yy, room, dungeonTheme.pitType)
						}
					}
				}
			} else {
				// Plain floor sits at heightStep + bottomHeightStep - 1. The tileset minimum
				// height is offset the same way. When createLandmark is set, each tile is marked
				// as reserved for a landmark.
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						if (hasTile) {
							room[roomStartX + xx, roomStartY + yy] = FloorModel(roomStartX + xx, roomStartY + yy, 0f, heightStep + (bottomHeightStep - 1),
									FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight + (bottomHeightStep - 1)
							).apply {
								if (createLandmark) reservedType = FloorModel.EReservedType.ELandmark
							}
						}
					}
				}
			}
		}

		/**
		 * East and west sides run along y, so their length is sizeY. Every other side uses sizeX.
		 * orthogonalSize returns the other dimension, which is the depth away from that side.
		 */
		fun bdrySize(dirIndex: Int) = if (ModelDir[dirIndex].equalsAmong(ModelDir.EAST, ModelDir.WEST)) { sizeY } else { sizeX }
		fun orthogonalSize(dirIndex: Int) = if (ModelDir[dirIndex].equalsAmong(ModelDir.EAST, ModelDir.WEST)) { sizeX } else { sizeY }

		/**
		 * Reads column xIndex, given relative to roomStartX. The list keeps null entries for empty
		 * cells.
		 */
		fun getXSliceFloors(room: Room, xIndex: Int): List<FloorModel?> {
			return (0 until sizeY).fold(mutableListOf<FloorModel?>()) { acc, yy ->
				acc.add(room[roomStartX + xIndex, roomStartY + yy])
				acc
			}
		}

		fun getYSliceFloors(room: Room, yIndex: Int): List<FloorModel?> {
			return (0 until sizeX).fold(mutableListOf<FloorModel?>()) { acc, xx ->
				acc.add(room[roomStartX + xx, roomStartY + yIndex])
				acc
			}
		}

		fun getFloor(room: Room, xx: Int, yy: Int) = room[roomStartX + xx, roomStartY + yy]

		/**
		 * Unlike the slice helpers, this skips cells that have no floor.
		 */
		fun getFloors(room: Room): List<FloorModel> = LinkedList<FloorModel>().apply {
			repeat(sizeX) { xx ->
				repeat(sizeY) { yy ->
					room[roomStartX + xx, roomStartY + yy]?.let{ add(it) }
				}
			}
		}

		/**
		 * Runs func on the boundary floors for each outer layer in [startOuterIndex,
		 * endOuterIndex). Within each layer it uses only the positions in [startIndex, endIndex).
		 */
		fun forEachBdries(room: Room, dirN: Int,
								 startIndex: Int = 0, endIndex: Int = bdrySize(dirN),
								 startOuterIndex: Int = 0, endOuterIndex: Int = 1,
								 func: (FloorModel) -> Unit
		) {
			for (outerN in startOuterIndex until endOuterIndex)
				// subList throws if endIndex is larger than the boundary list. Null cells are
				// skipped with return@forEach.
				getBdryFloors(room, dirN, outerN)?.subList(startIndex, endIndex)?.forEach { func(it ?: return@forEach) }
		}

		/**
		 * By default this acts on one layer only, because endOuterIndex defaults to
		 * startOuterIndex + 1. forEachBdries instead defaults to layer 0 only.
		 */
		fun raiseFloors(room: Room, dirN: Int,
							  startIndex: Int = 0,
							  endIndex: Int = bdrySize(dirN),
							  startOuterIndex: Int = 0,
							  endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				RoomEltRaiseFloorsLambda(room)
			)
		}

		fun lowerFloors(room: Room, dirN: Int,
					  startIndex: Int = 0,
					  endIndex: Int = bdrySize(dirN),
					  startOuterIndex: Int = 0,
					  endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				RoomEltLowerFloorsLambda(room)
			)
		}

		/**
		 * The heightStep parameter shadows the field of the same name. The parameter's value is
		 * the one each floor is set to.
		 */
		fun changeHeight(room: Room, dirN: Int,
						 heightStep: Int,
						 startIndex: Int = 0,
						 endIndex: Int = bdrySize(dirN),
						 startOuterIndex: Int = 0,
						 endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				RoomEltChangeHeightLambda(heightStep, room)
			)
		}

		fun getBdryFloors(room: Room, dirN: Int, outerIndex: Int = 0): List<FloorModel?> = getBdryFloors(room, ModelDir[dirN], outerIndex)

		// Floors along the side [dir] of this element, shifted outward by [outerIndex]
		fun getBdryFloors(room: Room, dir: ModelDir, outerIndex: Int = 0): List<FloorModel?> {
			var coord = Coord(roomStartX, roomStartY)
			val fwdInc = dir.toCoord() * outerIndex
			val rangeIndex = dir.rotate90(1)
			val rangeInc = rangeIndex.toCoord()
			val outBdry = Coord(sizeX - 1, sizeY - 1)

			// The offset is relative to the element's start, and uses the same corner fold as
			// getBdryElts but with this element's size.
			var tmpBdryCoord = (0..dir.v).fold(Coord(0, 0)){acc, it -> acc + (ModelDir[it].toCoord() * outBdry)}

			var res = ArrayList<FloorModel?>()
			// The bounds test applies to the unshifted offset only. The cell that is read, shifted
			// by fwdInc, can lie outside the rectangle.
			while ((tmpBdryCoord.xx in 0 until sizeX) && (tmpBdryCoord.yy in 0 until sizeY)) {
				res.add(room[coord + tmpBdryCoord + fwdInc])
				tmpBdryCoord = tmpBdryCoord + rangeInc
				// The log level is checked first, so the message string is built only when debug
				// logging is enabled. The logged coordinate is the next one to be visited, not the
				// one just read.
				if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
					Gdx.app.debug("DEBUG", "xx: ${tmpBdryCoord.xx} ($sizeX), yy: ${tmpBdryCoord.yy}($sizeY) dir: $dir inc: ${rangeInc.xx}, ${rangeInc.yy}")
				}
			}
			return res
		}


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
    // Room-element helpers that build slopes, stairs and routes between neighbouring
    // elements, plus the room template that lays out element positions.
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

            val sizeX = elts.sizeOf(0)
            val sizeY = elts.sizeOf(1)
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

        val eltSizeX : Int get(){
            return elts.sizeOf(0)
        }
        val eltSizeY : Int get(){
            return elts.sizeOf(1)
        }


    }
}
