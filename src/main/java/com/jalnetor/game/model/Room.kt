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

class Room {
    enum class ETemperature {
        Cold, Normal, Hot;

        fun getAmbient(): Vector3 {
            return when (this) {
                Hot -> Vector3(0.08f, 0.05f, -0.03f)
                Normal -> Vector3(0.0f, 0.0f, 0.0f)
                Cold -> Vector3(-0.1f, -0.1f, 0.1f)
            }
        }

        fun getName(): String {
            return bundle("ETemperature.$name")
        }
    }

    enum class EClimate {
        None, Rain, Snow;

        fun getName(): String {
            return bundle("EClimate.$name")
        }
    }

    /**
     * Kryo reads this field only from data written at version 260705 or later; older data leaves
     * it null.
     */
    @VersionFieldSerializer.Since(260705)
    var roomBonus: DungeonFloorGenerator.RoomInfo.ERoomBonus? = null
    var battleCondition: BattleCondition? = null
    var nearRoomVisited = false
    var roomRewardQuest: QuestNode? = null
    var hasWaterfall = false
    var waterFallHead: ArrayList<FloorModel>? = null
    private var envHazardName: String? = null
    var corrupted = false
    var isEnd = false
    var isInitial = false
    var corruptNextNext = false
    var retreatDoorFloor: FloorModel? = null
    var pour = false
    private var pourType: Dungeon.DungeonInfo.EPourType? = null
    var playerPositions: List<FloorModel>? = null
    var bonusPlayerPositions: List<FloorModel>? = null
    var hasWell = false
    private var retainEnemyPositions = false
    var scouted = false
    var setSoul = false
    var known = false
    /**
     * Starts at 3, so no corruption notice appears until it drops below 3.
     */
    var corruptCounter = 3
    var visited = false
    lateinit var coord: Coord
    var waterColor = Color(0.4f, 1.0f, 1.0f, 0.4f)
    lateinit var theme: DungeonFloorGenerator.Theme
    var traps: LinkedHashMap<UnitModel, FloorModel>? = null
    val floors = ArrayMap<Int, FloorModel>()
    var type: DungeonFloorGenerator.RoomInfo.ERoomType = DungeonFloorGenerator.RoomInfo.ERoomType.ELSE
    val doorFloors: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)
    var fromDoorIndex = -1
    var roomDir = ModelDir.NORTH
    var parties: ArrayList<Party> = ArrayList<Party>()
    var rangedEnemyPositions: Array<ArrayList<FloorModel>?> = arrayOfNulls<ArrayList<FloorModel>>(4)
    var meleeEnemyPositions: Array<ArrayList<FloorModel>?> = arrayOfNulls<ArrayList<FloorModel>>(4)
    var leaderEnemyPositions: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)

    val turnPerks: SnapshotArray<Perk> = SnapshotArray<Perk>()
    var reinforceElts: SnapshotArray<ReinforceElt>? = null
    var baseTemperature = ETemperature.Normal
    var temperature = ETemperature.Normal
    var baseClimate: EClimate = EClimate.None
    var climate: EClimate = EClimate.None
    var ambient: Vector3 = Vector3(0.0f, 0.0f, 0.0f)

    /**
     * Kryo reads this field only from data written at version 260319 or later; older data leaves
     * it null.
     */
    @VersionFieldSerializer.Since(260319)
    var biome: World.EDungeonBiomeType? = null

    /**
     * Not serialized, so a loaded room has no view until one is attached.
     */
    @Transient
    var view: RoomView? = null

    /**
     * The view's link back to this room is cleared first, so the dropped view no longer refers to
     * it.
     */
    fun releaseView() {
        if (view != null) {
            view!!.setRoom(null)
        }
        view = null
    }

    var realSize: Int = 0
    var minHeight: Int = 2
    var SIZE_X: Int = 0
    var SIZE_Y: Int = 0

    fun getXx(): Int {
        return coord.getXx()
    }

    fun getYy(): Int {
        return coord.getYy()
    }

    /**
     * True once the countdown reaches 0, even before corrupted is set.
     */
    fun isCorruptedUntilNextTurn(): Boolean {
        return corruptCounter == 0 || corrupted
    }

    /**
     * Counter values 0..2 are shown one higher, so a counter of 0 reads as 1; the starting value
     * 3, or any negative value, yields an empty string.
     */
    fun getCorruptionInfoString(): String {
        if (corrupted) {
            return I18NManager.getBundle("corrupted_area_desc")
        } else if (corruptCounter >= 0 && corruptCounter < 3) {
            return I18NManager.getBundle("next_corrupt_area_desc", (corruptCounter + 1).toString())
        }
        return ""
    }

    fun findFloor(ft: (FloorModel) -> Boolean): FloorModel? {
        return floors.values().firstOrNull(ft)
    }

    /**
     * A route exists only when the door floor holds a DoorDevice whose type is null or NextRoom;
     * an index outside 0..3 throws, unlike fromDoorFloor.
     */
    fun hasRoute(i: Int): Boolean {
        val fl = doorFloors.get(i)
        val dd = if (fl == null) null else fl.getDeviceOnFloor()
        val dm = if (dd == null) null else (if (dd is DoorDevice) dd else null)
        return dm != null && (dm.getDoorType() == null || dm.getDoorType() === DoorDevice.EDoorType.NextRoom)
    }

    /**
     * A fromDoorIndex of -1 means there is no entry door, giving null.
     */
    val startPositionFloor: FloorModel?
        get() = if (fromDoorIndex >= 0) startPositions.get(fromDoorIndex) else null
    val fromDoorFloor: FloorModel?
        get() = doorFloors.getOrNull(fromDoorIndex)

    /**
     * Members leave the room before the list is emptied; reinforcement entries are dropped as
     * well.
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
        LogManager.stopLogging()
        if (trapSetters != null) {
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                val floor: FloorModel? = get(entry.key)
                if (floor != null) {
                    floor.getDeviceOnFloor()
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
                    // Terrain is cleared on every listed floor, even where the setter was not
                    // placed again.
                    if (floor.terrain != null) {
                        floor.terrain = null
                        floor.matchView()
                    }
                }
            }
        }
        LogManager.resumeLogging()
    }

    fun repairTraps() {
        if (trapSetters != null) {
            var pivot: Coord
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                pivot = entry.key
                // Setters whose coordinate has no floor in this room are skipped.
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
     * The device and content are removed from the room before their views are refreshed, so the
     * views see the removed state.
     */
    fun removeBarricades() {
        if (trapSetters != null) {
            var pivot: Coord
            for (entry: MutableMap.MutableEntry<Coord, DeviceModel> in trapSetters!!.entries) {
                pivot = entry.key
                if (entry.value is BarricadeSetter) {
                    val floor: FloorModel? = get(pivot)
                    val content: Model? = floor?.content
                    val deviceModel: DeviceModel? = floor?.getDeviceOnFloor()
                    removeDevice(deviceModel)
                    remove(content)
                    deviceModel?.matchView()
                    content?.setOnRoom(false)
                    content?.matchView()
                }
            }
        }
    }

    /**
     * Passing false skips the view refresh for each floor, leaving it to the caller.
     */
    fun removeWater(matchView: Boolean) {
        for (entry in floors) {
            if (entry.value.getWaterTerrain() != null) {
                entry.value.setWaterTerrain(null)
                if (matchView) entry.value.matchView()
            }
        }
    }

    /**
     * The first party with a living member and a quest wins; otherwise the quest of primaryModel
     * is used.
     */
    fun getPrimaryQuest(): QuestNode? {
        if (parties != null) for (party: Party in parties) {
            if (!party.areAllMembersDied() && party.quest != null) {
                return party.quest
            }
        }
        return if (primaryModel == null) null else primaryModel!!.quest
    }

    /**
     * Returns the first party in list order that is not InAnimate.
     */
    fun getPrimaryEnemyParty(): Party? {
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
     * Returns a new Coord one cell outside the grid, at the corner picked by the direction; with
     * SIZE_X 10 and SIZE_Y 8, SOUTH gives (10, 8) and NORTH gives (-1, -1).
     */
    fun getStartCoord(modelDir: ModelDir): Coord {
        var startCoord: Coord = Coord(0, 0)
        when (modelDir) {
            ModelDir.EAST -> {
                startCoord.setXx(-1)
                startCoord.setYy(SIZE_Y)
            }
            ModelDir.NORTH -> {
                startCoord.setXx(-1)
                startCoord.setYy(-1)
            }
            ModelDir.WEST -> {
                startCoord.setXx(SIZE_X)
                startCoord.setYy(-1)
            }
            ModelDir.SOUTH -> {
                startCoord.setXx(SIZE_X)
                startCoord.setYy(SIZE_Y)
            }
        }
        return startCoord
    }

    val MAX_Z: Int = 20
    val startPositions: Array<FloorModel?> = arrayOfNulls<FloorModel>(4)
    private var primaryModel: UnitModel? = null
    var defenseTraps: HashSet<UnitModel>? = null
    var trapSetters: HashMap<Coord, DeviceModel>? = null
    var defendingDoorIndex: Int? = null
}
