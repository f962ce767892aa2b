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
    private var templates = mapOf(
        2 to intArrays("1 1"),
        3 to intArrays("1 1 1"),
        4 to intArrays("1 1 ; 1 1"),
        6 to intArrays("1 1 1 ; 1 1 1"),
        8 to intArrays("1 1 1 1 ; 1 1 1 1"),
        9 to intArrays("1 1 1 ; 1 1 1 ; 1 1 1"),
        12 to intArrays("1 1 1 1; 1 1 1 1; 1 1 1 1"),
        16 to intArrays("1 1 1 1 ; 1 1 1 1; 1 1 1 1; 1 1 1 1")
    )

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
            party.setHostile(true)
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
}
