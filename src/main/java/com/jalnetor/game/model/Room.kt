/*
 * Models one dungeon room as a grid of bottom FloorModels, kept in an ArrayMap under a flattened
 * index, with stacked units, devices and item slots reached from each floor. The secondary
 * constructor rotates a RoomData text template so the entry door lands on the right side. It turns
 * each tile token into floors, terrain, units, reserved positions and trap setters, then lets
 * RoomGenerator add doors, walls, water, grass, obstacles and traps. Placement methods such as
 * setUnit, setDevice, setItem and remove keep floor slots, model positions and onRoom flags in
 * step, while breadth-first and spiral searches pick floors for parties, drops, corpses, grass,
 * puddles and ponds. Other members track doors, start positions, parties, room perks,
 * reinforcements, weather and corruption, and rebuild the room as a corruption or final boss room,
 * and top-level weight functions at the end score floors by axis or by distance from the centre.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ArrayMap
import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.quest.BattleCondition
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.view.RoomView
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.add
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.Command
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.model.devices.NextDungeonDoor
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.model.shops_dungeon.ItemShopModel
import com.jalnetor.game.perks.passivePerk.Tactician
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.NoSuchElementException
import java.util.TreeSet
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan
import ktx.collections.set

open class Room() {
    /**
     * Each temperature carries an ambient light offset and a localized display name.
     */
    enum class ETemperature {
        Cold, Normal, Hot;

        /**
         * A new Vector3 is built on every read, so a caller may scale or add to the result without
         * changing what the next caller gets.
         */
        val ambient: Vector3
            get() = when (this) {
                Hot -> Vector3(0.08f, 0.05f, -0.03f)
                Normal -> Vector3(0.0f, 0.0f, 0.0f)
                Cold -> Vector3(-0.1f, -0.1f, 0.1f)
            }

        /**
         * The bundle key is the enum name prefixed with "ETemperature.", for example
         * "ETemperature.Cold".
         */
        fun getName(): String {
            return bundle("ETemperature.$name")
        }
    }

    /**
     * setDefaultTemperatureClimate picks Snow instead of Rain when a dungeon that always pours has
     * a Cold base temperature.
     */
    enum class EClimate {
        None, Rain, Snow;

        /**
         * Looked up under "EClimate." plus the enum name, for example "EClimate.Snow".
         */
        fun getName(): String {
            return bundle("EClimate.$name")
        }
    }

    /**
     * Read by setBonusResource on the first turn after a battle and then set back to null, so each
     * assigned bonus is granted at most once. The Kryo version-field annotation lets data written
     * before this field existed still load, leaving it null.
     */
    @VersionFieldSerializer.Since(260705)
    var roomBonus: DungeonFloorGenerator.RoomInfo.ERoomBonus? = null
    /**
     * When set, setBonusResource reopens the doors three turns after a battle only if allowFlee is
     * true; a null value always allows reopening outside skirmish mode.
     */
    var battleCondition: BattleCondition? = null
    var nearRoomVisited = false
    var roomRewardQuest: QuestNode? = null
    /**
     * updateWaterFall needs both this flag and a non-null waterFallHead before it floods anything;
     * otherwise updateWater falls back to the well.
     */
    var hasWaterfall = false
    var waterFallHead: ArrayList<FloorModel>? = null
    /**
     * Copied from the room info by setDefaultTemperatureClimate.
     */
    var envHazardName: String? = null
    //corruption related
    var corrupted = false
    var isEnd = false
    var isInitial = false
    var corruptNextNext = false
    var retreatDoorFloor: FloorModel? = null
    var pour = false
    /**
     * Filled from the room info by setDefaultTemperatureClimate, which may leave it null.
     */
    var pourType: Dungeon.DungeonInfo.EPourType? = null
    /**
     * The ordered floors the player party is placed on, filled by setStartPositions or
     * setPlayerParty and later extended with bonus floors. addBonusPositions and getBonusPositions
     * dereference it with !!, so one of those setters must have run first.
     */
    var playerPositions: MutableList<FloorModel>? = null
    /**
     * Bonus floors kept by addBonusPositions; setStartPositions appends them again whenever it
     * rebuilds playerPositions.
     */
    var bonusPlayerPositions: List<FloorModel>? = null
    /**
     * With a well, updateWell floods every floor whose height step is at or below
     * RoomGenerator.bottomHeightStep, and dries those floors again once the flag is cleared.
     */
    var hasWell = false
    //going back
    private var retainEnemyPositions = false
    var scouted = false
    /**
     * When true on the first turn after a battle, setBonusResource places a soul regardless of
     * roomBonus; setSoul clears it only after a spot was found.
     */
    var setSoul = false
    var known = false
    /**
     * Countdown to corruption: values 0 to 2 make getCorruptionInfoString show a warning with the
     * value plus one, and 0 already counts as corrupted until next turn. The default 3 shows
     * nothing.
     */
    var corruptCounter = 3
    var visited = false
    /**
     * Set by the constructor from the room info, or to (-1, -1) when there is none; toString,
     * getXx and getYy read it, so calling them before that assignment throws the lateinit error.
     */
    lateinit var coord: Coord
    var waterColor = Color(0.4f, 1.0f, 1.0f, 0.4f)
    /**
     * Starts as the dungeon's default theme; the constructor swaps in a copy with hasWall off when
     * the template asks for no walls, so the dungeon's own theme object is not changed.
     */
    lateinit var theme: DungeonFloorGenerator.Theme
    var traps: LinkedHashMap<UnitModel, FloorModel>? = null
    /**
     * Holds only the bottom floor of each tile, keyed by getIndex(xx, yy); units and upper floors
     * are reached through each floor's content chain. The constructor inserts floors row by row,
     * and findFloor, getEmptyFloors and the other scans walk the map in its stored order.
     */
    val floors = ArrayMap<Int, FloorModel>()
    var type: DungeonFloorGenerator.RoomInfo.ERoomType = DungeonFloorGenerator.RoomInfo.ERoomType.ELSE
    /**
     * One slot per direction index 0 to 3, which setDoor fills; a null slot means no door on that
     * side, and hasRoute, the door open and close methods and the start position code all skip
     * such slots.
     */
    val doorFloors: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)
    /**
     * Index of the door the party entered by, or -1 when there is none; startPositionFloor and
     * fromDoorFloor then return null.
     */
    var fromDoorIndex = -1
    /**
     * The constructor stores the rotated start door direction here; setRoomParties uses it to turn
     * a party's preferred door direction into room coordinates.
     */
    var roomDir = ModelDir.NORTH
    /**
     * Parties present in the room. The constructor grows the list so a unit description's
     * partyIndex always has a party, and isPassable reads the quest of the first one.
     */
    var parties: ArrayList<Party> = ArrayList<Party>()
    /**
     * Per direction index, the floors reserved for ranged enemies by R markers; an arrowless
     * marker puts the floor in all four lists. getStartPositions appends the list for the door
     * direction when no enemy defender party is present.
     */
    var rangedEnemyPositions: Array<ArrayList<FloorModel>?> = arrayOfNulls<ArrayList<FloorModel>>(4)
    /**
     * Same as rangedEnemyPositions, filled by M markers for melee enemies.
     */
    var meleeEnemyPositions: Array<ArrayList<FloorModel>?> = arrayOfNulls<ArrayList<FloorModel>>(4)
    /**
     * One leader floor per direction from L markers; an arrowless marker writes the same floor
     * into every slot, and a later marker overwrites an earlier one.
     */
    var leaderEnemyPositions: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)

    /**
     * Perks attached to the room itself; addPerk only ever adds perks whose target type is
     * ERoomTarget.
     */
    val turnPerks: SnapshotArray<Perk> = SnapshotArray<Perk>(Perk::class.java)
    //reinforcement
    var reinforceElts: SnapshotArray<ReinforceElt>? = null
    /**
     * baseTemperature and baseClimate hold the room's own defaults from
     * setDefaultTemperatureClimate, while temperature and climate below are the current values.
     */
    var baseTemperature = ETemperature.Normal
    var temperature: ETemperature = ETemperature.Normal
        set(value) {
            // The HUD is told only about real changes; it receives the new temperature together
            // with the current climate before the field is written.
            if (field != value) {
                Global.hud?.weatherPresenter?.setWeather(climate, value)
            }
            field = value
        }
    var baseClimate: EClimate = EClimate.None
    var climate: EClimate = EClimate.None
        set(value) {
            // WeatherManager hears about every assignment, even one that repeats the current
            // value, while the HUD only hears about changes. Both run before the field is written,
            // so they still see the old climate when reading it from the room.
            WeatherManager.onClimateChange(this, value)
            if (field != value) {
                Global.hud?.weatherPresenter?.setWeather(value, temperature)
            }
            field = value
        }
    var ambient: Vector3 = Vector3(0.0f, 0.0f, 0.0f)

    /**
     * Set from the dungeon type in the constructor; the annotation lets data written before this
     * field existed still load, leaving it null.
     */
    @VersionFieldSerializer.Since(260319)
    var biome: World.EDungeonBiomeType? = null

    @Transient
    var view: RoomView? = null

    /**
     * Clears the view's back-link before dropping the view, so neither side keeps a reference to
     * the other.
     */
    fun releaseView() {
        if (view != null) {
            view!!.room = null
        }
        view = null
    }

    /**
     * Set by the constructor to SIZE_X * SIZE_Y, which counts holes where no floor exists.
     */
    var realSize: Int = 0
    /**
     * Copied from the template by the constructor.
     */
    var minHeight: Int = 2
    /**
     * Grid width after rotation. getIndex uses it, so it must be set before any floor is stored
     * and stay unchanged afterwards, or stored keys no longer match lookups.
     */
    var SIZE_X: Int = 0
    /**
     * Grid height after rotation; template row 0 becomes yy = SIZE_Y - 1.
     */
    var SIZE_Y: Int = 0

    fun getXx(): Int {
        return coord.xx
    }

    fun getYy(): Int {
        return coord.yy
    }

    /**
     * True both for a corrupted room and for one whose countdown has reached 0.
     */
    fun isCorruptedUntilNextTurn(): Boolean {
        return corruptCounter == 0 || corrupted
    }

    /**
     * Example: corruptCounter 1 gives the warning text with "2". A counter of 3 or more, or below
     * 0, in a room that is not corrupted gives an empty string.
     */
    fun getCorruptionInfoString(): String {
        if (corrupted) {
            return I18NManager.getBundle("corrupted_area_desc")
        } else if (corruptCounter >= 0 && corruptCounter < 3) {
            return I18NManager.getBundle("next_corrupt_area_desc", (corruptCounter + 1).toString())
        }
        return ""
    }

    /**
     * Returns the first floor in map order that matches, or null; only bottom floors are tested.
     */
    fun findFloor(ft: (FloorModel) -> Boolean): FloorModel? {
        return floors.values().firstOrNull(ft)
    }

    /**
     * True when door slot i holds a DoorDevice whose type is unset or NextRoom. i must be 0 to 3,
     * since the array read throws outside that range.
     */
    fun hasRoute(i: Int): Boolean {
        val fl = doorFloors.get(i)
        val dd = if (fl == null) null else fl.deviceOnFloor
        val dm = if (dd == null) null else (if (dd is DoorDevice) dd else null)
        return dm != null && (dm.doorType == null || dm.doorType === DoorDevice.EDoorType.NextRoom)
    }

    /**
     * Expects fromDoorIndex to be below 4 whenever it is not negative.
     */
    val startPositionFloor: FloorModel?
        get() = if (fromDoorIndex >= 0) startPositions.get(fromDoorIndex) else null
    /**
     * getOrNull turns the -1 index into null instead of an exception.
     */
    val fromDoorFloor: FloorModel?
        get() = doorFloors.getOrNull(fromDoorIndex)

    /**
     * Each party removes its members first, then the party list and the pending reinforcements are
     * emptied together.
     */
    fun clearParties() {
        for (party in parties) {
            party.removeMembersFromRoom(false, this, false)
        }
        parties.clear()
        if (reinforceElts != null) {
            reinforceElts!!.clear()
        }
    }

    // Places trap and barricade setters whose trap is gone back on their floors, without logging.
    fun setTrapSetters() {
        // Logging stays off for the whole loop so restoring setters adds no log entries;
        // resumeLogging must be reached for later logs to appear.
        LogManager.stopLogging()
        if (trapSetters != null) {
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                val floor: FloorModel? = get(entry.key)
                if (floor != null) {
                    floor.deviceOnFloor
                    // Only a setter whose trap is gone goes back on the floor; one with a live
                    // trap is left as it is.
                    if (entry.value is TrapSetter) {
                        if ((entry.value as TrapSetter).trap == null) {
                            setDevice(entry.value, floor)
                            entry.value.matchView()
                        }
                    } else if (entry.value is BarricadeSetter) {
                        if ((entry.value as BarricadeSetter).trap == null) {
                            setDevice(entry.value, floor)
                            entry.value.matchView()
                        }
                    }
                    // Terrain is cleared on every setter floor found, whether or not a setter was
                    // placed there.
                    if (floor.terrain != null) {
                        floor.terrain = null
                        floor.matchView()
                    }
                }
            }
        }
        LogManager.resumeLogging()
    }

    /**
     * Each setter rebuilds its trap at the coordinate it was keyed under; entries whose floor no
     * longer exists are skipped.
     */
    fun repairTraps() {
        if (trapSetters != null) {
            var pivot: Coord
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                pivot = entry.key
                val floor: FloorModel? = get(entry.key)
                if (floor != null) {
                    if (entry.value is TrapSetter) {
                        (entry.value as TrapSetter).repairTrap(this, pivot, true)
                    } else if (entry.value is BarricadeSetter) {
                        (entry.value as BarricadeSetter).repairTrap(this, pivot, true)
                    }
                }
            }
        }
    }

    /**
     * Only barricade setters are handled: both the device and whatever stands on the setter floor
     * are taken off the room and their views refreshed. remove and removeDevice both accept null,
     * so a missing floor just does nothing.
     */
    fun removeBarricades() {
        if (trapSetters != null) {
            var pivot: Coord
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                pivot = entry.key
                if (entry.value is BarricadeSetter) {
                    val floor: FloorModel? = get(pivot)
                    val content: Model? = floor?.content
                    val deviceModel: DeviceModel? = floor?.deviceOnFloor
                    removeDevice(deviceModel)
                    remove(content)
                    deviceModel?.matchView()
                    content?.onRoom = false
                    content?.matchView()
                }
            }
        }
    }

    /**
     * Only waterTerrain is cleared; grass or other terrain stays. Pass matchView false when many
     * floors change and the view is refreshed later.
     */
    fun removeWater(matchView: Boolean) {
        for (entry in floors) {
            if (entry.value.waterTerrain != null) {
                entry.value.waterTerrain = null
                if (matchView) entry.value.matchView()
            }
        }
    }

    /**
     * The first party that still has a living member and a quest wins; otherwise the quest of
     * primaryModel, such as the shopkeeper set by the S marker, or null.
     */
    val primaryQuest: QuestNode? get() {
        if (parties != null) for (party: Party in parties) {
            if (!party.areAllMembersDied() && party.quest != null) {
                return party.quest
            }
        }
        return if (primaryModel == null) null else primaryModel!!.quest
    }

    /**
     * The first party that is not InAnimate, hostile or not and alive or not; isPassable checks
     * those conditions separately.
     */
    val primaryEnemyParty: Party? get() {
        if (parties != null) for (party: Party in parties) {
            if (party.partyType !== Party.EPartyType.InAnimate) {
                return party
            }
        }
        return null
    }

    override fun toString(): String {
        return bundle("room") + coord
    }

    /**
     * Returns a new Coord just outside one corner of the grid. For a 6 by 4 room, NORTH gives (-1,
     * -1), EAST (-1, 4), WEST (6, -1) and SOUTH (6, 4); any other direction gives (0, 0).
     */
    fun getStartCoord(modelDir: ModelDir): Coord {
        var startCoord: Coord = Coord(0, 0)
        when (modelDir) {
            ModelDir.EAST -> {
                startCoord.xx = -1
                startCoord.yy = SIZE_Y
            }
            ModelDir.NORTH -> {
                startCoord.xx = -1
                startCoord.yy = -1
            }
            ModelDir.WEST -> {
                startCoord.xx = SIZE_X
                startCoord.yy = -1
            }
            ModelDir.SOUTH -> {
                startCoord.xx = SIZE_X
                startCoord.yy = SIZE_Y
            }
            else -> {}
        }
        return startCoord
    }

    val MAX_Z: Int = 20
    /**
     * Per direction index, the floor just inside each door; setDoor and the constructor's door
     * arrows fill it, and setPlayerParty, setStartPositions and setRoomParties start from it.
     */
    val startPositions: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)
    /**
     * Set to the shopkeeper by the S marker; primaryQuest falls back to its quest.
     */
    var primaryModel: UnitModel? = null
    /**
     * Units from descriptions marked defense; the constructor places them only after the
     * generators have run.
     */
    var defenseTraps: HashSet<UnitModel>? = null
    /**
     * Trap, turret and barricade setters keyed by the template coordinate of their @ marker. They
     * are not put on floors at construction; setTrapSetters places them, and repairTraps and
     * removeBarricades work from the same map.
     */
    var trapSetters: HashMap<Coord, DeviceModel>? = null
    /**
     * Door index marked with D in the template, or null; setRoomParties turns parties toward it.
     */
    var defendingDoorIndex: Int? = null

    /**
     * Returns true only when a room-target perk is actually attached. With oneForModel, a perk
     * matching an attached one by name and type raises that perk's stacked count and returns false
     * with no log and no onAttached call; perks of any other target type are ignored and return
     * false.
     */
    open fun addPerk(perk: Perk, log: Boolean = true): Boolean {
        if (perk.targetType == Perk.ETargetType.ERoomTarget) {
            if (perk.oneForModel) {
                turnPerks?.forEach { p ->
                    if (p.name == perk.name && p.perkType == perk.perkType) {
                        //stacked, no new perk
                        (p).stacked += 1
                        return false
                    }
                }
            }
            if (log) {
                LogManager.addLog(LogManager.ELogType.LOG_PerkAdd, perk, this)
            }
            turnPerks!!.add(perk)

            perk.onAttached(this)
            return true
        }
        return false
    }

    /**
     * onDettached receives null rather than this room.
     */
    open fun removePerk(perk: Perk, log: Boolean) {
        if (log) {
            LogManager.addLog(LogManager.ELogType.LOG_PerkRemove, perk, this)
        }
        // When log is set, the removal is logged even when the perk was not attached. onDettached runs only if it
        // was actually removed.
        if (turnPerks.removeValue(perk, true)) {
            perk.onDettached(null)
        }
    }

    /**
     * Delegates to every room perk in list order; showArea and clearArea below do the same with
     * their own perk calls.
     */
    fun setArea() {
        this.turnPerks.forEach { p ->
            p.setArea()
        }
    }

    fun showArea() {
        this.turnPerks.forEach { p ->
            p.showArea()
        }
    }

    fun clearArea() {
        this.turnPerks.forEach { p ->
            p.clearArea()
        }
    }

    /**
     * Resolves each door's toMove coordinate in the current dungeon and compares the resulting
     * room with otherRoom; a null room, or no door leading to it, gives false.
     */
    fun hasNearPath(otherRoom: Room?): Boolean {
        if (otherRoom != null)
            doorFloors.forEach { floor ->
                if (floor != null) {
                    val door = floor.deviceOnFloor as? DoorDevice
                    if (door?.toMove?.let { Global.mc.currentDungeon?.get(it) } == otherRoom) {
                        return true
                    }
                }
            }
        return false
    }

    /**
     * Checks run in order: unvisited or corrupted rooms, a forced quest on the first party, a live
     * hostile primary party when there is no quest, and finally guests in the player party inside
     * end, final, waypoint or quest-mode end rooms. Only a room that passes every check is
     * passable.
     */
    fun isPassable(): Boolean {
        if (!visited) return false
        if (corrupted) return false
        //if quest is here, check for quest
        val quest = parties.getOrNull(0)?.quest
        if (quest != null) {
            // ForceOnce and ForceContinuous block passage for as long as the first party holds
            // that quest; every other behaviour falls through.
            when (quest.questBehaviour) {
                QuestNode.EQuestBehaviour.ForceOnce -> return false
                QuestNode.EQuestBehaviour.ForceContinuous -> return false
                else -> Unit
            }
        }
        //if primary enemy is still here, return false
        val primaryParty = primaryEnemyParty
        // Because of the last clause this is true only for a non-null primary party that is
        // hostile and still has a living member, and only when the first party has no quest.
        if (quest == null
            && (primaryParty == null || !primaryParty.areAllMembersDied())
            && primaryParty?.hostile == true
        ) {
            return false
        }

        //if it's entrance/final and there still are guests, return false;
        if ((type == DungeonFloorGenerator.RoomInfo.ERoomType.END || type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL || type == DungeonFloorGenerator.RoomInfo.ERoomType.WAYPOINT || Global.gameMode == Environment.EGameMode.Quest && isEnd)) {
            val members = Global.mc.playerParty?.members
            if (members != null) {
                // begin() hands out the SnapshotArray's backing item array, whose slots past the
                // size can be null, hence it?.; end() must follow to release the snapshot.
                val hasGuest = members.begin().any { it?.isGuest == true }
                members.end()
                if (hasGuest) return false
            }
        }
        return true
    }

    /**
     * The waterfall takes priority: the well only updates when updateWaterFall returns false
     * because the room has no waterfall.
     */
    fun updateWater() {
        if (!updateWaterFall()) {
            updateWell()
        }
    }

    /**
     * Without a well, every WaterTerrain is removed but ice is left alone; with a well, low floors
     * holding ice or nothing get fresh water.
     */
    fun updateWell() {
        floors.values.forEach { floorModel ->
            if (floorModel != null) {
                if (hasWell && floorModel.modelHeight.hStep <= RoomGenerator.bottomHeightStep) {
                    if (floorModel.waterTerrain !is WaterTerrain) {
                        floorModel.waterTerrain = WaterTerrain()
                        floorModel.waterTerrain?.matchView()
                    }
                } else {
                    if (floorModel.waterTerrain is WaterTerrain) {
                        floorModel.waterTerrain = null
                        floorModel.matchView()
                    }
                }
            }
        }
    }

    /**
     * Floods outward from the waterfall head floors. The search spreads to each non-wall neighbour
     * no higher than the floor it comes from, so water only runs down or level. Every floor
     * reached, or flagged by toSetWater, then gets water unless it already has water or ice, and
     * any other floor loses its WaterTerrain. Returns false without changes when there is no
     * waterfall.
     */
    fun updateWaterFall(): Boolean {
        val head = waterFallHead
        if (head == null || !hasWaterfall) {
            return false
        }
        val connected = HashSet<FloorModel>()
        // This local list shadows the floors property; the final pass writes this.floors to reach
        // the room's map.
        val floors = LinkedList<FloorModel>()
        floors.addAll(head)
        while (!floors.isEmpty()) {
            val f = floors.pollFirst()
            connected.add(f)
            //check floor.
            for (i in 0 until 4) {

                val dir = ModelDir.get(i)
                val floor_model = f.nearFloor(dir, this)
                //just to ensure surface connectivity.
                if (floor_model != null && !connected.contains(floor_model) && !(floor_model).isWall() && f.modelHeight.compareTo(
                        floor_model.modelHeight
                    ) >= 0
                )
                    floors.add(floor_model)
            }
        }
        this.floors.values.forEach { floorModel ->
            if (floorModel != null) {
                if (floorModel.toSetWater(this) || connected.contains(floorModel)) {
                    if (floorModel.waterTerrain !is WaterTerrain && floorModel.waterTerrain !is IceTerrain) {
                        floorModel.waterTerrain = WaterTerrain()
                        floorModel.waterTerrain?.matchView()
                    }

                } else {
                    if (floorModel.waterTerrain is WaterTerrain) {
                        floorModel.waterTerrain = null
                        floorModel.matchView()
                    }
                }
            }
        }
        return true
    }

    /**
     * Each call counts every pending element down by one, so an element with turnLeft 2 spawns on
     * the second call. The loop runs over the begin() snapshot, so removeValue inside it does not
     * disturb the iteration, and end() releases the snapshot.
     */
    fun checkAndAddReinforce() {
        val elts = reinforceElts
        if (elts != null) {
            for (elt in elts.begin()) {
                if (elt != null) {
                    (elt).turnLeft--
                    if ((elt).turnLeft <= 0) {
                        addReinforce(elt)
                        reinforceElts?.removeValue(elt, true)
                    }
                }
            }
            elts.end()
        }
    }

    /**
     * True while a reinforcement owned by the given party is still pending.
     */
    fun hasReinforce(party: Party): Boolean {
        val elt = reinforceElts?.firstOrNull { e: ReinforceElt -> e.owner == party }
        return elt != null
    }

    /**
     * A reinforcement without a ready party is built from the party info named by elt.name as a
     * hostile, AI-controlled party. When no such info exists nothing spawns, and
     * checkAndAddReinforce still drops the element.
     */
    fun addReinforce(elt: ReinforceElt) {
        var party = elt.party
        val owner = elt.owner

        if (party == null) {
            val name = elt.name
            val info = Global.assets.getPartyInfo(name)
            if (info != null) {
                party =
                    info.createParty(Global.mc.currentDungeon, Global.mc.playerParty, partyType = Party.EPartyType.Hostile)
                party.hostile = true
                party.members.forEach { m ->
                    if (m != null) {
                        m.controlled = EControlled.AI
                    }
                }
            }
        }

        if (party == null) return

        val modelDir: ModelDir

        // Candidate sides are all door slots except the one the player came through; one of them
        // is chosen at random.
        val dirs = ArrayList<Int>()
        for (i in 0 until 4) {
            if (i != fromDoorIndex && doorFloors[i] != null) dirs.add(i)
        }

        if (!dirs.isEmpty()) {
            modelDir = ModelDir.get(dirs.getRandom())
        } else {
            // With no other door, the side opposite the entry is used; for example entry 1 gives
            // (1 + 2) % 4 = 3.
            modelDir = ModelDir.get((fromDoorIndex + 2) % 4)
        }
        // The formation is laid out from the entry door's start floor toward the chosen side;
        // without an entry door no formation is set.
        startPositionFloor?.let { floor -> party.setEnemyFormation(this, floor, modelDir, null, true) }
        Global.mc.env.addTeam(party, owner)
        party.hostile = true
        parties!!.add(party)
        // The team is registered before the party joins the room list, and character members are
        // turned to the entry door's direction.
        val dir = ModelDir.get(fromDoorIndex)
        party.members.forEach { m ->
            m.controlled = EControlled.AI
            if (m.unitType == EUnitType.CHAR) {
                m.modelDir = dir
                m.matchView()
            }
            m.matchView()
        }
    }

    /**
     * Turns the room into a corruption chamber: it removes every party's members, the portal
     * pieces and their devices, mana and rage devices and corpses. It then spawns a corruption
     * party sized from the dungeon difficulty and the number of corruptions so far, and increments
     * that number.
     */
    fun setCorruption() {
        LogManager.addLog(LogManager.ELogType.LOG_SetCorruptionChamber)

        val dungeon = Global.mc.currentDungeon
        val corruptionLevel = dungeon?.corruptionN ?: 0
        type = DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED

        parties?.forEach { party ->
            party.removeMembersFromRoom(false, this)
        }
        Global.mc.env.clearParties()

        for (entry in floors) {
            val unitDevice = entry.value.content
            // Portal pieces are taken out together with whatever device lies under them; a lone
            // portalM device is removed on its own.
            if ((unitDevice != null) && unitDevice.name.equalsAmong("portalL", "portalR", "portalM")) {
                unitDevice.removeFromRoom(this)
                unitDevice.onRoom = false
                unitDevice.matchView()
                val device = entry.value.deviceOnFloor
                removeDevice(device)
                device?.matchView()

            } else if (entry.value?.deviceOnFloor?.name?.let { it.equalsAmong("portalM") } == true) {
                val device = entry.value.deviceOnFloor
                removeDevice(device)
                device?.onRoom = false
                device?.matchView()
            }
        }

        //remove deads.
        removeManaAndRageDevices()
        // Called without win, so soul crystals and exp orbs are discarded rather than used.
        removeCorpseAndManaAndGiveExpSoul(false, false, false, false)

        val difficulty = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        // The level grows with each corruption: difficulty 4 and corruptionN 3 give 4 + (3.375 -
        // 1) truncated to 2, so 6, with a cap of 256.
        val level = Math.min(256, difficulty + (1.5.pow(corruptionLevel.toDouble()) - 1).toInt())

        val playerPartyN = Global.mc.playerParty?.members?.size ?: 0

        val max = if (Global.productType == PROD_TYPE.DEMO) 3 else 8
        // The size class: level 6 gives 6 * 7 / 12 + 1 = 4, capped at 3 in the demo build and 8
        // otherwise, so the key is CorruptionParty4, or CorruptionParty3 in the demo.
        val n = Math.min(level * 7 / 12 + 1, max)

        // The asset map needs an entry for every size class the formula can reach, or the !! below
        // throws.
        val partyInfo = Global.assets.partyInfoMap.get("CorruptionParty$n") as Party.PartyInformation?

        val corruptParty = partyInfo!!.createParty(
            dungeon, Global.mc.playerParty, Party.PartyInformation.EThreat.Strong, Party.EPartyType.Corruption
        )
        corruptParty.hostile = true
        corruptParty.noReward = true

        // The list is emptied before the new party is placed, so only parties added from here on
        // remain listed; the removal above already took the old members off the floors.
        parties.clear()

        RoomGenerator.addEnemyPartyToRoom(this, getEmptyFloors(), corruptParty)

        // The counter rises only after the party is built, so this call's level uses the count
        // from before it.
        if (dungeon != null) {
            dungeon.corruptionN = dungeon.corruptionN + 1
        }
    }

    /**
     * Builds a three-piece return portal on the centre floor and its neighbours at yy + 1 and yy -
     * 1. The three floors are stripped of device, unit and item first, the pieces are placed, and
     * displaced characters and items move to the nearest empty floor; displaced units of any other
     * type are removed.
     */
    fun setCorruptionReturnGate() {
        val p1 = UnitModel().apply {//right
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_right"
            animNames[EAnim.IDLE] = "portal_right"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalR"
        }
        val p2 = ReturnFromCorruptionToDungeonModel().apply {//mid
            unitType = EUnitType.DEVICE
            vuName = "portal_center"
            animNames[EAnim.IDLE] = "portal_center"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalM"
        }
        val p3 = UnitModel().apply {//left
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_left"
            animNames[EAnim.IDLE] = "portal_left"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalL"
        }

        // The centre floor and both neighbours must exist, since the !! calls throw otherwise.
        val midF = centerFloor!!
        val coord = midF.coord!!

        val m = get(coord)!!
        val r = get(coord.xx, coord.yy + 1)!!
        val l = get(coord.xx, coord.yy - 1)!!

        // clear the three portal floors, remembering what stood or lay on them
        m?.deviceOnFloor = null
        // The unit and item are read before the slots are cleared so they can be relocated
        // afterwards.
        val mU = m?.content as? UnitModel ; m?.content = null
        val mI = m?.itemModel
        val mS = m?.itemSlot ; mS?.itemModel = null

        r?.deviceOnFloor = null
        val rU = r?.content as? UnitModel ; r?.content = null
        val rI = r?.itemModel
        val rS = r?.itemSlot ; rS?.itemModel = null

        l?.deviceOnFloor = null
        val lU = l?.content as? UnitModel ; l?.content = null
        val lI = l?.itemModel
        val lS = l?.itemSlot ; lS?.itemModel = null

        // All three floors are cleared before any piece is placed, because setUnit refuses a floor
        // that still has content.
        setUnit(p3, r)
        setUnit(p2, m)
        setUnit(p1, l)

        p3.matchView()
        p2.matchView()
        p1.matchView()

        // move displaced characters and items to a nearby empty floor
        if (mU != null) {
            if (mU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(m.xx, m.yy)
                if (emptyFloor != null) {
                    setUnit(mU, emptyFloor)
                } else {
                    mU.removeUnit()
                }
            } else {
                mU.removeUnit()
            }
            mU.matchView()
        }
        // An item for which no empty floor is found stays out of every slot.
        if (mI != null) {
            val emptyFloor = getEmptyFloorNear(m.xx, m.yy)
            if (emptyFloor != null) {
                setItem(mI, emptyFloor)
                mI.matchView()
            }
        }
        if (rU != null) {
            if (rU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(r.xx, r.yy)
                if (emptyFloor != null) {
                    setUnit(rU, emptyFloor)
                } else {
                    rU.removeUnit()
                }
            } else {
                rU.removeUnit()
            }
            rU.matchView()
        }
        if (rI != null) {
            val emptyFloor = getEmptyFloorNear(r.xx, r.yy)
            if (emptyFloor != null) {
                setItem(rI, emptyFloor)
                rI.matchView()
            }
        }
        if (lU != null) {
            if (lU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(l.xx, l.yy)
                if (emptyFloor != null) {
                    setUnit(lU, emptyFloor)
                } else {
                    lU.removeUnit()
                }
            } else {
                lU.removeUnit()
            }
            lU.matchView()
        }
        if (lI != null) {
            val emptyFloor = getEmptyFloorNear(l.xx, l.yy)
            if (emptyFloor != null) {
                setItem(lI, emptyFloor)
                lI.matchView()
            }
        }
    }

    /**
     * Clears the room's units, mana and rage devices and corpses without rewarding the player,
     * then spawns the boss party from the NogParty info when it exists. Every member but the
     * leader becomes a summon of the leader, and the dungeon difficulty feeds the leader's bonus.
     */
    fun setFinalBoss() {
        type = DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS
        val part2 = this.parties
        if (part2 != null) {
            for (party in part2) {
                party.removeMembersFromRoom(false, this)
            }
        }
        removeManaAndRageDevices()

        removeCorpseAndManaAndGiveExpSoul(win = false)

        val dd: Int = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        val numOfMembersInPlayerParty = Global.mc.playerParty?.members?.size ?: 1
        val numberOfEnemies = max(numOfMembersInPlayerParty, 2) * 4 / 3

        val information = Global.assets.partyInfoMap.get("NogParty")
        if (information != null) {
            val party: Party =
                information.createParty(Global.mc.currentDungeon, Global.mc.playerParty, Party.PartyInformation.EThreat.Strong, Party.EPartyType.Boss)

            EconomyManager.addBossConBonus(dd, party.leader)

            RoomGenerator.addEnemyPartyToRoom(this, getEmptyFloors(), party, false)

            val leader = party.leader
            for (m in party.members) {
                if (m != leader) {
                    m.summoner = leader
                    m.summonedType = ESummonType.Summon
                }
            }
        }
    }

    /**
     * Cleans the floors after a fight. Corpses of player party members that are not summons or
     * guests stay unless removePlayerCorpse is set, dropping their priciest weapons unless the
     * difficulty revives allies, and every other corpse is removed. Scrap corpses are only
     * considered when removeScrap is set. Soul crystals and exp orbs are used by the party leader,
     * or the first member, when win is true and discarded otherwise, and units flagged
     * deadAfterBattle are killed.
     */
    fun removeCorpseAndManaAndGiveExpSoul(
        noMotion: Boolean = false, win: Boolean = false, removePlayerCorpse: Boolean = false, removeScrap: Boolean = false
    ) {

        for (f in floors) {
            val itemModel = f.value.itemModel
            if (itemModel is CorpseModel && (removeScrap || !itemModel.isScrap)) {

                val corpse = f.value.itemSlot.itemModel as CorpseModel

                if (corpse.unit.isOrWasPlayerPartyMember() && corpse.unit.summonedType != ESummonType.Summon && !corpse.unit.isGuest) {
                    if (!Difficulty.has(Difficulty.EDifficultyElt.ReviveAllyAfterBattle)) {
                        corpse.unit.dropMostExpensiveWeapons()
                    }
                    if (removePlayerCorpse) {
                        f.value.itemSlot.removeItem()
                        corpse.matchView()
                    }
                } else {
                    f.value.itemSlot.removeItem()
                    corpse.matchView()
                }
            } else {
                val name = f.value.itemModel?.name
                if (name != null && name.equalsAmong("soul_crystal", "exp_orb")) {
                    if (win) {
                        val c = Global.mc.playerParty?.leader
                            ?: Global.mc.playerParty?.members?.getOrNull(0)
                        if (c != null) {
                            // noMotion only drops the pickup sound; the item is still used through
                            // the command manager.
                            Global.cm.runCommand(CItem(CItem.EItemCommand.USE, c, f.value.itemSlot).also { i -> if (!noMotion) i.soundName = "item.wav" })
                        }
                    } else {
                        f.value.itemSlot.removeItem()
                    }
                }
            }
            // This check runs for every floor, including those whose item was just handled.
            val u = f.value.content as? UnitModel
            if (u?.deadAfterBattle == true) {
                u.kill()
            }
        }
    }

    /**
     * Removes mana stones lying on floors and mana or rage devices standing on them. A floor
     * holding a mana stone skips the device check in the same pass.
     */
    fun removeManaAndRageDevices() {

        for (f in floors) {
            if (f.value.itemModel?.name == "mana_stone") {
                val item = f.value.itemModel
                item?.removeFromRoom()
                item?.matchView()
                continue
            }
            if (f.value.deviceOnFloor?.name == "mana_device") {
                val device = f.value.deviceOnFloor
                device?.removeFromRoom()
                device?.matchView()
            } else if (f.value.deviceOnFloor?.name == "rage_device") {
                val device = f.value.deviceOnFloor
                device?.removeFromRoom()
                device?.matchView()
            }
        }
    }

    /**
     * Only marks the room EMPTY and removes party members from their floors; the parties stay in
     * the list.
     */
    fun removeCorruption() {

        type = DungeonFloorGenerator.RoomInfo.ERoomType.EMPTY
        val p = this.parties
        if (p != null) {
            for (party in p) {
                party.removeMembersFromRoom(false, this)

            }
        }
    }

    /**
     * Writes top height steps, one text line per xx value, with 0 where no floor exists.
     */
    fun getDebugHeightMap(): String {
        var s = ""
        for (xx in 0 until SIZE_X) {
            for (yy in 0 until SIZE_X) {
                s += "${get(xx, yy)?.topHeight?.hStep ?: 0} "
            }
            s += "\n"
        }
        return s
    }

    /**
     * Returns a new array with the outer arrays in reverse order, an odd middle entry copied in
     * place: rows A, B, C become C, B, A. The template itself is not modified, though the strings
     * are shared.
     */
    fun symmCol(template: Array<Array<String>>, reverseDirChar: Boolean = false): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(X) { Array(Y) { "" } }
        for (x in 0 until X / 2) {
            for (y in 0 until Y) {
                val r = copy[x][y]
                s[x][y] = copy[X - 1 - x][y]
                s[X - 1 - x][y] = r
            }
        }
        if (X % 2 == 1) {
            val x = X / 2
            for (y in 0 until Y) {
                s[x][y] = copy[x][y]
            }
        }
        return s
    }

    /**
     * Returns a new array with every inner array reversed, for example ["a", "b", "c"] becoming
     * ["c", "b", "a"]; an odd middle column stays put.
     */
    fun symmRow(template: Array<Array<String>>): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(X) { Array(Y) { "" } }
        for (y in 0 until X) {
            for (x in 0 until Y / 2) {
                val r = copy[y][x]
                s[y][x] = copy[y][Y - 1 - x]
                s[y][Y - 1 - x] = r
            }
        }
        if (Y % 2 == 1) {
            val x = Y / 2
            for (y in 0 until X) {
                s[y][x] = copy[y][x]
            }
        }
        return s
    }

    /**
     * Transposes the template so s[i][j] is template[j][i], turning 2 rows of 3 into 3 rows of 2.
     * The guarded write inside the loop sets a cell to the same value the unguarded one gives it.
     */
    fun symmYeX(template: Array<Array<String>>): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(Y) { Array(X) { "" } }

        for (x in 0 until X) {
            for (y in 0 until Y) {
                val r = copy[x][y]
                if (x < s.sizeOf(0) && y < s.sizeOf(1)) s[x][y] = copy[y][x]
                s[y][x] = r
            }
        }


        return s
    }

    /**
     * A quarter turn: [[1, 2], [3, 4]] becomes [[2, 4], [1, 3]].
     */
    fun rot1(template: Array<Array<String>>): Array<Array<String>> {

        return symmYeX(symmRow(template))

    }

    /**
     * A half turn: [[1, 2], [3, 4]] becomes [[4, 3], [2, 1]].
     */
    fun rot2(template: Array<Array<String>>): Array<Array<String>> {

        return symmCol(symmRow(template))

    }

    /**
     * The quarter turn opposite rot1: [[1, 2], [3, 4]] becomes [[3, 1], [4, 2]].
     */
    fun rot3(template: Array<Array<String>>): Array<Array<String>> {

        return symmYeX(symmCol(template))

    }

    /**
     * Returns null for any character that is not one of the four arrows.
     */
    fun charToDir(char: Char?, startIndex:Int): ModelDir? {
        val i = charToDirIndex(char, startIndex)
        if (i in 0..3) return ModelDir.get(i)
        return null
    }

    /**
     * An arrowless marker makes the floor the leader slot for all four directions.
     */
    fun addLeaderReservedPosition(char: Char?, startIndex:Int, floor: FloorModel) {
        val dir = charToDirIndex(char, startIndex)
        if (dir == -1) for (i in 0 until 4) leaderEnemyPositions[i] = floor else leaderEnemyPositions[dir] = floor
    }

    /**
     * Lists are created on first use; an arrowless marker adds the floor to all four.
     */
    fun addMeleeReservedPosition(char: Char?, startIndex:Int, floor: FloorModel) {
        val dir = charToDirIndex(char, startIndex)
        if (dir == -1) for (i in 0 until 4) {
            if (meleeEnemyPositions[i] == null) meleeEnemyPositions[i] = ArrayList()
            meleeEnemyPositions[i]?.add(floor)
        } else {
            if (meleeEnemyPositions[dir] == null) meleeEnemyPositions[dir] = ArrayList()
            meleeEnemyPositions[dir]?.add(floor)
        }
    }

    fun addRangedReservedPosition(character: Char?,startIndex: Int, floor: FloorModel) {
        val i = charToDirIndex(character, startIndex)
        if (i == -1) {
            for (j in 0..3) {                   //no direction given, add to all four lists
                if (rangedEnemyPositions[j] == null) rangedEnemyPositions[j] = ArrayList()
                rangedEnemyPositions[j]?.add(floor)
            }
        } else {
            if (rangedEnemyPositions[i] == null) rangedEnemyPositions[i] = ArrayList()
            rangedEnemyPositions[i]?.add(floor)
        }

    }

    /**
     * Arrows are read relative to the template and turned by the start door index. With startIndex
     * 2, '^' maps to 2, '<' to 3, 'v' to 0 and '>' to 1; any other character, or null, gives -1.
     */
    fun charToDirIndex(character: Char?, startIndex: Int): Int {
        return when (character) {
            '>' -> (startIndex + 3) % 4
            '^' -> startIndex % 4
            '<' -> (startIndex + 1) % 4
            'v' -> (startIndex + 2) % 4
            else -> -1
        }
    }


    /**
     * Creates a room from the given room data
     */
    constructor(roomData: RoomData,
                dungeon: Dungeon? = null,
                dungeonLevel: Int,
                roomInfo: DungeonFloorGenerator.RoomInfo? = null,
                playerParty: Party? = null,
                dungeonInfo: Dungeon.DungeonInfo = dungeon?.info?: Global.assets.dungeonInfoMap["ruin"]!!,
                rearrangeGrass: Boolean = false
    ) : this() {
        this.biome = dungeon?.type;
        // The room becomes the current room before any floor exists, so code reading
        // Global.mc.currentRoom during construction sees this partly built room.
        Global.mc.currentRoom = this;

        theme = dungeonInfo.defaultTheme;
        // A template without walls gets a copy of the theme with hasWall false, leaving the
        // dungeon's own theme unchanged.
        if(!roomData.addWall){
            val tmp = theme.copy();
            tmp.hasWall = false;
            theme = tmp;
        }
        minHeight = roomData.minHeight;

        //the doors are rotated according to this
        val startDoorIndex = ((roomInfo?.startDoorIndex ?: ModelDir.NORTH.v) + (roomInfo?.dirMod ?: 0)) % 4;
        val startDoorIndex_Dir = ModelDir.get(startDoorIndex);
        this.roomDir = startDoorIndex_Dir;

        // When the room info supplies door types this is the same array, so the F door marker
        // below writes into the room info's array.
        var apts = roomInfo?.doorTypes ?: Array<DoorDevice.EDoorType?>(4){null};

        //calculate the extents
        val _data = roomData.roomDataProcessed;
        // Index 1 keeps the template, 2 applies a quarter turn, 3 a half turn and 0 the opposite
        // quarter turn.
        val data = when(startDoorIndex){
            0 -> rot3(_data);
            1 -> _data;
            2 -> rot1(_data);
            3 -> rot2(_data);
            else -> throw Exception("!")
        };
        // Rows may differ in length; the widest row sets SIZE_X and shorter rows just end early,
        // with no floors past their end.
        var dy = data.size;
        if(data.isEmpty()) throw NoSuchElementException();
        var dx = data[0].size;
        for(y in 1..data.lastIndex){
            if(dx < data[y].size){
                dx = data[y].size;
            }
        }
        //dx = SIZE_X, dy = SIZE_Y

        realSize = dx * dy;
        SIZE_X = dx;
        SIZE_Y = dy;

        //create an array of custom spawns for doors
        val spawns = Array<FloorModel?>(4){null};

        val defenderUnits = HashMap<FloorModel, UnitModel>();

        //create floor tiles first
        data.indices.forEach { y ->
            data[y].indices.forEach { x ->
                val yy = (SIZE_Y - 1) - y;

                //the data carry the stair height
                val chH0 = data[y][x][0].toInt();
                // Height characters 0 to 9 give 0 to 9 and letters continue from 10, so 'a' is 10
                // and 'c' is 12; hStepToChar writes the same code back.
                val h0 = when(chH0){
                    in '0'.toInt()..'9'.toInt() -> chH0 - '0'.toInt();
                    else -> chH0 - 'a'.toInt() + 10;
                }
                val chH1 = data[y][x][1].toInt()
                // A '.' second height repeats the first, giving a flat Ground tile; differing
                // heights give a Hill tile.
                val h1 = when(chH1){
                    '.'.toInt() -> h0;
                    in '0'.toInt()..'9'.toInt() -> chH1 - '0'.toInt();
                    else -> chH1 - 'a'.toInt() + 10;
                }

                val randomTile =
                    if(h0 == h1)   FloorModel.ETileSetType.Ground;
                    else         FloorModel.ETileSetType.Hill;

                // Template height 1 lands exactly on RoomGenerator.bottomHeightStep, and each
                // further unit is one step higher.
                val bottomH0 = h0 + RoomGenerator.bottomHeightStep - 1;
                val bottomH1 = h1 + RoomGenerator.bottomHeightStep - 1;

                val z = 0.0f;
                // A height of 0 creates no floor at that coordinate here.
                if(h0 > 0){
                    val floor = FloorModel(x, yy, z, bottomH1, FloorModel.EFloorType.NormalFloor, this, randomTile, bottomH0);


                    floors.put(getIndex(x, yy), floor);
                }

            }
        }



        // A second pass adds terrain and content, so it only ever touches floors built by the
        // first pass.
        data.indices.forEach {y ->
            data[y].indices.forEach {
                x ->
                val yy = (SIZE_Y - 1) - y;
                val floor = get(x, yy);

                if(floor != null){
                    //add water, ice and grass

                    if(data[y][x].length > 2){
                        val wateradd = data[y][x][2].toChar();
                        if(wateradd == 'W'){
                            floor.waterTerrain = WaterTerrain()
                            floor.hasBaseWater = true;
                        }else if(wateradd == 'G'){
                            floor.terrain = GrassTerrain(floor.tileSet?.denseGrassTileNames?.getRandom()  ?: "grass_vine");
                        } else if(wateradd == 'I'){
                            floor.waterTerrain = IceTerrain();
                        }
                    }

                    if(data[y][x].length > 3) {
                        // The fourth character picks content. W and A place indestructible and
                        // artificial obstacles turned by a fifth-character arrow, and C a crate. T
                        // places an elemental trap whose fifth character picks fire, ice,
                        // lightning or blight, with fire for any other letter; T needs that fifth
                        // character.
                        when (data[y][x][3].toChar()) {
                            'W' -> {UnitGenerator.createIndestructaleObstacle(this , floor)?.let {
                                charToDir(data[y][x].getOrNull(4), startDoorIndex)?.let {dir ->
                                    it.modelDir = dir;
                                }
                                setUnit(it, floor);
                            } }
                            'A' -> {
                                UnitGenerator.createArtificialObstacle(this, floor)?.let {
                                    var title = data[y][x].getOrNull(4);
                                    charToDir(data[y][x].getOrNull(4), startDoorIndex)?.let {dir ->
                                        it.modelDir = dir;
                                    }
                                    setUnit(it, floor);
                                }
                            }
                            'C' -> setUnit(UnitGenerator.createUnit("crate"), floor)
                            //elemental trap, the fifth char picks the element
                            'T' -> setUnit(when(data[y][x][4]){
                                'f' -> UnitGenerator.createElementalTrap(EDmgType.Fire)
                                'i' -> UnitGenerator.createElementalTrap(EDmgType.Ice)
                                'l' -> UnitGenerator.createElementalTrap(EDmgType.Lightning)
                                'p' -> UnitGenerator.createElementalTrap(EDmgType.Blight)
                                else -> UnitGenerator.createElementalTrap(EDmgType.Fire)
                            }, floor)
                            '#' -> {
                                // '#' looks up a unit description by the fifth character. A
                                // defense unit is held back and its floor reserved as a route,
                                // while any other unit is placed at once. Enemy units join the
                                // party at partyIndex, and a sixth-character arrow sets the
                                // facing.
                                val unitTag = data[y][x].getOrNull(4).toString();
                                roomData.unitDescriptions.getOrNull(unitTag)?.let {ud ->
                                    UnitGenerator.createUnit(ud.name)?.let { unit ->
                                        if(ud.defense){
                                            defenderUnits[floor] = unit;
                                            floor.reservedType = FloorModel.EReservedType.ERoute;
                                            if(defenseTraps == null)
                                                defenseTraps = HashSet<UnitModel>();
                                            defenseTraps?.add(unit);
                                        }else{
                                            set(unit, floor);
                                        }

                                        if(ud.isEnemy){
                                            //add enemies to corresponding parties
                                            if(parties!!.getOrNull(ud.partyIndex) == null){
                                                // Missing parties up to partyIndex are added empty:
                                                // with one party and partyIndex 2, parties 1 and 2
                                                // are created.
                                                for(i in parties!!.size..ud.partyIndex){
                                                    parties?.add(Party());
                                                }
                                            }
                                            parties
                                                    ?.getOrNull(ud.partyIndex)
                                                    ?.let {p ->
                                                        p.addMember(unit);
                                                        unit.controlled = EControlled.AI;
                                                        p.hostile = true;
                                                    };
                                        }

                                        charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let {dir ->
                                            unit.modelDir = dir;
                                        }
                                    }
                                }

                            }
                            '@' -> {
                                // '@' reserves the floor as a route and records a setter under its
                                // coordinate: T a trap setter, C a turret setter and B a barricade
                                // setter, each using the town dungeon's siege lists and an
                                // optional sixth-character facing. Setters stay off the floor
                                // until setTrapSetters.
                                floor.reservedType = FloorModel.EReservedType.ERoute;

                                data[y][x].getOrNull(4).let{c ->
                                    when(c){
                                        'T' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = TrapSetter();

                                                charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.siegeTraps

                                                ft[coord] = setter;
                                            }
                                        }
                                        'C' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = TrapSetter();
                                                charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.siegeTurrets

                                                ft[coord] = setter;
                                            }
                                        }
                                        'B' -> {
                                            if(trapSetters == null) trapSetters = HashMap<Coord, DeviceModel>();
                                            trapSetters?.let {ft ->
                                                val coord = Coord(x, yy);
                                                val setter = BarricadeSetter();
                                                charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let {dir ->
                                                    setter.modelDir = dir;
                                                }
                                                val dInfo = Global.assets.getDungeonInfoMap()["town"] as Dungeon.DungeonInfo?
                                                setter.trapNames = dInfo?.siegeBarricades

                                                ft[coord] = setter;
                                            }
                                        }
                                    }


                                }

                            }
                            'S' -> {
                                // 'S' places a shopkeeper that sells from an ItemShopModel for
                                // this dungeon and level and becomes primaryModel.
                                val shopkeeper = UnitGenerator.createUnit("Tommy");
                                primaryModel = shopkeeper;
                                shopkeeper?.device = ItemShopModel(dungeonInfo, dungeonLevel);
                                setUnit(shopkeeper, floor);
                            }
                            'U' -> setUnit(AbilityUpgradeShopModel(), floor)
                            'I' -> {
                                // 'I' is a coin flip between a scroll suited to the level, with a
                                // fixed fallback name, and a treasure chest holding a
                                // level-appropriate consumable; the chest is skipped when no
                                // template is found.
                                if(Randomizer.static.nextFloat() < 0.5f){
                                    val si = Global.assets.getScrollInfoForDifficultyLevel(dungeonLevel , dungeonInfo);
                                    setItem(ScrollModel((si?.name ?: "chain_lightning")), floor);
                                }else{
                                    Global.assets.getItemTemplate(Global.assets.
                                    getConsumableNameForLevel(dungeon?.info, dungeonLevel))?.
                                            createItem()?.let {consumable ->
                                        setUnit(TresureChest(consumable), floor);
                                    }
                                }
                            }
                            'H' -> setUnit(UnitShopModel(), floor)
                            'p' -> {floor.reservedType = FloorModel.EReservedType.ERoute;}
                            'r' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;}
                            'w' -> floor.noWater = true;

                            'L' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    // 'p' reserves a route, 'r' a start position and 'w' blocks
                                    // water, which getFloorsToPond honours. L, R and M reserve
                                    // start positions for the enemy leader, ranged and melee units
                                    // in the direction of the fifth-character arrow.
                                    addLeaderReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            'R' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    addRangedReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            'M' -> {floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                    addMeleeReservedPosition(data[y][x].getOrNull(4), startDoorIndex, floor);}
                            '*' -> {
                                // '*' places the player party member numbered by the fifth
                                // character, for example '2' for member 2, facing the
                                // sixth-character arrow; nothing happens without a player party.
                                if(playerParty != null){
                                    data[y][x].getOrNull(4)?.let{c ->
                                        playerParty.get(Character.getNumericValue(c))?.let{
                                            setUnit(it, floor);
                                            charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let {dir ->
                                                it.modelDir = dir;
                                            }
                                        }
                                    }
                                }
                            }
                            //door start positions
                            '>', '<', 'v', '^' -> {
                                // A door arrow records this floor as spawn and start position of
                                // the rotated door index. A fifth character D marks that door as
                                // defended, while F makes it a reinforcement door, unless it
                                // already leads to the next room, with an R or M sixth character
                                // reserving the floor for ranged or melee enemies.
                                val doorChar = data[y][x][3];
                                val doorIndex = charToDirIndex(doorChar, startDoorIndex);
                                if(doorIndex >= 0 && doorIndex < 4){
                                    spawns[doorIndex] = floor;
                                    startPositions[doorIndex] = floor;
                                }
                                when(data[y][x].getOrNull(4)){
                                    'D' -> defendingDoorIndex = doorIndex;
                                    'F' -> {
                                        if(apts[doorIndex] != DoorDevice.EDoorType.NextRoom)
                                            apts[doorIndex] = DoorDevice.EDoorType.Reinforce;

                                        //the reserved positions use the opposite direction of the door
                                        val reservedChar = when(doorChar){
                                            '<' -> '>';
                                            'v' -> '^';
                                            '^' -> 'v';
                                            else -> '<';
                                        }
                                        when(data[y][x].getOrNull(5)){
                                            'R' -> {
                                                floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                                addRangedReservedPosition(reservedChar, startDoorIndex, floor);
                                            }
                                            'M' -> {
                                                floor.reservedType = FloorModel.EReservedType.EStartPosition;
                                                addMeleeReservedPosition(reservedChar, startDoorIndex, floor);
                                            }
                                        }
                                    }
                                }

                                // Besides the markers, a digit in the fifth character places that
                                // player member on the door floor.
                                if(playerParty != null){
                                    data[y][x].getOrNull(4)?.let{c ->
                                        playerParty.get(Character.getNumericValue(c))?.let {
                                            setUnit(it, floor);
                                            charToDir(data[y][x].getOrNull(5), startDoorIndex)?.let { dir ->
                                                it.modelDir = dir;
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

        // A grass tile next to a floor without terrain, or with water or ice, switches to a light
        // grass name; one such neighbour is enough.
        if(rearrangeGrass){
            for(entry in floors){
                val v = entry.value;
                val gt = (v.terrain as? GrassTerrain);
                if(gt != null){
                    for(fi in 0..3){
                        val nf = v.nearFloor(ModelDir.get(fi), this);
                        if(nf != null){
                            if(nf.terrain == null || nf.waterTerrain is WaterTerrain || nf.waterTerrain is IceTerrain){
                                gt.vuName = v.tileSet?.lightGrassTileNames?.getRandom() ?: "grass_vine";
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Without room info the coordinate is (-1, -1) and the type keeps its default ELSE.
        if(roomInfo != null){
            coord = roomInfo.coord;
            type = roomInfo.roomType;
        }else{
            coord = Coord(-1, -1);
        }
        // Doors and walls are added after parsing, using the door types, possibly changed by F
        // markers, and the spawn floors from the door arrows.
        RoomGenerator.setDoorsAndWalls(this, apts, spawns, roomInfo?.hasStartPosition);

        // Water needs both the room info flag and the template flag.
        if(roomInfo != null && roomInfo.hasWater && roomData.addWater){
            RoomGenerator.setWater(this);
        }
        if(theme.snowCovered){
            RoomGenerator.setSnow(this);
        }
        if(roomData.addGrass){
            RoomGenerator.addGrassTilesAndPuddles(this, theme.grassAmount);
        }
        RoomGenerator.addObstacles(this, dungeonInfo,
                roomData.addArtificialObs, roomData.addNatureObs, roomData.addDestObs);
        // Defender units held back during parsing are placed after the obstacles, and the terrain
        // on their floors is cleared.
        for((k, v) in defenderUnits){
            set(v, k);
            if(k.terrain != null){
                k.terrain = null;
            }
        }
        if(roomData.addTraps){RoomGenerator.addTraps(this, dungeonInfo);}


        // Weather defaults need a dungeon; without one the room keeps Normal and None.
        if(dungeon != null){
            setDefaultTemperatureClimate(dungeon, roomInfo);
        }
    }

    /**
     * center and centerFloor return the same floor; integer halves put it at (3, 2) in a 7 by 5
     * room.
     */
    val center: FloorModel? get() = get(SIZE_X / 2, SIZE_Y / 2)

    val centerFloor: FloorModel? get() = get(SIZE_X / 2, SIZE_Y / 2)

    val centerCoord get() = Coord(SIZE_X / 2,SIZE_Y / 2)


    /**
     * Temperature comes from the room info, else the dungeon default, else Normal. Climate comes
     * from the room info, else Snow or Rain in a dungeon that always pours (Snow when Cold), else
     * None. The climate assignment runs its setter, and the temperature is applied instantly
     * through WeatherManager.
     */
    fun setDefaultTemperatureClimate(dungeon:Dungeon,roomInfo: DungeonFloorGenerator.RoomInfo?){
        this.envHazardName = roomInfo?.envHazard
        this.baseTemperature = roomInfo?.temperature?:dungeon.defaultTemperature?: ETemperature.Normal
        this.pourType = roomInfo?.pourType
        this.baseClimate = roomInfo?.climate ?: if( dungeon.pourType == Dungeon.DungeonInfo.EPourType.Always){
            if( this.baseTemperature == ETemperature.Cold) EClimate.Snow else EClimate.Rain
        }else{
            EClimate.None
        }
        this.climate = this.baseClimate
        WeatherManager.changeTemperatureInstantly( this, this.baseTemperature , true)
    }

    /**
     * Rows are SIZE_X * 2 + 3 keys apart: with SIZE_X 5, (2, 1) maps to 2 + 13 * 1 = 15. Keys stay
     * distinct for any yy while xx lies in 0 until that stride.
     */
    fun getIndex(xx: Int, yy: Int): Int {
        return xx + (SIZE_X * 2 + 3) * yy
    }

    /**
     * Returns only the bottom floor; stacked models need getTop or getFloor.
     */
    fun getBottomFloor(xx: Int, yy: Int): FloorModel? {
        val index = getIndex(xx, yy)
        return floors[index]
    }

    /**
     * Starts from the grid corner reached by summing direction vectors 0 to dir.v, each scaled by
     * (SIZE_X - 1, SIZE_Y - 1). It then walks along the edge in the direction rotated by 90
     * degrees and collects the floor one step outward at each tile, null where none exists, until
     * it leaves the grid.
     */
    fun getWalls(dir: ModelDir): List<FloorModel?> {
        val center = Coord(0, 0)
        val dirC = dir.toCoord()
        val edgeC = dir.rotate90(1).toCoord()
        val floor:Coord = Coord(0, 0)
        for (i in 0..dir.v) {
            floor += ModelDir.get(i).toCoord().times(Coord(SIZE_X-1,SIZE_Y-1))
        }
        
        val dst = mutableListOf<FloorModel?>()
        do {
            // 計算結果が範囲内か判定
            if(floor.xx < 0 || SIZE_X <= floor.xx || floor.yy < 0 || SIZE_Y <= floor.yy){
                break
            }
            dst.add( get( center + floor + dirC))
            floor += edgeC
        } while( true)
        return dst
    }

    /**
     * A FloorModel is returned as is. Otherwise the bottom floor at the model's coordinate is
     * searched for the model as its content, as the content of that content, or as the content of
     * the upper floor, which is then returned; with no match the bottom floor is still returned.
     */
    fun getFloor(model: Model): FloorModel? {
        if (model is FloorModel) {
            return model
        }
        val floor = getBottomFloor(model.xx, model.yy)
        if (floor?.content == model) {
            return floor
        }
        if (floor?.content?.content == model) {
            return floor
        }
        return if (floor?.upperFloor?.content == model) floor?.upperFloor else floor
    }

    fun getBottomFloor(model: Model): Model? {
        return getBottomFloor(model.xx, model.yy)
    }

    fun getBottomFloor(modelPos: ModelPosition): FloorModel? {
        return getBottomFloor(modelPos.xx, modelPos.yy)
    }

    /**
     * Steps from the given position in dir and returns the first existing floor, skipping pits
     * unless containPit is set; the start tile itself is never returned. The search stops once it
     * leaves -3 to SIZE_X or -3 to SIZE_Y.
     */
    fun getNearstBottomFloor(modelPos: ModelPosition,dir: ModelDir,containPit:Boolean): FloorModel? {
        val MAX = SIZE_X
        val MIN = -3
        val MAX_Y = SIZE_Y
        val MIN_Y = -3
        var x = modelPos.xx
        var y = modelPos.yy
        val dirC = when (dir) {
            ModelDir.SOUTH -> Coord(0, -1)
            ModelDir.NORTH -> Coord(0, 1)
            ModelDir.WEST -> Coord(-1, 0)
            ModelDir.EAST -> Coord(1,0)
            else -> Coord(0,0)
        }
        do {
            x += dirC.xx
            y += dirC.yy
            val floor = get( x,y)
            if(floor!=null && (containPit || !floor.isPit())){
                return floor
            }
        } while (MIN<=x&&x<=MAX && MIN_Y<=y && y<=MAX_Y)
        return null
    }

    /**
     * Goes through getFloor, so a stacked model finds the floor holding it rather than only the
     * bottom floor.
     */
    operator fun get(model: Model): FloorModel? {
        return getFloor(model)
    }

    operator fun get(coord: Coord): FloorModel? {
        return getBottomFloor(coord.xx, coord.yy)
    }

    operator fun get(xx: Int, yy: Int): FloorModel? {
        return getBottomFloor(xx, yy)
    }

    operator fun get(mp: ModelPosition): FloorModel? {
        return get(mp.xx, mp.yy)
    }

    /**
     * Returns the farthest existing floor among the tiles 1 to n steps from coord, trying n first:
     * with n 3 it tries +3, then +2, then +1, and returns null if none exists. coord itself is
     * never checked.
     */
    operator fun get(coord: Coord, dir: ModelDir, n: Int): FloorModel? {
        val dirC = when (dir) {
            ModelDir.SOUTH -> Coord(0, -1)
            ModelDir.NORTH -> Coord(0, 1)
            ModelDir.WEST -> Coord(-1, 0)
            ModelDir.EAST -> Coord(1,0)
            else -> Coord(0,0)
        }
        val nextPos = coord + dirC * n
        for (i in n downTo 1) {
            val floor = get( nextPos)
            if (floor != null) {
                return floor
            }
            nextPos -= dirC
        }
        return null
    }

    /**
     * Replaces whatever bottom floor was stored under that coordinate's key.
     */
    operator fun set(xx: Int, yy: Int, floor: FloorModel) {
        floors.put(getIndex(xx, yy), floor)
    }

    /**
     * Top of the highest stacked model, its z plus its height, or 0 when no floor exists. The Any
     * return type means callers must cast.
     */
    fun getHeight(xx: Int, yy: Int): Any {
        val top = getTop(xx, yy)
        return (if (top != null) getTop(xx,yy)?.let{ it.pos.zz.h + it.modelHeight.h } ?: 0 else 0)
    }

    fun getHeight(modelPos:ModelPosition): Any {
        return getHeight( modelPos.xx, modelPos.yy )
    }

    /**
     * Moves up the content chain past every model whose top is at or below height, then returns
     * that model only if it contains height; a height in a gap or above the stack gives null.
     */
    fun getModel(xx: Int, yy: Int, height: Height): Model? {
        val bottom = getBottomFloor(xx, yy)
        var floor: Model? = bottom
        while (floor != null && floor.topHeight <= height) {
            floor = floor.content
        }
        return if (floor != null && floor.isContainHeight(height)) floor else null
    }

    /**
     * With thick, models other than floors count 0.25 taller, both when skipping and in the
     * containment test.
     */
    fun getModel(xx: Int, yy: Int, h: Float, thick: Boolean = false): Model? {
        var floor: Model? = getBottomFloor(xx, yy)
        var n = 0
        while (floor != null && floor!!.topHeight.h + (if (floor !is FloorModel && thick ) 0.25f else 0f)  <= h) {
            n++; if(n>5) n = 6
            floor = floor.content
        }
        return if (floor != null && floor!!.isContainHeight(h, thick)) floor else null
    }

    /**
     * Collects every stacked model that overlaps bottomH to topH, stopping at the first model
     * whose bottom lies above topH.
     */
    fun getModel(xx: Int, yy: Int, bottomH: Float,topH:Float): List<Model> {
        val dst = mutableListOf<Model>()
        var floor: Model? = getBottomFloor(xx, yy)
        while (floor != null && floor!!.bottomHeight <= topH) {
            if( floor.isContainHeight(bottomH, topH) ){
                dst.add(floor)
            }
            floor = floor.content
        }
        return dst
    }

    fun getModel(pos: ModelPosition): Model? {
        return getModel(pos.xx, pos.yy, pos.zz)
    }

    /**
     * Tries 101 random floors and returns the first that is empty and not reserved, so it can
     * return null even when such a floor exists.
     */
    val rndEmptyFloor: FloorModel? get() {
        for (i in 0..100) {
            val modelPos = floors.getValueAt(Randomizer.static.nextInt(floors.size))
            if ( modelPos.isEmptyAndNotReserved()) return modelPos
        }
        return null
    }

    /**
     * With containReserved, reserved empty floors are included. A positive size stops the scan
     * once that many are found; otherwise every match is returned in map order.
     */
    fun getEmptyFloors(containReserved: Boolean = false, size: Int = -1): LinkedList<FloorModel> {
        var list: LinkedList<FloorModel> = LinkedList()
        if (containReserved) {
            floors.forEach {
                if (it.value.isEmpty()) {
                    list.add(it.value)
                    if (size > 0 && list.size >= size) {
                        return list
                    }
                }
            }
        } else {
            floors.forEach {
                if (it.value.isEmptyAndNotReserved()) {
                    list.add(it.value)
                    if (size > 0 && list.size >= size) {
                        return list
                    }
                }
            }
        }
        return list
    }


    /**
     * Trap floors must be unreserved, walkable, not doors or bridges, free of devices and device
     * units, and off the outer ring: in an 8-wide room xx runs from 1 to 6.
     */
    fun getFloorsToSetTrap(): MutableList<FloorModel> {
        return floors.values().filter { 
            !it.isReserved()
            && it.isWalkable()
            && !it.isDoor()
            && !it.isBridge()
            && (it.content == null || ( (it.content as? UnitModel)?.unitType!=EUnitType.DEVICE ) )
            && (it.deviceOnFloor == null)
            && (1<=it.xx && it.xx<SIZE_X-1)
            && (1<=it.yy && it.yy<SIZE_Y-1)
        }.toMutableList()
    }

    fun getEmptyFloorsFromCenter(n: Int = 1,excludeReserved:Boolean = false): LinkedList<FloorModel> {
        return getEmptyFloorsFrom(SIZE_X / 2, SIZE_Y / 2, n,excludeReserved )
    }

    /**
     * Checks the origin, then walks a square spiral, turning the step a quarter turn after legs of
     * 1, 1, 2, 2, 3, 3 tiles and so on. From (3, 3) it visits (4, 3), (4, 4), (3, 4), (2, 4), (2,
     * 3), (2, 2), (3, 2). It stops partway along the first leg of length max(SIZE_X, SIZE_Y) + 2;
     * coordinates without a floor are skipped.
     */
    fun getEmptyFloorNear(xxOrigin: Int, yyOrigin: Int): FloorModel? {
        val emptyFloor = getBottomFloor(xxOrigin, yyOrigin)
        if(emptyFloor?.isEmpty() ?: false) return emptyFloor
        val max_num:Int = maxOf(SIZE_X,SIZE_Y)
        var xx = xxOrigin
        var yy = yyOrigin
        var nSpin = 1
        var nMove = 0
        var setBreak = true
        var dir = Coord(1,0)
        // Spiral outward from the origin
        do{
            nMove++
            xx+=dir.xx
            yy+=dir.yy
            val emptyFloor = getBottomFloor(xx,yy)
            if(emptyFloor?.isEmpty() ?: false){
                return emptyFloor
            }
            if(nSpin<=nMove){
                var next = Coord(-dir.yy,dir.xx)
                dir = next
                nMove = 0
                if( setBreak ) {
                    setBreak = false
                }else{
                    nSpin++
                    setBreak = true
                }
            }
        }while( nMove<=max_num || !setBreak)
        return null
    }

    /**
     * The same spiral as getEmptyFloorNear with a caller test; the test also receives null for
     * coordinates without a floor and must handle it.
     */
    fun getFloorNear(xxOrigin: Int, yyOrigin: Int, func:(FloorModel?)->Boolean): FloorModel? {
        val emptyFloor = getBottomFloor(xxOrigin, yyOrigin)
        if( func( emptyFloor)) return emptyFloor
        val max_num:Int = maxOf(SIZE_X,SIZE_Y)
        var xx = xxOrigin
        var yy = yyOrigin
        var nSpin = 1
        var nMove = 0
        var setBreak = true
        var dir = Coord(1,0)
        // Spiral outward from the origin
        do{
            nMove++
            xx+=dir.xx
            yy+=dir.yy
            val emptyFloor = getBottomFloor(xx,yy)
            if( func( emptyFloor))
                return emptyFloor
            if(nSpin<=nMove){
                var next = Coord(-dir.yy,dir.xx)
                dir = next
                nMove = 0
                if( setBreak ) {
                    setBreak = false
                }else{
                    nSpin++
                    setBreak = true
                }
            }
        }while( nMove<=max_num || !setBreak)
        return null
    }

    /**
     * Gathers the square of half-width dist around the origin, sorted by dist1. rectangular
     * returns the whole square; otherwise only walkable non-door floors with dist1 at most dist
     * remain. containOrigin false drops the origin.
     */
    fun getFloorsNear(xxOrigin: Int, yyOrigin: Int,dist:Int,rectangular:Boolean = false,containOrigin:Boolean = true): List<FloorModel> {
        val dst = mutableListOf<FloorModel>()
        for( dx in -dist..dist) {
            for( dy in -dist..dist){
                val xx = xxOrigin + dx
                val yy = yyOrigin + dy
                val floor = get(xx,yy)
                if( floor!=null && ( containOrigin || xx!=xxOrigin || yy!=yyOrigin) ){
                    dst.add( floor)
                }
            }
        }
        dst.sortBy { it.dist1(xxOrigin, yyOrigin) }
        return if( rectangular ){
            dst
        }else{
            dst.filter{ it.dist1(xxOrigin,yyOrigin)<=dist && it.isWalkable()&&!it.isDoor()}
        }
    }

    /**
     * Returns walkable non-door floors with dist1 above dist, farthest first.
     */
    fun getFloorsFar(xxOrigin: Int, yyOrigin: Int,dist:Int,rectangular:Boolean = false): List<FloorModel> {
        val dst = floors.values().filterNotNull().toMutableList()
        dst.sortBy { -it.dist1(xxOrigin, yyOrigin) }
        return dst.filter{ it.dist1(xxOrigin,yyOrigin)>dist && it.isWalkable() && !it.isDoor()}
    }

    fun getFloorsNear(model: Model,dist:Int,rectangular:Boolean = false,containOrigin:Boolean = true): List<FloorModel> {
        return getFloorsNear( model.xx, model.yy, dist, rectangular, containOrigin )
    }

	fun getFloorsFar(model: Model, dist: Int, rectangular: Boolean): List<FloorModel> {
		return getFloorsFar(model.xx, model.yy, dist, rectangular)
	}

	/**
	 * Keeps floors within 2 height steps of the highest one; with steps 3, 5 and 6, the floors at
	 * 5 and 6 stay. The fold starts at 0, so when every step is negative the reference is 0.
	 */
	fun getHighFloors(emptyFloors: List<FloorModel>): List<FloorModel> {
		return emptyFloors.let { res ->
			val max = res.fold(0) { acc, floor -> Math.max(acc, floor.topHeight.hStep) }
			res.filter { floor -> Math.abs(floor.topHeight.hStep - max) <=2 }
		}
	}

	/**
	 * A floor is added once as soon as any of its four neighbours is missing or a wall, so the
	 * result holds edge and wall-side floors in input order.
	 */
	fun getCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		val corners = ArrayList<FloorModel>()
		emptyFloors.forEach { floor ->
			for (i in 0..3) {
				val dir = ModelDir[i]
				val nFloor = floor.nearFloor(dir, this)
				if (nFloor == null || nFloor.isWall()) {
					corners.add(floor)
					break
				}
			}
		}
		return corners
	}

	/**
	 * High floors as in getHighFloors, then filtered by getCorners.
	 */
	fun getHighCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		return emptyFloors.let { res ->
			val max = res.fold(0) { acc, floor -> Math.max(acc, floor.topHeight.hStep) }
			res.filter { floor -> Math.abs(floor.topHeight.hStep - max) <=2 }
		}.let { getCorners(it)}
	}

	/**
	 * A floor qualifies when it has a wall neighbour and the floor on the opposite side is no
	 * higher; with height 4, a wall on one side and a step-3 floor opposite, it is kept. A missing
	 * opposite floor counts as step 20.
	 */
	fun getNotLowCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		val corners = ArrayList<FloorModel>()
		emptyFloors.forEach { floor ->
			val h = floor.topHeight.hStep
			for (i in 0..3) {
				val dir = ModelDir[i]
				val nFloor = floor.nearFloor(dir, this)
				if (nFloor == null || !nFloor.isWall()) {
					continue
				}
				val wallDist = floor.nearFloor(dir.opposite(), this)?.topHeight?.hStep?:20
				if(wallDist <= h){
					corners.add(floor)
					break
				}
			}
		}
		return corners
	}


	/**
	 * Breadth-first from the empty floor the spiral search finds, returning up to n empty floors
	 * in search order. Occupied floors are still expanded, so the search passes through units.
	 * Visited tiles are keyed xx * 1000 + yy, so (2, 5) is 2005; keys stay distinct while yy lies
	 * between 0 and 999.
	 */
	fun getEmptyFloorsFrom(xxOrigin: Int, yyOrigin: Int, n: Int = 1, excludeReserved: Boolean = false, excludeDeviceFloor: Boolean = false): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.isEmpty() && (!excludeReserved || !floor.isReserved())
					&& (!excludeDeviceFloor || floor.deviceOnFloor == null)){
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}

	/**
	 * The same search as getEmptyFloorsFrom that also skips floors in toExclude; a null origin
	 * returns null instead of an empty list.
	 */
	fun getEmptyFloorsFromExcept(originFloor: FloorModel?, n: Int = 1, excludeReserved: Boolean = false, excludeDeviceFloor: Boolean = false, toExclude : List<FloorModel>?): LinkedList<FloorModel>? {
		if(originFloor== null){
			return null
		}
		val start = getEmptyFloorNear(originFloor.xx, originFloor.yy)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.isEmpty() && (!excludeReserved || !floor.isReserved())
					&& (toExclude == null || ! toExclude.contains(floor))
					&& (!excludeDeviceFloor || floor.deviceOnFloor == null)){
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}

	/**
	 * Breadth-first from the nearest empty floor, collecting walkable floors with no content.
	 * originHeight is the top of whatever stands on the origin, or of the origin floor itself.
	 */
	fun getEmptyFloorToThrow(xxOrigin: Int, yyOrigin: Int): FloorModel? {
		val originFloor = get(xxOrigin, yyOrigin)
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(originFloor != null && start != null) {
			val originHeight = originFloor!!.content?.topHeight?:originFloor.topHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.content == null && floor.isWalkable()) {
					res.add(floor)
					// The first floor no higher than the origin is returned at once. Otherwise,
					// once the walk ends, the collected floor nearest the origin wins, each step
					// of height counting as two floors of distance.
					if (floor.topHeight <= originHeight) {
						return floor
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}else{
			//no origin floor or no empty floor near it: fall back to a random empty floor
			return rndEmptyFloor
		}
		val origin = originFloor!!
		val bestHeightSorted = res.sortedWith(RoomEmptyFloorToThrowComparator(origin))
		return bestHeightSorted.getOrNull(0)
	}

	/**
	 * Breadth-first from the origin itself, returning the first walkable floor with no item, no
	 * device and no content other than unit; null when the origin has no floor or none qualifies.
	 */
	fun getEmptySlotFloorFrom(xxOrigin: Int, yyOrigin: Int,unit: UnitModel?): FloorModel? {
		val start = get(xxOrigin, yyOrigin)
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.isWalkable()) {
					if(	(floor.content == null || floor.content == unit )
						&& floor.itemSlot.itemModel == null
						&& floor.deviceOnFloor == null){
						return floor
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return null
	}

	fun getFloorToGetCorpse(xxOrigin: Int, yyOrigin: Int, unit: UnitModel?): FloorModel? {
		//a floor with an empty item slot is returned first
		val emptyFloor = getEmptySlotFloorFrom(xxOrigin, yyOrigin, unit)
		if(emptyFloor != null){
			return emptyFloor
		}
		//else, for player party members, clear the nearest floor whose item is not a player party corpse
		if(unit != null && unit.isOrWasPlayerPartyMember()) {
			val start = get(xxOrigin, yyOrigin)
			val visitedFloors = TreeSet<Int>()
			val candidates = LinkedList<FloorModel>()
			if (start != null) {
				candidates.add(start!!)
				visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
				while (!candidates.isEmpty()) {
					val floor = candidates.pollFirst()
					val item = floor.itemSlot.itemModel
					if (floor.isWalkable()) {
						if ((
							floor.content == null 
							|| floor.content == unit)
							&& (
							item !is CorpseModel
							|| !item.unit.isOrWasPlayerPartyMember()
							)
							&& floor.deviceOnFloor == null) {
							// The item already on the floor is removed from its slot to make room
							// for the corpse; a player party corpse is never displaced.
							floor.itemSlot.removeItem()
							item?.matchView()
							return floor
						}
					}
					for (i in 0..3) {
						val dir = ModelDir[i]
						val nextFloor = get(floor.pos + dir)
						if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
							visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
							candidates.add(nextFloor)
						}
					}
				}
			}
		}
		return null



	}

	/**
	 * Returns up to n walkable non-door floors without devices, on which nothing stands, enemies
	 * are ignored, or a unit of party stands, ordered by the direction weight, highest first.
	 */
	fun getFloors(dir: ModelDir, n: Int = 1, ignoreEnemy: Boolean = false, party: Party? = null):List<FloorModel>  {
		val cX= SIZE_X/2
		val cY= SIZE_Y/2
		// Multiplying the main axis by 100 makes it dominate the sort while the offset term stays
		// below 100. For example, xx 5, yy 3 and cY 4 give 499.
		val weightFunc: (FloorModel) -> Int = when(dir){
			ModelDir.EAST -> RoomFloorsEastWeightFunction(cX)
			ModelDir.NORTH -> RoomFloorsNorthWeightFunction(cY)
			ModelDir.WEST -> RoomFloorsWestWeightFunction(cX)
			ModelDir.SOUTH ->  RoomFloorsSouthWeightFunction(cY)
			ModelDir.ABOVE, ModelDir.BELOW -> RoomFloorsCenterWeightFunction(cX, cY)
		}
		return floors.values()
			.filter { floor -> floor.isWalkable() && !floor.isDoor()
				&& (floor.content == null || ignoreEnemy || (floor.content as? UnitModel)?.party == party)
				&& floor.deviceOnFloor == null
			}
			.sortedByDescending(weightFunc).let { if(it.size > n) it.subList(0,n) else it}
	}

	/**
	 * Breadth-first over normal floors, collecting floors with neither water nor terrain. Only
	 * soil neighbours are queued, though every normal neighbour is marked visited. The queue is
	 * re-sorted after each addition, so expansion follows the comparator's height order rather
	 * than plain distance.
	 */
	fun getFloorsToMakeGrass(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val initialHeight = start!!.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.waterTerrain == null && floor.terrain == null) {
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && nextFloor.isNormalFloor() && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						if(nextFloor.floorTerrainType == FloorModel.EFloorTerrainType.Soil) {
							candidates.add(nextFloor)
						}
						if (candidates.size > 1) {
							// floors within a step of the start come first, lower ones last
							candidates.sortWith(RoomFloorsToMakeGrassComparator(initialHeight))
						}
					}
				}
			}
		}
		return res
	}

	/**
	 * Breadth-first over walkable floors, collecting any floor without water terrain, grass
	 * included; the queue is re-sorted after each addition by height relative to the start.
	 */
	fun getFloorsToMakePuddles(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val originHeight = start.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.waterTerrain == null) {
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && nextFloor.isWalkable() && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
						if (candidates.size > 1) {
							// floors within a step of the start are expanded first
							candidates.sortWith(RoomFloorsToMakePuddlesComparator(originHeight))
						}
					}
				}
			}
		}
		return res
	}

	/**
	 * Grows a pond of up to n floors. Every dequeued floor joins, the start included; neighbours
	 * must be walkable, not marked noWater and at most one step above the bottom height. Before
	 * each dequeue there is a 40% chance the queue is shuffled, so the shape varies from run to
	 * run.
	 */
	fun getFloorsToPond(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val originHeight = start.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				if(Randomizer.static.isInRatio(0.4f)){
					candidates.shuffle(Randomizer.static)
				}
				val floor = candidates.pollFirst()
				res.add(floor)
				if (res.size >= n) {
					break
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !nextFloor.noWater && nextFloor.isWalkable() 
						&& nextFloor.modelHeight.hStep <= RoomGenerator.bottomHeightStep + 1
						&& !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}

    /**
     * setPlayerParty walks members in from the door for EMoveFromDoor and plays a fall for EFall;
     * the other two values place members directly.
     */
    enum class EArriveType {
        EFall,
        EMoveFromDoor,
        ETeleport,
        ENoMotion
    }

    /**
     * Smooths a pond list in place. The first pass adds a non-pond floor with pond floors on both
     * sides along one direction, filling one-tile gaps; the second removes pond floors whose
     * neighbours on both sides of one axis exist and lie outside the pond. Returns true when
     * either pass changed the list.
     */
    fun removePondOddity(pondList: LinkedList<FloorModel>): Boolean {
        val list = ArrayList<FloorModel>()
        var changed = false
        // Fill single-tile gaps between two pond tiles
        for (model in pondList) {
            for (i in 0 until 4) {
                val near = model.nearFloor(ModelDir.get(i), this)
                if (near != null && !pondList.contains(near)
                    && pondList.contains(near.nearFloor(ModelDir.get(i), this))
                ) {
                    list.add(near)
                    changed = true
                }
            }
        }
        pondList.addAll(list)
        list.clear()
        // Drop pond tiles flanked by non-pond floors in directions i and i + 2
        for (model in pondList) {
            for (i in 0 until 2) {
                val near = model.nearFloor(ModelDir.get(i), this)
                if (near != null && !pondList.contains(near)) {
                    val other = model.nearFloor(ModelDir.get(i + 2), this)
                    if (other != null && !pondList.contains(other)) {
                        list.add(model)
                        changed = true
                    }
                }
            }
        }
        pondList.removeAll(list)
        return changed
    }

    /**
     * Follows the content chain from the bottom floor to the topmost model, unit included; null
     * when no floor exists.
     */
    fun getTop(xx: Int, yy: Int): Model? {
        val index = getIndex(xx, yy)
        val first = floors[index]
        if (first != null) {
            var top: Model = first
            while (top.content != null) {
                top = top.content!!
            }
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Top model is $top")
            return top
        }
        return null
    }

    fun getTopTile(pos: ModelPosition): Model? {
        return getTopTile(pos.xx, pos.yy)
    }

    /**
     * Stops at the highest FloorModel in the stack, so units on top are not returned.
     */
    fun getTopTile(xx: Int, yy: Int): Model? {
        val index = getIndex(xx, yy)
        val first = floors[index]
        if (first != null) {
            var top: Model = first
            while (true) {
                top = if (top.content is FloorModel) top.content!! else break
            }
            return top
        }
        return null
    }

    fun getModelNearTop(model: Model, dir: ModelDir): Model? {
        val pos = model.pos.plus(dir)
        return getTop(pos.xx, pos.yy)
    }

    fun getModelNear(model: Model, dir: ModelDir): Model? {
        val pos = model.pos.plus(dir)
        return getModel(pos)
    }

    /**
     * The view direction is first converted to a model direction relative to the given south.
     */
    fun getModelNear(model: Model, dir: Dir, south: Dir): Model? {
        val pos = model.pos.plus(dir.toModelDir(south))
        return getModel(pos)
    }

    fun getModelNear(mp: ModelPosition, dir: Dir, south: Dir): Model? {
        val pos = mp.plus(dir.toModelDir(south))
        return getModel(pos)
    }

    fun getTop(pos: ModelPosition): Model? {
        return getTop(pos.xx, pos.yy)
    }

    fun getTop(model: Model): Model? {
        return getTop(model.pos)
    }

    /**
     * Returns the model whose content is the given model, or null when it is a bottom floor or not
     * in the stack at its coordinate.
     */
    fun getBelow(model: Model): Model? {
        var below: Model? = getBottomFloor(model.xx, model.yy)
        while (below != null) {
            if (below.content == model) {
                return below
            }
            below = below.content
        }
        return null
    }

    /**
     * For a unit, the slot holding it is cleared: a floor's content, with onUnitLeave, the content
     * of that content, or the device slot. An item is cleared only if the floor slot holds that
     * item, yet true is returned whenever the floor exists. A floor is removed from the map by
     * identity, and any other model gives false.
     */
    fun remove(model: Model?): Boolean {
        if (model == null) {
            return false
        }
        when (model) {
            is UnitModel -> {
                val floorUnder = model.floor(this)
                if (floorUnder != null) {
                    if (floorUnder.content == model) {
                        floorUnder.content = null
                        floorUnder.onUnitLeave(model, floorUnder, false)
                    } else if (floorUnder.content?.content == model) {
                        floorUnder.content?.content = null
                    } else if (floorUnder.deviceOnFloor == model) {
                        removeDevice(model)
                    }
                } else {
                    return false
                }
            }

            is ItemModel -> {
                val onFloor = get(model.xx, model.yy)
                if (onFloor != null) {
                    if (onFloor.itemSlot.itemModel == model) {
                        onFloor.itemSlot.removeItem()
                    }
                } else {
                    return false
                }
            }

            is FloorModel -> {
                return floors.removeValue(model, true)
            }

            else -> {
                return false
            }
        }
        return true
    }

    fun remove(xx: Int, yy: Int, z: Float): Boolean {
        val model = getModel(xx, yy, z)
        if (model != null) {
            return remove(model)
        }
        return false
    }

    /**
     * The start position is the floor one step along the door floor's facing; that floor must
     * exist, since casting a missing floor throws.
     */
    fun setDoor(dirIndex: Int, floor: FloorModel, destCoord: Coord?, doorType: DoorDevice.EDoorType) {
        val model = get(floor.pos.plus(floor.modelDir)) as FloorModel
        startPositions[dirIndex] = model
        doorFloors[dirIndex] = floor
        floor.setDoorDevice(this, model, destCoord, doorType)
    }

    /**
     * With a door at dirIndex, positions are gathered from its start floor facing into the room,
     * at least 8 or the party size, for example 10 for 10 members. A Tactician leader adds up to 3
     * bonus floors and stored bonus floors are appended too. Without a door a non-negative index
     * uses getFloors on that side, and a negative one leaves playerPositions as it was.
     */
    fun setStartPositions(dirIndex: Int, party: Party?) {
        if (party != null) {
            val size = party.members.size
            val door = startPositions.getOrNull(dirIndex)
            val doorFloor = doorFloors.getOrNull(dirIndex) ?: door
            if (door != null && doorFloor != null) {
                this.playerPositions = getStartPositions(door, ModelDir.get(dirIndex).opposite(), max(8, size))
                val tactician = party.leader?.perks?.firstOrNull { it is Tactician }
                if (tactician != null) {
                    val bonusStartPositions =
                        getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(dirIndex), 3)
                    if (bonusStartPositions != null) {
                        playerPositions?.addAll(bonusStartPositions)
                    }
                }
                val bonusPlayerPositions = this.bonusPlayerPositions
                if (bonusPlayerPositions != null) {
                    playerPositions?.addAll(bonusPlayerPositions)
                }
            } else if (dirIndex >= 0) {
                this.playerPositions =
                    getFloors(ModelDir.get(dirIndex), max(8, party.members.size), party = party).toMutableList()
            }
        }
    }

    /**
     * Requires playerPositions to be set. getBonusStartPositions always returns a list, so the
     * result is true whenever the entry door and its start floor exist.
     */
    fun addBonusPositions(party: Party): Boolean {
        val fromDoorIndex = this.fromDoorIndex
        if (fromDoorIndex >= 0) {
            val door = startPositions.getOrNull(fromDoorIndex)
            val doorFloor = doorFloors.getOrNull(fromDoorIndex) ?: door
            if (door != null && doorFloor != null) {
                val bonusStartPositions =
                    getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(fromDoorIndex), 3)
                if (bonusStartPositions != null) {
                    bonusPlayerPositions = bonusStartPositions
                    playerPositions?.addAll(bonusStartPositions)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Same computation as addBonusPositions without storing or appending the result.
     */
    fun getBonusPositions(party: Party): List<FloorModel>? {
        val fromDoorIndex = this.fromDoorIndex
        if (fromDoorIndex >= 0) {
            val door = startPositions.getOrNull(fromDoorIndex)
            val doorFloor = doorFloors.getOrNull(fromDoorIndex) ?: door
            if (door != null && doorFloor != null) {
                return getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(fromDoorIndex), 3)
            }
        }
        return null
    }

    /**
     * Places the arriving player party. Positions come from the door, or from getFloors without
     * one, are cleared of non-door devices and of the party's own members, and are handed out in
     * order. Members walking in get a queued move, others are placed facing into the room, and
     * members left over when positions run out go to free floors around the door.
     */
    fun setPlayerParty(
        party: Party?,
        dirIndex: Int,
        arriveType: EArriveType = EArriveType.EMoveFromDoor,
        skipMotion: Boolean = false
    ) {
        if (party == null) return

        // Get Door, player want to arrive
        var door = startPositions.getOrNull(dirIndex)
        val doorFloor = doorFloors.getOrNull(dirIndex)
        val dir = ModelDir.get(dirIndex)

        val opposite = dir.opposite()

        this.playerPositions =
            if (door != null) {
                getStartPositions(door, dir.opposite(), max(8, party.members.size))
            } else {
                getFloors(dir, max(8, party.members.size), party = party).toMutableList()
            }

        playerPositions?.forEach { floor ->
            val deviceOnFloor = floor.deviceOnFloor
            if (deviceOnFloor != null && deviceOnFloor !is DoorDevice) {
                // Devices other than doors are removed from the start positions
                deviceOnFloor.removeFromRoom()
                deviceOnFloor.onRoom = false
                deviceOnFloor.matchView()
            }
            // Members are lifted off these floors only by clearing the floor slot, so the loop
            // below can place them again.
            if (party.members.contains(floor.content)) {
                floor.content = null
            }
        }

        // cnt is shared by all members, so each one takes the next unoccupied position and skipped
        // floors are never revisited; dead members still use up a position.
        var reassignment: ArrayList<UnitModel>? = null
        var cnt = 0
        for (idx in 0 until party.members.size) {
            val member = party.get(idx)
            // Next start position that is not occupied
            var next: FloorModel?
            do {
                // The loop ends on a floor without content or when the list runs out, since a null
                // floor also yields null content.
                next = playerPositions?.getOrNull(cnt)
                cnt++
            } while (next?.content != null)
            val floor = next
            if (floor != null) {
                if (member != null) {
                    // A NOTACTIVE member is hidden rather than placed, but still uses up its
                    // floor.
                    if (member.state == EUnitState.NOTACTIVE) {
                        if (member.onRoom) {
                            member.onRoom = false
                            member.matchView()
                        }
                    } else if (member.state != EUnitState.DEAD) {
                        member.onRoom = true
                        if (arriveType == EArriveType.EMoveFromDoor && doorFloor != null
                            && member.moveAbility != null
                        ) {
                            // The member is first put on the door floor so the move ability's
                            // range is computed from there.
                            val position = ModelPosition()
                            position.xx = doorFloor.xx
                            position.yy = doorFloor.yy
                            position.zz = Height(doorFloor.modelHeight)
                            member.pos = position
                            val view = (member.view as? UnitView)
                            view?.also { uView ->
                                this.view?.addActor(uView)
                                uView.setShadowAndRipple()
                                uView.match()
                            }
                            val nodeList =
                                TargetComputer.computeRoomBatchRange(member, member.moveAbility!!)
                            // With skipMotion, or when the target floor is out of reach, the
                            // member is placed directly instead.
                            val node = if (!skipMotion) {
                                nodeList.firstOrNull { it.model.coord == floor.coord }
                            } else {
                                null
                            }
                            if (node != null) {
                                // Walk in from the door instead of being placed directly
                                (member.view as? UnitView)?.setVisible(false)
                                val td = TargetData(member.moveAbility!!)
                                td.caster = member
                                td.rangeList = nodeList
                                val newNode = ModelNode(floor)
                                newNode.isTarget = true
                                td.targetList = mutableListOf(newNode)
                                td.primaryTarget = floor
                                val afterList = ArrayList<Command>()
                                afterList.add(CSetDir(member, opposite))

                                td.afterCommands = afterList
                                Global.cm.addTargetData(td)
                            } else {
                                member.modelDir = opposite
                                setUnit(member, floor)
                                (member.view as? UnitView)?.also { uView ->
                                    this.view?.addActor(uView)
                                    uView.match()
                                }
                            }
                        } else {
                            member.modelDir = opposite
                            setUnit(member, floor)
                            val view = (member.view as? UnitView)
                            view?.also { uView ->
                                this.view?.addActor(uView)
                                uView.match()
                                if (!skipMotion && arriveType == EArriveType.EFall) {
                                    uView.addAction(uView.fallFromSkyAction())
                                }
                            }
                        }
                    }
                }
                // A single-member party gets a short wait queued after its commands.
                if (party.members.size <= 1) {
                    Global.cm.afterCommandQueue.add(CWait(0.2f))
                }
                if (Settings.setting?.toggleFastExploration == true
                    && Global.mc.metaState == Environment.EMetaState.Inspection
                ) {
                    Global.cm.fastFoward()
                }

                // Queued target data is run once per member inside the loop.
                Global.cm.runTargetData()

            } else {
                // No start position left: the remaining members are placed elsewhere
                reassignment = ArrayList()
                for (restIdx in idx until party.members.size) {
                    reassignment.add(party.members.get(restIdx))
                }
                break
            }
        }
        // Leftover members go to free floors around the door, or around start position 0 or a
        // random empty floor, excluding reserved floors, device floors and the player positions.
        // An exception is thrown when no origin floor exists.
        if (reassignment != null) {
            if (door == null) {
                door = startPositions.getOrNull(0) ?: rndEmptyFloor
            }

            val freeFloors = getEmptyFloorsFromExcept(
                door,
                reassignment.size,
                true,
                true,
                playerPositions
            ) ?: throw Exception("Something's wrong when setting player Party. No Empty Floor")
            reassignment.forEachIndexed { idx, member ->
                setUnit(member, freeFloors.get(idx))
                (member.view as? UnitView)?.also { uView ->
                    this.view?.addActor(uView)
                    uView.match()
                }
            }
        }
    }

  /**
   * Active members not standing on any player position move to the free positions in order, facing
   * into the room from the entry door. Members already on a position keep it, NOTACTIVE members
   * are skipped, and once the free positions run out the rest stay where they are.
   */
  fun resetUnitsToPlayerPositions() {

    playerPositions?.let { playerPos ->
      val freeMidPositions = playerPos.filter { it.content == null }.distinct()
      val otherPositions = playerPos.filter { it.content != null && (it.content as? UnitModel)?.state != EUnitState.NOTACTIVE }.map { it.content }

      if (freeMidPositions.isNotEmpty()) {
        val pc = Global.mc.playerParty
        // Only placed units consume a free position
        var index = 0
        pc?.members?.forEach { unit ->
          if (index < freeMidPositions.size && unit.state != EUnitState.NOTACTIVE && !otherPositions.contains(unit)) {
            setUnit(unit, freeMidPositions[index])
            unit.modelDir = ModelDir.get(fromDoorIndex).opposite()
            unit.matchView()
            index++
          }
        }
      }
    }
  }

  /**
   * Lays out enemy parties from the entry door's start floor, or the SOUTH door's without an entry
   * door. Only parties that are not InAnimate, have a living member, and are either being
   * initialised or allowed to rearrange by quest and party are handled; player and skirmish-enemy
   * parties are skipped. Each formation receives the parties placed before it, and character
   * members face opposite the formation direction.
   */
  fun setRoomParties(init: Boolean = false, matchView: Boolean = true) {
    var counter : MutableList<Party> = arrayListOf()
    var index = fromDoorIndex
    if (index < 0) index = ModelDir.SOUTH.v
    val startPos = startPositions.getOrNull(index)
    parties.filter { it.partyType != Party.EPartyType.InAnimate && it.areAllMembersDied() == false && (init || (it.quest?.rearrangeUnitPositions != false && it.rearrangePosition)) }.forEach { party ->
      if (party.partyType != Party.EPartyType.Player && party.partyType != Party.EPartyType.SkirmishEnemy) {
        startPos?.let {
          // By default formations face away from the entry door.
          var dir = ModelDir.get(index).opposite()

          // With a defended door, defender parties turn toward it, while others use their
          // preferred door direction turned by the room's rotation relative to NORTH, or else the
          // door one index after the defended one.
          defendingDoorIndex?.let {
            if (party.defender == true) {
              dir = ModelDir.get(it)
            } else {
              party.preferredDoorDir?.let {

                dir = ModelDir.get((roomDir.v + 4 - ModelDir.NORTH.v + it.v) % 4)
              } ?: run {

                dir = ModelDir.get((defendingDoorIndex!! + 1) % 4)
              }
            }
          }
          // In the tutorial only facings change; formations are left as placed.
          if (Global.gameMode != Environment.EGameMode.Tutorial)
            party.setEnemyFormation(this, startPos, dir, counter, matchView)
          val pdir = dir.opposite()
          party.members.forEach {
            if (it.unitType == EUnitType.CHAR) {
              it.modelDir = pdir
            }
            if (matchView) it.matchView()

          }

          counter.add(party)
        }
      }
    }
  }

  /**
   * Maps index to the eight neighbour offsets, starting east and going through north, west and
   * south with diagonals between; index 9 gives the same as 1, east plus north.
   */
  fun getDirCoord(index: Int): Coord {
    return when (index % 8) {
      0 -> ModelDir.EAST.toCoord()
      1 -> ModelDir.EAST.toCoord() + ModelDir.NORTH.toCoord()
      2 -> ModelDir.NORTH.toCoord()
      3 -> ModelDir.NORTH.toCoord() + ModelDir.WEST.toCoord()
      4 -> ModelDir.WEST.toCoord()
      5 -> ModelDir.WEST.toCoord() + ModelDir.SOUTH.toCoord()
      6 -> ModelDir.SOUTH.toCoord()
      7 -> ModelDir.SOUTH.toCoord() + ModelDir.EAST.toCoord()
      else -> ModelDir.EAST.toCoord()
    }
  }

  /**
   * DeviceModel is tested first, so devices go to the device slot and other units to the content
   * slot; any other model is ignored.
   */
  fun set(model: Model?, floor: FloorModel?) {
    if (model is DeviceModel) setDevice(model, floor)
    else if (model is UnitModel) setUnit(model, floor)
  }

  /**
   * Only a free, non-pit floor is accepted. The model is taken out of its old slot, moved to the
   * floor's coordinate and top height and made the floor's content, then the old floor gets
   * onUnitLeave, the new one onUnitArrived and the model positionChanged. A unit's parts go to the
   * eight surrounding floors by index via getDirCoord, each only where its slot is free.
   */
  fun setUnit(model: Model?, floor: FloorModel?, undo : Boolean = false): Boolean {
    if (model != null && floor != null && !floor.isPit() && floor.content != model && floor.content == null) {
      val from = model.floor(this)
      remove(model)
      model.onRoom = true
      model.pos.xx = floor.pos.xx
      model.pos.yy = floor.pos.yy
      model.pos.zz = Height(floor.topHeight)
      if (floor.content == null) {
        floor.content = model
        floor.content?.computeTopHeight()

        if (from != floor && from != null) from.onUnitLeave(model, from, undo)
        floor.onUnitArrived(model, floor, from, undo)
        model.positionChanged(from, floor, this)
        (model as? UnitModel)?.parts?.forEachIndexed { index, it ->
          val part = it
          get(floor.coord + getDirCoord(index))?.let {
            if (part is DeviceModel) {
              if (it.deviceOnFloor == null) setDevice(part, it)
            } else if (part != null) {
              if (it.content == null) setUnit(part, it)
            }
          }
        }

        return true
      }
    }
    return false
  }

  /**
   * Same placement as setUnit without leave or arrive callbacks and without parts; with undo,
   * positionChanged is skipped too.
   */
  fun setUnitNoActivate(model: Model, floor: FloorModel, undo : Boolean = false): Boolean {
    if (!floor.isPit() && floor.content != model && floor.content == null) {
      val from = model.floor(this)
      remove(model)
      model.onRoom = true
      model.pos.xx = floor.pos.xx
      model.pos.yy = floor.pos.yy
      model.pos.zz = Height(floor.topHeight)
      if (floor.content == null) {
        floor.content = model
        floor.content?.computeTopHeight()
        if (!undo) model.positionChanged(from, floor)
        return true
      }
    }
    return false
  }

  fun setUnit(model: Model?, xx: Int, yy: Int, undo : Boolean = false): Boolean {
    get(xx, yy)?.let {
      return if (!it.isPit()) setUnit(model, it, undo) else false
    }
    return false
  }

  /**
   * Writes the item straight into the floor slot, replacing whatever was there without an
   * exchange; pit floors refuse items.
   */
  fun setItem(model: ItemModel?, floor: FloorModel?): Boolean {
    if (floor != null && model != null && !floor.isPit()) {
      model.onRoom = true
      floor.itemSlot.itemModel = model
      return true
    }
    return false
  }

  fun setItem(model: ItemModel?, xx: Int, yy: Int): Boolean {
    return setItem(model, get(xx, yy))
  }

  /**
   * The floor slot and itemSlot swap their items, so the floor's old item ends up in itemSlot.
   */
  fun setItem(itemSlot: Slot, floor: FloorModel): Boolean {
    if (!floor.isPit()) {
      floor.itemSlot.exchangeItem(itemSlot)
      return true
    }
    return false
  }

  /**
   * Only a pit floor owner refuses; slots owned by anything else always accept.
   */
  fun setItem(model: ItemModel, slotAfter: Slot): Boolean {
    if (slotAfter.owner is FloorModel && (slotAfter.owner as FloorModel).isPit()) return false
    model.onRoom = true
    slotAfter.itemModel = model
    return true
  }

  fun setItem(slotBefore: Slot, slotAfter: Slot): Boolean {
    slotBefore.exchangeItem(slotAfter)
    return true
  }


  /**
   * Drops through a SET command marked as dropped, onto the empty-slot floor nearest the model, or
   * a random empty floor when the model is null. Both searches run on Global.mc.currentRoom, which
   * need not be this room; false when no floor is found.
   */
  fun setItem(model: Model?, itemSlot: Slot): Boolean {
    val floor = if (model == null) Global.mc.currentRoom?.rndEmptyFloor
    else Global.mc.currentRoom?.getEmptySlotFloorFrom(model.xx, model.yy, null)
    floor?.let {
      Global.cm.runCommands(CItem(CItem.EItemCommand.SET, model as? UnitModel, itemSlot, it.itemSlot).apply { isDropped = true })
      return true
    }
    return false
  }

  /**
   * Same as the Slot version but drops the given item.
   */
  fun setItem(model: Model?, itemModel: ItemModel): Boolean {
    val floor = if (model == null) Global.mc.currentRoom?.rndEmptyFloor
    else Global.mc.currentRoom?.getEmptySlotFloorFrom(model.xx, model.yy, null)
    floor?.let {
      Global.cm.runCommands(CItem(CItem.EItemCommand.SET, model as? UnitModel, itemModel, it.itemSlot).apply { isDropped = true })
      return true
    }
    return false
  }

  /**
   * Creates the device by name and places it through the overload below.
   */
  fun setDevice(name: String, floor: FloorModel?): Boolean {
    if (floor == null) return false
    val device = UnitGenerator.createDevice(name, 1)
    return setDevice(device, floor)
  }

  /**
   * removeDevice lifts the model from its old floor and clears onRoom before the target is
   * checked, so when the target already holds a device the call returns false with the model off
   * the room.
   */
  fun setDevice(model: DeviceModel?, floor: FloorModel?): Boolean {
    if (model != null && floor != null && !floor.isPit()) {
      removeDevice(model)
      if (floor.deviceOnFloor == null) {
        floor.deviceOnFloor = model
        model.onRoom = true
        return true
      }
    }
    return false
  }

  /**
   * The floor slot is cleared only if it holds this model, but onRoom becomes false in every case.
   */
  fun removeDevice(model: Model?) {
    if (model != null) {
      val floor = getBottomFloor(model.xx, model.yy)
      if (floor != null) {
        if (floor.deviceOnFloor == model) {
          floor.deviceOnFloor = null
        }
      }
      model.onRoom = false
    }
  }

  /**
   * Instantly, every floor changes at once. Otherwise floors that allow terrain changes are
   * shuffled into parallel groups run in sequence. With 45 floors nth is 4, and since counterPar
   * starts at 1 the first group closes after 3 floors, later ones after 4 each, and the last holds
   * the remaining 2.
   */
  fun setTerrain(terrainType: CSetTerrain.ETerrain, instantly: Boolean, matchView: Boolean, runCommand: Boolean = false) {
    if (instantly) floors.values.forEach { it?.setTerrain(terrainType, instantly, matchView) }
    else {
      val commands = floors.values().filter { !it.noTerrainChange }.toMutableList()
      Collections.shuffle(commands, Randomizer.static)
      val nth = Math.max(1,commands.size / 10)

      var counterPar = 1
      var par: CParallel? = CParallel()

      val seq = CSequence()

      commands.forEach {
        if (par == null) {
          par = CParallel()
        }
        par?.addCommand(CSetTerrain(it, terrainType, 0.05f))
        counterPar++
        if (counterPar % nth == 0) {
          seq.addCommand(par)
          par = null
        }
      }
      seq.addCommand(par)
      Global.cm.addDerivedCommand(seq)
      if (runCommand) Global.cm.runCommands()
    }
  }

  /**
   * Only doors that lead to a room are closed.
   */
  fun closeDoors() {
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.getRoomToMove())
      if (rm != null) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  /**
   * Closes doors leading to a room, and next-dungeon doors, except the one the party entered by.
   */
  fun closeDoorsExceptFromDoor() {
    val from = fromDoorFloor
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.getRoomToMove())
      if ((rm != null || it?.deviceOnFloor is NextDungeonDoor) && it != from) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  /**
   * The floor holding the given door is left open, as are doors that lead to no room.
   */
  fun closeDoorsExcept(door: DoorDevice) {
    val from = door.floor(this)
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.getRoomToMove())
      if (rm != null && it != from) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  /**
   * Every door device is opened, whatever it leads to.
   */
  fun openDoors() {
    doorFloors.forEach {
      (it?.deviceOnFloor as? DoorDevice)?.openDoor(this)
    }
  }

    /**
     * Sweeps rows: from each row start it walks sideways one way and then the other, then steps
     * further along doorDir. Walkable floors that are empty or hold a current party member are
     * taken until n are found; the sideways direction flips each row, which still covers both
     * sides.
     */
    fun getStartPositions2(originFloor: FloorModel,
                           doorDir: ModelDir, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()

        var dir = doorDir.rotate90(1)
        var startFloor: FloorModel? = originFloor
        while (startFloor != null) {

            var floor: FloorModel? = startFloor
            while (floor != null) {
                val unit = floor.content as? UnitModel
                if (floor != null && floor.isWalkable() &&
                        (unit == null || unit.isCurrentPartyMember())) {
                    list.add(floor)
                    if (list.size >= n) return list
                }
                floor = floor?.nearFloor(dir, this)
            }

            dir = dir.opposite()
            floor = startFloor.nearFloor(dir, this)
            while (floor != null) {
                val unit = floor.content as? UnitModel
                if (floor != null && floor.isWalkable() &&
                        (unit == null || unit.isCurrentPartyMember())) {
                    list.add(floor)
                    if (list.size >= n) return list
                }
                floor = floor?.nearFloor(dir, this)
            }

            startFloor = startFloor.nearFloor(doorDir, this)
        }
        return list
    }

    /**
     * Collects start floors near a door. Up to five floors are taken sideways on each side,
     * stopping at missing or unwalkable floors or a jump above 2 steps from the last floor taken,
     * and trimmed to the four nearest the origin. Further rows along doorDir are added until n are
     * found. Without an enemy defender party, the reserved enemy floors for doorDir are appended
     * on every return path, so the result can exceed n.
     */
    fun getStartPositions(originFloor: FloorModel,
                          doorDir: ModelDir, n: Int,
                          ignoreObj: Boolean = false): ArrayList<FloorModel> {

        var startFloor = originFloor

        val defenderParty = parties.firstOrNull { it.defender == true &&
                Global.mc.playerParty?.isEnemyParty(it) == true }

        val enemyPositions = if (defenderParty == null) {
            rangedEnemyPositions[doorDir.v].orEmpty() +
                    meleeEnemyPositions[doorDir.v].orEmpty()
        } else {
            null
        }


        val list = arrayListOf<FloorModel>()

        var dir = doorDir.rotate90(1)
        var floor: FloorModel? = startFloor
        var floorCount = 0
        var prevFloor: FloorModel? = null
        while (floor != null && floorCount <= 4 && floor.isWalkable() &&
                (prevFloor == null || prevFloor.hStepDiff(floor) <= 2)) {
            if (isProperTileToAdd(ignoreObj, floor)) {
                list.add(floor)
                floorCount++
                prevFloor = floor
            }
            floor = floor.nearFloor(dir, this)
        }

        // prevFloor keeps the last floor of the first sweep, so the first step of the second sweep
        // is compared with that floor rather than the origin.
        dir = dir.opposite()
        floor = startFloor.nearFloor(dir, this)

        floorCount = 0
        while (floor != null && floorCount <= 4 && floor.isWalkable() &&
                (prevFloor == null || prevFloor.hStepDiff(floor) <= 2)) {
            if (isProperTileToAdd(ignoreObj, floor)) {
                list.add(floor)
                floorCount++
                prevFloor = floor
            }
            floor = floor.nearFloor(dir, this)
        }


        // Example: with six floors found, the two farthest by dist1 are dropped.
        if (list.size > 4) {
            list.sortBy { it.dist1(originFloor) }
            val diff = list.size - 4
            for (i in 0 until diff) {
                list.removeLastOrNull()
            }
        }

        val listSize = list.size

        if (list.size >= n) {
            if (enemyPositions != null) {
                list.addAll(enemyPositions)
            }
            return list
        }

        // step further into the room from each found tile, one row at a time
        for (startFloorSearch in 0..4) {
            // Rows 1 to 5 steps beyond each of the first listSize floors are tried in turn.
            for (j in 0 until listSize) {
                floor = list[j].nearFloor(doorDir, this)
                for (i in 0 until startFloorSearch) {
                    floor = floor?.nearFloor(doorDir, this)
                }
                val unit = floor?.content as? UnitModel
                if (floor != null && floor!!.isWalkable() && isProperTileToAdd(ignoreObj, floor)) {
                    list.add(floor!!)
                    if (list.size >= n) {
                        if (enemyPositions != null) {
                            list.addAll(enemyPositions)
                        }
                        return list
                    }
                }
            }
        }



        if (enemyPositions != null) {
            list.addAll(enemyPositions)
        }

        return list
    }

    /**
     * Like getStartPositions, but clears the content and device of every floor it takes by writing
     * the slots directly, without notifying the removed models. The sideways phase takes at most
     * four floors across both sides, and later rows extend from them along doorDir.
     */
    fun getStartPositionsWithRemove(originFloor: FloorModel,
                                    doorDir: ModelDir, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()
        var dir = doorDir.rotate90(1)
        var floor = originFloor
        var startFloorSearch = 0
        while (startFloorSearch < 4) {
            val unit = floor.content as? UnitModel
            if (floor.isWalkable() && !floor.isDoor()) {
                floor.content = null
                floor.deviceOnFloor = null
                list.add(floor)
                startFloorSearch++
                if (list.size >= n) return list
                val nextFloor = floor.nearFloor(dir, this)
                if (nextFloor != null) {
                    floor = nextFloor
                    continue
                }
            }

            // this side is exhausted, continue on the other side of the origin
            val oppositeDir = dir.opposite()
            var sideFloor = originFloor.nearFloor(oppositeDir, this)
            while (startFloorSearch < 4) {
                val unit = sideFloor?.content as? UnitModel
                if (sideFloor != null && sideFloor.isWalkable() && !sideFloor.isDoor()) {
                    sideFloor.content = null
                    sideFloor.deviceOnFloor = null
                    list.add(sideFloor)
                    startFloorSearch++
                    if (list.size >= n) return list
                    sideFloor = sideFloor.nearFloor(oppositeDir, this) ?: break
                } else break
            }
            break
        }


        val listSize = list.size

        if (list.size >= n) {
            return list
        }

        for (startFloorSearch in 0..4) {
            for (j in 0 until listSize) {
                var nextFloor = list[j].nearFloor(doorDir, this)
                for (i in 0 until startFloorSearch) {
                    nextFloor = nextFloor?.nearFloor(doorDir, this)
                }
                val unit = nextFloor?.content as? UnitModel
                if (nextFloor != null && nextFloor.isWalkable() && !nextFloor.isDoor()) {
                    nextFloor.content = null
                    nextFloor.deviceOnFloor = null
                    list.add(nextFloor)
                    if (list.size >= n) {
                        return list
                    }
                }
            }
        }

        return list
    }

    /**
     * Offers up to n empty floors, reserved ones included, that are not already start positions
     * and lie in the third of the room on the door's side: for a NORTH door with SIZE_Y 9, yy must
     * exceed 6. They are ordered by the comparator around the door floor, and any other direction
     * throws.
     */
    fun getBonusStartPositions(startPositions: List<FloorModel>, doorFloor: FloorModel,
                               doorDir: ModelDir, n: Int = 3): List<FloorModel> {
        val emptyFloors = getEmptyFloors(true)
        emptyFloors.removeAll(startPositions)

        val freeFloors = when(doorDir) {
            ModelDir.NORTH -> emptyFloors.filter { it.yy > SIZE_Y * 2 / 3f }
            ModelDir.SOUTH -> emptyFloors.filter { it.yy < SIZE_Y / 3f }
            ModelDir.EAST -> emptyFloors.filter { it.xx > SIZE_X * 2 / 3f }
            ModelDir.WEST -> emptyFloors.filter { it.xx < SIZE_X / 3f }
            else -> throw NotImplementedError()
        }.sortedWith(RoomBonusStartPositionsComparator(doorFloor))


        return (if (freeFloors.size > n) freeFloors.subList(0, n) else freeFloors).toMutableList()
    }


    /**
     * Sweeps from the floor one step past the door along its facing, sideways both ways, then one
     * row further each round, taking empty walkable floors until n are found.
     */
    fun getNearDoorPosition(doorModel: FloorModel, n: Int): ArrayList<FloorModel> {
        val list = arrayListOf<FloorModel>()

        var floor: FloorModel? = get(doorModel.coord + doorModel.modelDir)

        var dir = doorModel.modelDir
        var floor2: FloorModel?
        dir = dir.rotate90(1)

        while (floor != null) {
            floor2 = floor
            while (floor2 != null) {
                if (floor2 != null && floor2.isWalkable() && floor2.content == null) {
                    list.add(floor2)
                    if (list.size >= n) break
                }
                floor2 = floor2?.nearFloor(dir, this)
            }
            if (list.size >= n) break

            dir = dir.opposite()
            floor2 = floor.nearFloor(dir, this)
            while (floor2 != null) {
                if (floor2 != null && floor2.isWalkable() && floor2.content == null) {
                    list.add(floor2)
                    if (list.size >= n) break
                }
                floor2 = floor2?.nearFloor(dir, this)
            }
            if (list.size >= n) break
            floor = floor.nearFloor(doorModel.modelDir, this)
        }
        return list
    }

    /**
     * On the first turn after a battle, a pending soul flag or SOUL bonus places a soul and an
     * EXP_ORB bonus places an orb, then the bonus is cleared. On the third turn doors reopen
     * outside skirmish when fleeing is allowed, with a 30% chance of adding mana devices. Other
     * turn values do nothing.
     */
    fun setBonusResource(turnAfterBattle: Int) {

        if (turnAfterBattle == 1) {
            if (setSoul) setSoul()
            else when (roomBonus) {
                DungeonFloorGenerator.RoomInfo.ERoomBonus.SOUL -> setSoul()
                DungeonFloorGenerator.RoomInfo.ERoomBonus.EXP_ORB -> setExpOrb()
                else -> {}
            }
            roomBonus = null
        }

        if (turnAfterBattle == 3) {
            if (Global.gameMode != Environment.EGameMode.Skirmish &&
                    (battleCondition == null || battleCondition!!.allowFlee)) openDoors()
            if (Randomizer.static.isInRatio(0.3f)) {
                RoomGenerator.setManaDevices(this, 1, true)
            }
        }
    }

    /**
     * Requires an entry start floor and a room that is not CORRUPTED, returning null otherwise.
     * The flag is cleared only when a position was found and the set_soul ability was run there.
     */
    fun setSoul(): FloorModel? {
        val startPosition = startPositionFloor ?: return null

        if (type != DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {

            val soulStonePosition = getSoulStonePosition()
            if (soulStonePosition != null) {
                setSoul = false
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_soul"]),
                        null, soulStonePosition)
                return soulStonePosition
            }
        }
        return null
    }

    /**
     * Same as setSoul with set_exp_orb, leaving the soul flag alone.
     */
    fun setExpOrb(): FloorModel? {
        val startPosition = startPositionFloor ?: return null

        if (type != DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {

            val soulStonePosition = getSoulStonePosition()
            if (soulStonePosition != null) {
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_exp_orb"]),
                              null, soulStonePosition)
                return soulStonePosition
            }
        }
        return null
    }

    /**
     * Each round picks its own random empty floor; the mana_stone template only has to exist,
     * since placement is done by the set_mana ability at that floor.
     */
    fun setManaStones(amount: Int) {
        repeat(amount) {
            val floor = rndEmptyFloor
            val item = Global.assets.getItemTemplate("mana_stone")?.createItem()
            if (item != null && floor != null) {
                Global.cm.runAbility(Ability(Global.assets.abilityInfoMap["set_mana"]),
                        null, floor)
            }
        }
    }

    /**
     * Tries random empty floors more than 7 away by dist1 from the entry start floor, without
     * replacement, until one has no enemy within 2; when none is left it takes any empty floor
     * more than 5 away. The entry start floor must exist, since the fallback dereferences it.
     */
    fun getSoulStonePosition(): FloorModel? {
        val enemies = Global.mc.playerParty?.members

        var floor2: FloorModel?
        val enemiesList = Global.mc.playerParty?.getEnemies(this)

        val floor = startPositionFloor
        if (floor != null) {
            val list = getEmptyFloors(true).filter { it.dist1(startPositionFloor!!) > 7 }.toMutableList()

            // pick random far floors until one is not next to an enemy
            var isEnemyInRange: Boolean
            do {
                isEnemyInRange = false
                floor2 =
                        if (list.isNotEmpty()) {
                            val rndFloor = list.getRandom()
                            list.remove(rndFloor)
                            rndFloor
                        } else {
                            null
                        }
                if (floor2 != null && enemiesList != null) {
                    for (enemy in enemiesList) {
                        if (enemy.dist1(floor2!!) <= 2) {
                            isEnemyInRange =  true
                        }
                    }
                }
            } while (isEnemyInRange)
        } else {
            floor2 = null
        }


        if (floor2 == null) {
            floor2 = getEmptyFloors(true).filter { it.dist1(startPositionFloor!!) > 5 }.toMutableList().getRandom()
        }
        return floor2
    }

    /**
     * Computes, in radians above the ground, where a unit of height H toppling toward dir is
     * stopped. For each tile i up to H - 0.5 away, a wall stops it at acos((i - 0.5) / H), and a
     * raised floor at the smaller of that and atan(rise / (i - 0.5)); the largest angle wins.
     * Example H 3: a floor 1 higher at i 2 gives min(0.59, 1.05), so 0.59. Without a floor the
     * result is 0.
     */
    fun computeFallingDegreeRad(model: UnitModel, dir: ModelDir): Float {
        val startH = model.modelHeight.h
        val startFloor = model.floor() ?: return 0f
        val stH = startFloor.modelHeight.h
        var angleRad = 0.0
        for (i in 1..(startH - 0.5f).toInt()) {
            val nextFloor = get(startFloor.coord + i * dir.toCoord()) ?: continue
            if (nextFloor.isWall()) angleRad = max(angleRad, Math.acos((i.toDouble() - 0.5) / startH))
            else {
                val floorAngle = atan((max(stH, nextFloor.modelHeight.h) - stH) / (i - 0.5))
                val wallAngle = Math.acos((i.toDouble() - 0.5) / startH)
                angleRad = max(angleRad, min(floorAngle, wallAngle))
            }
        }

        return angleRad.toFloat()
    }

    companion object {
        /**
         * A floor qualifies when it is not a door and is empty, or holds anything when ignoreObj
         * is set, or holds a current party member.
         */
        private fun isProperTileToAdd(ignoreObj: Boolean, floor: FloorModel?): Boolean {
            return floor != null && !floor.isDoor() && (floor.content == null ||
                    (ignoreObj || (floor.content as? UnitModel)?.isCurrentPartyMember() == true))
        }
    }


    /**
     * The unit spans h = H cos(rad) horizontally and is step * tan(rad) above its own floor at
     * each tile; steps are h - 0.05 truncated, so H 3 at angle 0 covers 2 tiles. A tile whose unit
     * spans that height becomes a target node, an empty tile a plain node, and a unit tile missed
     * is left out. Lookups use Global.mc.currentRoom, and the result is null when the unit has no
     * floor.
     */
    fun getFallingDamageTargets(model: UnitModel, dir: ModelDir, rad: Float): ArrayList<ModelNode>? {

        val h = model.modelHeight.h * cos(rad)
        val stepNum: Int = ((h - 0.05).toInt())
        val tan = tan(rad)

        val fallFloorModel = model.floor()?.let {fallFloor->
            val fallFloorHeight = fallFloor.modelHeight.h

            ArrayList<ModelNode>().apply {
                (1..stepNum).forEach { step ->
                    val floor = Global.mc.currentRoom?.get(fallFloor.coord.plus(step * dir.toCoord()))
                    val targetHeight =  step * tan + fallFloorHeight
                    if (floor != null) {

                        if (floor.content is UnitModel) {
                            if ((floor.content as UnitModel).bottomHeight.h <= targetHeight && targetHeight <= (floor.content as UnitModel).topHeight.h) {
                                add(ModelNode(floor, null).apply {isTarget = true})
                            }
                        }

                        else {
                            add(ModelNode(floor, null))
                        }
                    }
                }
            }
        }

        return fallFloorModel

    }

    /**
     * Writes one tile in the template's layout: the bottom height, a second height or '.' when
     * equal, a terrain letter with grass taking precedence over water and ice, then a content
     * letter for obstacles and explosive jars followed by a space, or two spaces when no unit
     * stands there.
     */
    fun floorToString(model: FloorModel): String {

        val defaultTextureName = when {
            model.terrain is GrassTerrain -> "G"
            model.waterTerrain is WaterTerrain -> "W"
            model.waterTerrain is IceTerrain -> "I"
            else -> "."
        }

        val topHeightChar = hStepToChar(model.topHeight.hStep)
        val bottomHeightChar = hStepToChar(model.tileSetMinHeight)

        val hChar = if (bottomHeightChar == topHeightChar) '.' else topHeightChar

        val content = model.content
        val unitContentString = if (content is UnitModel) {
            when(content.unitType){
                EUnitType.OBS_INDEST -> "W"
                EUnitType.OBS_DEST -> "C"
                EUnitType.OBS_EXPLOSIVE -> {
                    when(content.name){

                        "fire_jar" -> "f"
                        "lightning_jar" -> "l"
                        "poison_jar" -> "p"
                        "ice_jar" -> "i"
                        else -> " "
                    }

                }
                else -> " "
            } + " "
        }
        else {
            "  "
        }

        return "$bottomHeightChar$hChar$defaultTextureName$unitContentString"
    }

    /**
     * Inverse of the constructor's height parse: an hStep two above bottomHeightStep gives the
     * value 3 and the character '3', and a value of 10 gives 9 + 88, which is 'a'.
     */
    fun hStepToChar(hStep: Int): Char {
        val hStepToCharI = hStep - RoomGenerator.bottomHeightStep
        val topHeightI = hStepToCharI + 1
        if (topHeightI >= 0 && topHeightI < 10) {
            return topHeightI.digitToChar()
        }
        // Heights outside the single digit range continue as letters ('a' follows '9')
        return (hStepToCharI + 88).toChar()
    }

    /**
     * Builds template text with rows from the top yy down, each indented four spaces, tiles
     * separated by two spaces and "xxxx" for holes, wrapped in a block with the given name and
     * sample descriptions.
     */
    fun roomToString(roomName:String): String {

        var roomDataString = ""
        for (yy in SIZE_Y - 1 downTo 0) {
            var line = roomDataString + "    "
            for (xx in 0 until SIZE_X) {
                val floor = get(xx, yy)
                line = line + (if (floor != null) floorToString(floor) else "xxxx") + "  "
            }
            roomDataString = line + "\n"
        }

        val rooms = "{\n" +
                "\n" +
                "  //A tile of room data is composed of four character\n" +
                "  // first: Tile Height\n" +
                "  // second: Terrain (W: water, G: grass, P: posion cloud)\n"+
                "  // third: Device/Unit/Item (W: weapon vendor, S: skill master ...)\n"+
                "  // Descriptions will be used as like #S, #T\n"+
                "\n" +
                "  name: ${roomName}\n" +
                "\n"+
                "  roomData: [\n" +
                roomDataString +
                "\n  ]\n" +
                "\n" +
                "  /*\n" +
                "  UnitDescriptions:[\n" +
                "    {\n" +
                "\n" +
                "      S: skeleton\n" +
                "\n" +
                "    }\n" +
                "  ]\n" +
                "\n" +
                "  DeviceDescriptions:[\n" +
                "    T: spikeTrap\n" +
                "  ]\n" +
                "  */\n" +
                "}\n"

        return rooms.trimIndent()

    }


	fun set(xx:Int, yy:Int, slot: Slot) {

    }

	fun set(xx:Int, yy:Int, itemModel: ItemModel) {

    }

	/**
	 * Template read as raw text rows; processRoomData must run before a Room is built from it,
	 * since the constructor reads the lateinit roomDataProcessed. The add flags switch
	 * RoomGenerator steps on in the constructor, and addWall false drops the theme's walls.
	 */
	class RoomData {

		lateinit var name: String

		var minHeight: Int = RoomGenerator.bottomHeightStep+1
		var skirmishQuestName: String? = null

		var roomData:Array<String>? = null
		var unitDescriptions: HashMap<String, UnitDescription> = HashMap()

		var addGrass :Boolean = false
		var addWater :Boolean = false
		var addTraps :Boolean = false

		var addArtificialObs :Boolean = false
		var addNatureObs :Boolean = false
		var addDestObs :Boolean = false

		var addWall :Boolean = true
		var addEnemies :Boolean = true


		/**
		 * Each row is trimmed and split on runs of spaces into tile tokens; the raw rows are then
		 * dropped, so a second call keeps the processed grid.
		 */
		fun processRoomData() {

			roomData?.let {
				roomDataProcessed = Array(it.size){ index->
					it[index].trimStart().trimEnd().split(RegexUtil.spaces).run { this.toTypedArray() }
				}
			}
			roomData = null

		}

		/**
		 * Tied to a tile by the character after '#'. isEnemy puts the unit into party partyIndex,
		 * and defense defers its placement and adds it to defenseTraps.
		 */
		class UnitDescription{
			var isEnemy = false
			var partyIndex: Int = 0
			var defense = false
			var name = ""
		}

		lateinit var roomDataProcessed: Array<Array<String>>
	}
}

/**
 * Scores a floor mainly by xx, then by closeness to the middle row; the 100 factor keeps the
 * second term a tiebreaker while |yy - middleY| stays below 100.
 */
internal fun getFloorsNorthWeight(middleY: Int, floor: FloorModel) = floor.xx * 100 - kotlin.math.abs(floor.yy - middleY)
/**
 * Mirror of the north weight: smaller xx scores higher, ties going to floors near the middle row.
 */
internal fun getFloorsSouthWeight(middleY: Int, floor: FloorModel) = floor.xx * -100 - kotlin.math.abs(floor.yy - middleY)
/**
 * Smaller yy scores higher, ties going to floors near the middle column; yy 2 with xx one off the
 * middle gives -201.
 */
internal fun getFloorsEastWeight(middleX: Int, floor: FloorModel) = floor.yy * -100 - kotlin.math.abs(floor.xx - middleX)
/**
 * Larger yy scores higher, ties going to floors near the middle column.
 */
internal fun getFloorsWestWeight(middleX: Int, floor: FloorModel) = floor.yy * 100 - kotlin.math.abs(floor.xx - middleX)
/**
 * Negative squared distance from the centre, so the nearest floor scores highest: an offset of (1,
 * 2) gives -5.
 */
internal fun getFloorsCenterWeight(middleX: Int, middleY: Int, floor: FloorModel): Int {
	val dX: Int = floor.xx - middleX
	val dY: Int = floor.yy - middleY
	return -(dX * dX + dY * dY)
}
