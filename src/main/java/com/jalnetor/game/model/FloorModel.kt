/*
 * Models one tile of a room grid: its kind (floor, wall, door, pit, bridge), its height in steps,
 * the stack of tile image names drawn from bottom to top, and what it holds. It can hold a unit as
 * content, an item slot, a device, a land terrain, a separate water-layer terrain and floor perks.
 * Height changes go through changeHeight, which rebuilds tileNames with setTileNames and moves
 * everything held; the AndUpdateView variants then refresh the FloorView and room shadows. Hits
 * are handled by onHit and beforeContentHit, which apply weather and water rules, change terrain
 * through setTerrain and queue follow-up commands on Global.cm. Three breadth-first searches pick
 * the neighbouring floors for chained lightning, fire and dark damage.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getWeightedRandom
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.Command
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.Terrains.FrozenPuddleTerrain
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.DoorToWayPointDevice
import com.jalnetor.game.model.devices.NextDungeonDoor
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.model.devices.TrapButtonModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.Lava
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PoisonCloud
import com.jalnetor.game.perks.statusEffects.frozen.FrozenFoot
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.TerrainView
import com.jalnetor.game.view.UnitView

import java.util.ArrayList
import java.util.LinkedList
import java.util.TreeSet
import kotlin.math.ceil

/**
 * Arrival, leave and hit events received here are passed on to the floor's terrain, water terrain,
 * device, perks and content.
 */
open class FloorModel : Model {

    /**
     * Key into Global.assets.tileSetMap for the tileSet getter. When the lookup gives null,
     * setTileNames fills every step with this name itself, or "empty" when it is null.
     */
    var tileSetName: String? = null
    /**
     * Number of height steps built from the tile set's ground lists before the ordinary lists take
     * over. setTileNames treats a negative value as a request to rebuild the whole stack.
     */
    var tileSetMinHeight: Int = RoomGenerator.bottomHeightStep + 1

    /**
     * Height in steps taken at construction and whenever changeHeight runs with baseHeight true;
     * other height changes leave it as it was.
     */
    var baseHStep: Int = 1

    var floorType = EFloorType.NormalFloor
    lateinit var floorTerrainType: EFloorTerrainType
    /**
     * Acts only when floorType is already Pit, so floorType must be set before pitType for these
     * flags to follow. A bottomless pit blocks both terrain changes and water splashes, spike and
     * water pits block only terrain changes, and NoPit clears both.
     */
    var pitType = EPitType.NoPit
        set(value) {
            field = value
            if (floorType == EFloorType.Pit) {
                when (value) {
                    EPitType.NoPit -> {
                        noTerrainChange = false
                        noWaterSplash = false
                    }
                    EPitType.BottomLessPit -> {
                        noTerrainChange = true
                        noWaterSplash = true
                    }
                    EPitType.SpikePit -> {
                        noTerrainChange = true
                        noWaterSplash = false
                    }
                    EPitType.WaterPit -> {
                        noTerrainChange = true
                        noWaterSplash = false
                    }
                }
            }
        }


    /**
     * Corner makes setWallTiles hand over to setCorner, and setPillar decorates only NormalWall.
     */
    lateinit var wallType: EWallType

    /**
     * Slot read by itemModel; beforeContentHit empties it by queueing a CItem REMOVE command
     * against it.
     */
    lateinit var itemSlot: Slot

    //	타일 표현 목록
    lateinit var tileNames: com.badlogic.gdx.utils.Array<String?>
    /**
     * Replaced with the tile set's water tile name, or the default, every time setTileNames finds
     * a tile set.
     */
    var waterTileName: String? = null
    /**
     * Indexed by height step like tileNames: empty strings pad the lower steps so that the single
     * decoration name lands on the chosen step.
     */
    lateinit var ornamentsNames: MutableList<String>
    /**
     * Copy of a neighbour's height, saved by setPillar, setWallTiles and setDoorDevice;
     * setDoorDevice moves the door floor to this height.
     */
    var nearFloorHeight: Height? = null


    /**
     * Logs only when a non-null device replaces a different one. Every non-null device then gets
     * this floor as owner and moves to its position; assigning null drops the device without a
     * log.
     */
    var deviceOnFloor: DeviceModel? = null
        set(value) {
            if (value != null && field != value) {
                LogManager.addLog(LogManager.ELogType.LOG_Set, value, coord)
            }
            field = value
            value?.owner = this
            value?.updatePositionFromContainer(this)
        }

    /**
     * Device built into the floor; onUnitCollied passes a collision to it only when the unit lies
     * in the device's facing direction and their height ranges overlap.
     */
    var deviceInFloor: DeviceModel? = null

    /**
     * The old terrain gets onRemoved before the field changes, the new one is positioned and gets
     * onSet, and then the content is told its floor changed so it can react to the new ground.
     */
    var terrain: TerrainModel? = null
        set(value) {
            field?.onRemoved(this)
            field = value
            value?.updatePositionFromContainer(this)
            value?.onSet(this)
            content?.positionChanged(this, this, null)
        }
    /**
     * Same sequence as terrain, for the layer that holds water, ice, puddles and snow. A
     * GrassTerrain here throws. beforeContentHit prefers this layer over the land terrain whenever
     * it is set.
     */
    var waterTerrain: TerrainModel? = null
        set(value) {
            field?.onRemoved(this)
            if (value is GrassTerrain)
                throw Exception("Just Wrong!")
            field = value
            value?.updatePositionFromContainer(this)
            value?.onSet(this)
            content?.positionChanged(this, this, null)
        }


    /**
     * Any value other than ENotReserved makes isReserved true and keeps the floor out of
     * isEmptyAndNotReserved.
     */
    lateinit var reservedType: EReservedType

    var hasBaseWater = false

    /**
     * Separate wall FloorModel built by setDoorDevice for the wall above a door opening;
     * isUpperFloor marks that piece.
     */
    var upperFloor: FloorModel? = null
    var isUpperFloor = false

    /**
     * When set, setTerrain ignores every terrain type except Freeze and Melt. Pit types and wall
     * setup switch it together with noWaterSplash.
     */
    var noTerrainChange: Boolean = false
    var noWater: Boolean = false
    var noWaterSplash: Boolean = false

    /**
     * Main constructor. zz and h are world heights, and baseHStep is taken from the step count of
     * the resulting modelHeight. tileNames starts empty, so the final setTileNames call builds a
     * full stack. It must run after floorType, tileSetName and tileSetMinHeight are assigned,
     * because bridges and the tile set lookup depend on them.
     */
    constructor(
        xx: Int, yy: Int, zz: Float, h: Float, floorType: EFloorType = EFloorType.NormalFloor,
        tileSetName: String?, tileSetMinHeight: Int = RoomGenerator.bottomHeightStep + 1
    ) : super(xx, yy, zz, h) {
        this.baseHStep = 1
        this.floorTerrainType = EFloorTerrainType.Soil
        this.wallType = EWallType.NormalWall
        this.itemSlot = Slot(this)
        this.tileNames =
            com.badlogic.gdx.utils.Array(true, 16, String::class.java)
        this.waterTileName = "water''"
        this.ornamentsNames = mutableListOf()
        this.reservedType = EReservedType.ENotReserved
        this.floorType = floorType
        this.baseHStep = modelHeight.hStep

        this.tileSetName = tileSetName
        this.tileSetMinHeight = tileSetMinHeight

        enablePerks()
        setTileNames()
    }

    /**
     * Picks the tile set from the room theme: Hill uses the high set and Alt the alternate set,
     * and both fall back to the normal set when the theme leaves them null.
     */
    constructor(
        xx: Int, yy: Int, zz: Float, h: Float, floorType: EFloorType = EFloorType.NormalFloor,
        room: Room,
        tileSetType: ETileSetType = ETileSetType.Ground, tileSetMinHeight: Int = RoomGenerator.bottomHeightStep + 1
    ) : this(xx, yy, zz, h, floorType,
        tileSetName = when (tileSetType) {
            ETileSetType.Hill -> room.theme.highTileSetName ?: room.theme.normalTileSetName
            ETileSetType.Ground -> room.theme.normalTileSetName
            ETileSetType.Alt -> room.theme.normalAltTileSetName ?: room.theme.normalTileSetName
        }, tileSetMinHeight = tileSetMinHeight
    )

    /**
     * Step-based overloads convert steps to world height at 0.5 per step, so hStep 6 becomes h
     * 3.0.
     */
    constructor(
        xx: Int, yy: Int, zz: Float, hStep: Int, floorType: EFloorType = EFloorType.NormalFloor,
        tileSetName: String?, tileSetMinHeight: Int = RoomGenerator.bottomHeightStep + 1
    ) : this(xx, yy, zz, hStep * 0.5f, floorType,
        tileSetName = tileSetName, tileSetMinHeight = tileSetMinHeight
    )

    constructor(
        xx: Int, yy: Int, zz: Float, hStep: Int, floorType: EFloorType = EFloorType.NormalFloor,
        room: Room,
        tileSetType: ETileSetType = ETileSetType.Ground, tileSetMinHeight: Int = RoomGenerator.bottomHeightStep + 1
    ) : this(xx, yy, zz, hStep * 0.5f, floorType,
        room = room, tileSetType = tileSetType, tileSetMinHeight = tileSetMinHeight
    )

    /**
     * Places a copy of nearFloor's bottom, height, type and tile set at a new grid position. The
     * tile names are rebuilt at random, not copied.
     */
    constructor(xx: Int, yy: Int, nearFloor: FloorModel) : this(xx, yy, nearFloor.bottomHeight.h,
        nearFloor.modelHeight.h, nearFloor.floorType,
        nearFloor.tileSetName, nearFloor.tileSetMinHeight )

    /**
     * Looked up again on every access, so a new tileSetName takes effect at the next setTileNames.
     */
    val tileSet: DungeonFloorGenerator.Theme.TileSet?
        get() = Global.assets.tileSetMap.getOrNull(tileSetName)

    val itemModel: ItemModel?
        get() = itemSlot?.itemModel

    /**
     * Fills tileNames with one entry per height step, index 0 at the bottom. Bridges, floors with
     * a tile set and floors without one each take their own path. With a tile set, an empty list
     * is built from scratch; otherwise the existing list is trimmed or grown, so earlier random
     * picks are kept.
     */
    open fun setTileNames() {
        val minHeight = tileSetMinHeight
        val fullHeight = modelHeight.hStep

        // Bridge pieces are empty steps with the bridge piece on top, for example hStep 4 gives
        // three "empty" entries and then "bridge_middle". The terrain type is forced to Rock, and
        // the method returns before any tile set is read.
        if (floorType == EFloorType.Bridge) {
            tileNames.clear()
            floorTerrainType = EFloorTerrainType.Rock
            for (i in 0 until modelHeight.hStep - 1)
                tileNames.add("empty")
            tileNames.add("bridge_middle")
            return
        } else if (floorType == EFloorType.BridgeEnd) {
            tileNames.clear()
            floorTerrainType = EFloorTerrainType.Rock
            for (i in 0 until modelHeight.hStep - 1)
                tileNames.add("empty")
            tileNames.add("bridge_end")
            return
        }


        // Every tile set path also refreshes waterTileName and floorTerrainType from the set.
        val tileSet = tileSet
        if (tileSet != null) {
            waterTileName = tileSet.waterTileName ?: "water''"
            floorTerrainType = tileSet.floorType
            if (tileNames == null || tileNames.size <= 0 || tileSetMinHeight < 0 ) {
                if (tileSet.groundMiddleTileNames != null) {
                    // The whole floor fits inside the ground band: one ground bottom, the middles,
                    // then a ground top. For example hStep 4 with min height 5 gives 4 entries,
                    // and hStep 1 gives only the top.
                    if (modelHeight.hStep <= tileSetMinHeight) {
                        if (modelHeight.hStep > 1)
                            tileNames.add(tileSet.groundBottomTileNames?.getRandom())
                        for (i in 1 until modelHeight.hStep - 1)
                            tileNames.add(tileSet.groundMiddleTileNames?.getRandom())
                        val topName = tileSet.groundTopTileNames?.getRandom()
                        if (topName != null)
                            // A top name that starts with '#' carries a tag: its second character
                            // R or S sets floorTerrainType to Rock or Soil, and the first three
                            // characters are dropped from the stored name.
                            if (topName.startsWith('#')) {
                                when (topName[1]) {
                                    'R' -> floorTerrainType = EFloorTerrainType.Rock
                                    'S' -> floorTerrainType = EFloorTerrainType.Soil
                                }
                                tileNames.add(topName.substring(3))
                            } else
                                tileNames.add(topName)
                    } else {
                        // Taller than the ground band: one ground bottom plus minHeight-1 ground
                        // middles fill the band, then hStep-minHeight steps come from the ordinary
                        // lists. For example hStep 7 and min 4 give 4 ground entries plus bottom,
                        // one middle and top, 7 in all. This path stores no ground top.
                        if (modelHeight.hStep > 1)
                            tileNames.add(tileSet.groundBottomTileNames?.getRandom())
                        for (i in 1 until minHeight)
                            tileNames.add(tileSet.groundMiddleTileNames?.getRandom())
                        val upperHStep = modelHeight.hStep - minHeight
                        if (upperHStep > 0) {
                            if (upperHStep > 1)
                                tileNames.add(tileSet.bottomTileNames?.getRandom())
                            for (i in 1 until upperHStep - 1)
                                tileNames.add(tileSet.middleTileNames?.getRandom())
                            val topName = tileSet.topTileNames?.getRandom()
                            if (topName != null)
                                if (topName.startsWith('#')) {
                                    when (topName[1]) {
                                        'R' -> floorTerrainType = EFloorTerrainType.Rock
                                        'S' -> floorTerrainType = EFloorTerrainType.Soil
                                    }
                                    tileNames.add(topName.substring(3))
                                } else
                                    tileNames.add(topName)
                        }
                    }
                } else {
                    // With no ground lists, the whole height uses the ordinary bottom, middle and
                    // top lists.
                    if (modelHeight.hStep > 1)
                        tileNames.add(tileSet.bottomTileNames?.getRandom())
                    for (i in 1 until modelHeight.hStep - 1)
                        tileNames.add(tileSet.middleTileNames?.getRandom())
                    val topName = tileSet.topTileNames?.getRandom()
                    if (topName != null)
                        if (topName.startsWith('#')) {
                            when (topName[1]) {
                                'R' -> floorTerrainType = EFloorTerrainType.Rock
                                'S' -> floorTerrainType = EFloorTerrainType.Soil
                            }
                            tileNames.add(topName.substring(3))
                        } else
                            tileNames.add(topName)
                }
            } else {
                // An existing list that already matches the height is left untouched.
                var curHeight = tileNames.size
                if (fullHeight == curHeight)
                    return
                if (fullHeight < curHeight) {
                    // Each removal takes the entry just below the top, so the top survives. For
                    // example 6 entries trimmed to 4 removes index 4 and then index 3.
                    for (i in 0 until curHeight - fullHeight)
                        tileNames.removeIndex(tileNames.size - 2)
                    // When the new height equals the ground band, the slot at minHeight-1 becomes
                    // the new top and gets a fresh ground top, or an ordinary top when the set has
                    // no ground lists.
                    if (fullHeight == minHeight) {
                        if (tileSet.groundMiddleTileNames != null) {
                            var topName = tileSet.groundTopTileNames?.getRandom()
                            if (topName != null) {
                                if (topName.startsWith('#')) {
                                    when (topName[1]) {
                                        'R' -> floorTerrainType = EFloorTerrainType.Rock
                                        'S' -> floorTerrainType = EFloorTerrainType.Soil
                                    }
                                    topName = topName.substring(3)
                                }
                                tileNames.set(minHeight - 1, topName)
                            }
                        } else {
                            var topName = tileSet.topTileNames?.getRandom()
                            if (topName != null) {
                                if (topName.startsWith('#')) {
                                    when (topName[1]) {
                                        'R' -> floorTerrainType = EFloorTerrainType.Rock
                                        'S' -> floorTerrainType = EFloorTerrainType.Soil
                                    }
                                    topName = topName.substring(3)
                                }
                                tileNames.set(minHeight - 1, topName)
                            }
                        }
                    }
                } else {
                    // Grows one step per pass by inserting just below the current top at
                    // curHeight-1. curHeight tracks the list size as it grows.
                    while (curHeight < fullHeight) {
                        // Without ground lists, the insert made while the height is 1 is a bottom
                        // piece and later inserts are middles.
                        if (tileSet.groundMiddleTileNames == null) {
                            if (curHeight == 1)
                                tileNames.insert(curHeight - 1, tileSet.bottomTileNames?.getRandom())
                            else
                                tileNames.insert(curHeight - 1, tileSet.middleTileNames?.getRandom())
                        } else {
                            // With ground lists: below minHeight the inserts are ground pieces. At
                            // exactly minHeight an ordinary top is appended above everything, the
                            // next insert is the upper band's bottom, and later inserts are
                            // middles.
                            if (curHeight < minHeight) {
                                if (curHeight == 1)
                                    tileNames.insert(curHeight - 1, tileSet.groundBottomTileNames?.getRandom())
                                else
                                    tileNames.insert(curHeight - 1, tileSet.groundMiddleTileNames?.getRandom())
                            } else if (curHeight == minHeight)
                                tileNames.add(tileSet.topTileNames?.getRandom())
                            else if (curHeight == minHeight + 1) {
                                tileNames.insert(curHeight - 1, tileSet.bottomTileNames?.getRandom())
                            } else {
                                tileNames.insert(curHeight - 1, tileSet.middleTileNames?.getRandom())
                            }
                        }
                        curHeight++
                    }
                }
            }
        } else {
            // With no tile set the list is cleared and every step repeats the tile set name
            // itself, so this path always rebuilds.
            val tileSetName = tileSetName ?: "empty"
            tileNames.clear()

            for (i in 0 until fullHeight)
                tileNames.add(tileSetName)
        }
    }

    /**
     * Only normal floors whose tile set has ornament infos get an ornament.
     */
    fun setTileDirectionAndOrnaments(room: Room) {
        if (isNormalFloor()) {
            var decoInfos = tileSet?.tileOrnamentInfos
            var info: DungeonFloorGenerator.Theme.TileSet.TileOrnamentInfo? = null
            if (decoInfos != null) {
                // For each of the four directions, counts the steps this floor rises above the
                // neighbour's top or above tileSetMinHeight, whichever is higher. Walls and
                // missing neighbours count 0. For example hStep 8, neighbour top 5 and min 4 give
                // 8 - 5 = 3.
                val newList = listOf(0, 1, 2, 3).map {
                    val nearFloor = nearFloor(ModelDir.get(it), room)
                    if (nearFloor != null && !nearFloor.isWall())
                        Math.max(0, modelHeight.hStep - Math.max(nearFloor.topHeight.hStep, tileSetMinHeight))
                    else
                        0
                }
                info = tileSet?.tileOrnamentInfos?.getWeightedRandom()
                if (info != null) {
                    val maxDiff = newList.max()
                    // The weighted pick applies only when the largest rise covers the ornament's
                    // height and the floor has that many steps above tileSetMinHeight-1. The floor
                    // then turns to face the first direction with that rise, since indexOf returns
                    // the first match.
                    if (maxDiff >= info.height && modelHeight.hStep - (tileSetMinHeight - 1) >= info.height) {
                        modelDir = ModelDir.get(newList.indexOf(maxDiff))
                        ornamentsNames.clear()
                        when (info.pos) {
                            DungeonFloorGenerator.Theme.TileSet.TileOrnamentInfo.EDecoPosition.Bottom -> {
                                // A bottom ornament sits after hStep - maxDiff + height empty
                                // entries. For example hStep 8, maxDiff 3 and height 1 give 6
                                // pads, so the name is at index 6.
                                for (i in 0 until modelHeight.hStep - maxDiff + info.height) {
                                    ornamentsNames.add("")
                                }
                                ornamentsNames.add(info.vuName)
                            }
                            DungeonFloorGenerator.Theme.TileSet.TileOrnamentInfo.EDecoPosition.Top -> {
                                // A top ornament always lands on the top step, index hStep-1.
                                for (i in 0 until modelHeight.hStep - 1) {
                                    ornamentsNames.add("")
                                }
                                ornamentsNames.add(info.vuName)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Doors and both bridge types count as walkable; walls and pits do not.
     */
    fun isWalkable(): Boolean {
        return floorType == EFloorType.NormalFloor ||
                floorType == EFloorType.Door ||
                floorType == EFloorType.Bridge ||
                floorType == EFloorType.BridgeEnd
    }

    /**
     * Like isWalkable, but a door cannot hold an object.
     */
    fun isObjSettable(): Boolean {
        return floorType == EFloorType.NormalFloor ||
                floorType == EFloorType.Bridge ||
                floorType == EFloorType.BridgeEnd
    }

    fun isNormalFloor(): Boolean {
        return floorType == EFloorType.NormalFloor
    }

    /**
     * PitWall counts both as a wall here and as a pit in isPit.
     */
    fun isWall(): Boolean {
        return floorType == EFloorType.Wall || floorType == EFloorType.PitWall
    }

    fun isWallNotPit(): Boolean {
        return floorType == EFloorType.Wall
    }

    fun isDoor(): Boolean {
        return floorType == EFloorType.Door
    }

    fun isPit(): Boolean {
        return floorType == EFloorType.Pit || floorType == EFloorType.PitWall
    }

    fun isBridge(): Boolean {
        return floorType == EFloorType.Bridge || floorType == EFloorType.BridgeEnd
    }

    /**
     * True only for a door device that reports itself corrupted, and only outside the Battle meta
     * state.
     */
    fun corruptedUntilNextTurn(): Boolean {
        return (deviceOnFloor as? DoorDevice)?.isCorruptedUntilNextTurn() == true &&
                Global.mc.metaState != Environment.EMetaState.Battle
    }

    fun isReserved(): Boolean {
        return reservedType != EReservedType.ENotReserved
    }

    override fun toString(): String {
        return "${this.coord}"
    }

    /**
     * Needs no unit, no item, no device and a walkable floor type; reservations are ignored here.
     */
    fun isEmpty(): Boolean {
        return content == null && isWalkable()
                && itemModel == null && deviceOnFloor == null
    }

    fun isEmptyAndNotReserved(): Boolean {
        return content == null && isWalkable()
                && deviceOnFloor == null
                && itemModel == null
                && !isReserved()
    }

    /**
     * Judges danger at the Utilize perception level through thinkDanger.
     */
    fun isDanger(): Boolean {
        return thinkDanger(EPerception.Utilize)
    }

    /**
     * Counts only when nobody stands here. Poison clouds, fire and lava count; unlike thinkDanger,
     * lava is included and devices are ignored.
     */
    fun isTemporaryDanger(): Boolean {
        if (this.content == null && this.perks?.any {
                it is PoisonCloud || it is FireOnFloor ||
                it is Lava
            } == true)
            return true
        else
            return false
    }

    /**
     * Uses the unit's perception, and Normal when no unit is given.
     */
    fun thinkDanger(unitModel: UnitModel? = null): Boolean{
        return thinkDanger(unitModel?.perception ?: EPerception.Normal)
    }

    /**
     * Below Normal perception nothing is dangerous. At Normal, poison or fire here, an explosive
     * obstacle standing here, or a device rated Harmful or worse counts. Predict adds spreading
     * fire next door, a trap button inside a neighbouring unit's activation region, and a teleport
     * trap whose target floor is free.
     */
    fun thinkDanger(trapInt: EPerception): Boolean {
        val content = content as? UnitModel
        if (trapInt.asSmartAs(EPerception.Normal)) {
            val deviceOnFloor = deviceOnFloor
            if (perks?.any { it is PoisonCloud || it is FireOnFloor } == true) {
                return true
            }
            if (trapInt.asSmartAs(EPerception.Predict)) {
                // fire on a neighbouring floor that will spread here
                for (i in 0..3) {
                    val fireOnFloor = nearFloor(ModelDir.get(i))?.findPerk { it is FireOnFloor } as? FireOnFloor
                    // The neighbouring fire counts only when its nearFloors list already includes
                    // this floor.
                    if (fireOnFloor?.nearFloors?.contains(this) == true)
                        return true
                }
            }
            if (content?.unitType == EUnitType.OBS_EXPLOSIVE) {
                return true
            }
            if (deviceOnFloor != null) {
                if (deviceOnFloor.hazardLevel.asDangerousAs(DeviceModel.EHazardLevel.Harmful))
                    return true
                else if (trapInt.asSmartAs(EPerception.Predict)) {
                    if (deviceOnFloor is TrapButtonModel) {
                        for (i in 0..3) {
                            val nearFloor = nearFloor(ModelDir.get(i))
                            val nearMonster = nearFloor?.content as? UnitModel
                            if (nearMonster != null) {
                                // Compares coordinates, so the region entry and this floor do not
                                // have to be the same object.
                                if (nearMonster.getActivatedRegion(null, false, null)
                                        ?.any { it.model.coord == this.coord } == true)
                                    return true
                            }
                        }
                    }
                    else if (deviceOnFloor is TeleportTrapModel) {
                        // A teleport trap counts as dangerous only when its target floor has no
                        // content.
                        val targetFloor = deviceOnFloor.targetFloor
                        if (targetFloor != null && targetFloor.content == null)
                            return true
                    }

                }
            }
        }
        return false
    }


    /**
     * Absolute difference of the top heights in steps, for example tops 3 and 7 give 4; a null
     * floor gives 0.
     */
    fun hStepDiff(other: FloorModel?): Int {
        return if (other == null)
            0
        else
            Math.abs(other.topHeight.hStep - topHeight.hStep)
    }

    /**
     * Moves to an absolute step height. baseHeight is false, so baseHStep is kept; the view is
     * then refreshed in the same order as the raise and lower methods.
     */
    fun setHeightAndUpdateView(hStep: Int, room: Room?, updateWater: Boolean) {
        changeHeight(Height.stepToHeight(hStep), room, false, updateWater)
        (view as? FloorView)?.heightChanged()
        matchView()
        (view as? FloorView)?.match()
        Global.vc.checkBoundaryToDraw()
        Global.vc.currentRoomView?.setTileShadows()
    }

    /**
     * A diff of 0 goes through lowerAndUpdateView with 0 steps, which still rebuilds the tiles and
     * refreshes the view.
     */
    fun changeHeightAndUpdateView(diff: Int, room: Room?, updateWater: Boolean) {
        if (diff > 0)
            raiseAndUpdateView(diff, room, false, updateWater)
        else
            lowerAndUpdateView(-diff, room, false, updateWater)
    }

    override fun showMessage(str: String, delay: Float, color: Color) {
        (view as? FloorView)?.showMessage(str, delay, color)
    }

    /**
     * Raising refreshes the view with match, while lowering uses matchChildren.
     */
    fun raiseAndUpdateView(times: Int = 1, room: Room?, baseHeight: Boolean = false, updateWater: Boolean) {
        changeHeight(Height.stepToHeight(modelHeight.hStep + times), room, baseHeight, updateWater)
        (view as? FloorView)?.heightChanged()
        matchView()
        (view as? FloorView)?.match()
        Global.vc.checkBoundaryToDraw()
        Global.vc.currentRoomView?.setTileShadows()
    }

    fun lowerAndUpdateView(times: Int = 1, room: Room?, baseHeight: Boolean = false, updateWater: Boolean) {
        changeHeight(Height.stepToHeight(modelHeight.hStep - times), room, baseHeight, updateWater)
        (view as? FloorView)?.heightChanged()
        matchView()
        (view as? FloorView)?.matchChildren()
        Global.vc.checkBoundaryToDraw()
        Global.vc.currentRoomView?.setTileShadows()
    }

    /**
     * Changes one step without any view update.
     */
    fun raiseHeight(room: Room,
                    baseHeight: Boolean = false, updateWater: Boolean = false): FloorModel {
        return changeHeight(Height.stepToHeight(modelHeight.hStep + 1), room, baseHeight, updateWater)
    }

    /**
     * Moves one step at a time, so tiles, and water when asked, are rebuilt after every step; n of
     * 0 returns the floor unchanged.
     */
    fun changeHeightBy(room: Room, n: Int,
                       baseHeight: Boolean = false, updateWater: Boolean = false): FloorModel {
        if (n > 0) {
            for (i in 0 until n)
                raiseHeight(room, baseHeight, updateWater)
        }
        else if (n < 0) {
            for (i in 0 until -n) {
                lowerHeight(room, baseHeight, updateWater)
            }
        }
        return this
    }

    fun lowerHeight(room: Room,
                    baseHeight: Boolean = false, updateWater: Boolean = false): FloorModel {
        return changeHeight(Height.stepToHeight(modelHeight.hStep - 1), room, baseHeight, updateWater)
    }

    /**
     * Pits are never changed. Any other floor always updates its water when asked, repositions
     * what it holds and refreshes its units' views. Only a positive step count changes modelHeight
     * and the tiles. With baseHeight, baseHStep is recorded and tileNames is cleared so
     * setTileNames builds a fresh stack; without it, the existing stack is trimmed or grown.
     */
    fun changeHeight(height: Height, room: Room? = null, baseHeight: Boolean = false, updateWater: Boolean = false): FloorModel {

        if (!isPit()) {
            if (height.hStep > 0) {
                modelHeight = height
                if (baseHeight)
                    baseHStep = modelHeight.hStep
            }
            // Water is only updated for non-base height changes that ask for it.
            if (!baseHeight && updateWater) {
                updateWater(room)
            }
            if (height.hStep > 0){
                if (baseHeight)
                    tileNames.clear()
                setTileNames()
            }
            updateContentPosition()
            (view as? FloorView)?.updateViewUnits()
        }
        return this
    }

    fun changeHeight(hStep: Int, room: Room? = null, baseHeight: Boolean = false, updateWater: Boolean = false): FloorModel {
        return this.changeHeight(Height(hStep), room, baseHeight, updateWater)
    }

    /**
     * Water belongs on a floor in a room with a well when the floor is at or below
     * bottomHeightStep.
     */
    fun toSetWater(room: Room?): Boolean {
        return room?.hasWell == true && modelHeight.hStep <= RoomGenerator.bottomHeightStep
    }

    fun updateWater(room: Room?) {
        // Acts only when the room's updateWaterFall does not return true, which includes a null
        // room.
        if (room?.updateWaterFall() != true) {
            if (toSetWater(room)) {
                // Water is added unless water or ice is already there; only plain water is removed
                // when the floor no longer qualifies, so ice and puddles stay.
                if (waterTerrain !is WaterTerrain && waterTerrain !is IceTerrain) {
                    waterTerrain = WaterTerrain()
                    waterTerrain?.matchView()
                }
            } else if (waterTerrain is WaterTerrain) {
                waterTerrain = null
                matchView()
            }
        }
    }

    /**
     * After the base class moves the content, the device, both terrains and the item follow the
     * floor's new position.
     */
    override fun updateContentPosition() {
        super.updateContentPosition()
        deviceOnFloor?.updatePositionFromContainer(this)
        waterTerrain?.updatePositionFromContainer(this)
        terrain?.updatePositionFromContainer(this)
        itemSlot.updateItemPosition()
    }

    /**
     * Decorates only normal walls with a wall tile set. After nearHStep pads come pillar parts 0
     * and 1, then part 2 repeated, then part 3. For example nearHStep 2 and hStep 7 give pads at 0
     * and 1, parts 0 and 1 at 2 and 3, part 2 at 4 and 5, and part 3 at 6. A missing part becomes
     * an empty string.
     */
    fun setPillar(room: Room, nearFloor: FloorModel?) {
        if (nearFloor != null)
            nearFloorHeight = Height(nearFloor.modelHeight)
        val tileSet = tileSet
        if (tileSet != null && tileSet.hasWall && wallType == EWallType.NormalWall) {
            ornamentsNames.clear()
            val nearHStep = nearFloor?.modelHeight?.hStep ?: 0
            for (i in 0 until nearHStep)
                ornamentsNames.add("")
            ornamentsNames.add(tileSet.pillar?.getOrNull(0) ?: "")
            ornamentsNames.add(tileSet.pillar?.getOrNull(1) ?: "")
            for (i in nearHStep + 1 until modelHeight.hStep - 2)
                ornamentsNames.add(tileSet.pillar?.getOrNull(2) ?: "")
            ornamentsNames.add(tileSet.pillar?.getOrNull(3) ?: "")
        }
    }

    /**
     * wallType is set even without a tile set. Step 0 gets corner part 0 and every higher step
     * part 1; tileNames must already hold hStep entries for these set calls.
     */
    fun setCorner(room: Room, nearFloor: FloorModel?) {
        wallType = EWallType.Corner
        val tileSet = tileSet
        if (tileSet != null && tileSet.hasWall) {
            tileNames.set(0, tileSet.corner?.getOrNull(0) ?: "")
            for (i in 1 until modelHeight.hStep)
                tileNames.set(i, tileSet.corner?.getOrNull(1) ?: "")
        }
    }

    /**
     * A missing neighbour counts as height 1. The step just under the neighbour's height gets a
     * top tile, the step at that height gets column part 0, and higher steps get part 1. Indexes
     * outside tileNames are skipped in the later set calls, and ornaments are cleared.
     */
    fun setColumn(room: Room, nearFloor: FloorModel?) {
        wallType = EWallType.Column
        val nearHStep = nearFloor?.modelHeight?.hStep ?: 1
        val tileSet = tileSet
        if (tileSet != null && tileSet.hasWall) {
            if (nearHStep >= 1)
                tileNames.set(nearHStep - 1, tileSet.topTileNames?.getRandom())
            if (nearHStep >= 0 && nearHStep < tileNames.size)
                tileNames.set(nearHStep, tileSet.column?.getOrNull(0) ?: "")
            for (i in nearHStep + 1 until modelHeight.hStep) {
                if (i >= 0 && i < tileNames.size)
                    tileNames.set(i, tileSet.column?.getOrNull(1) ?: "")
            }
            ornamentsNames.clear()
        }
    }

    /**
     * Takes the neighbour's own stored nearFloorHeight when it has one, otherwise its model
     * height.
     */
    fun setWallTiles(room: Room, nearFloor: FloorModel?, outDoor: Boolean = false) {
        if (nearFloor != null) {
            this.nearFloorHeight = Height(nearFloor.nearFloorHeight ?: nearFloor.modelHeight)
        }
        // Outdoor walls become an obstacle unit picked from the theme. When the theme has none and
        // the floor is no higher than tileSetMinHeight, the wall becomes grass with a tree_wall
        // unit. Outdoor walls then allow terrain changes and splashes, while indoor walls block
        // both.
        if (outDoor) {
            val wallObstacleNames = room.theme?.wallObstacleNames
            if (wallObstacleNames != null && wallObstacleNames.isNotEmpty()) {
                val obstacle = UnitGenerator.createUnit(wallObstacleNames.getRandom())?.apply {
                    haveBlobShadow = false
                }
                if (obstacle != null)
                    room.setUnit(obstacle, this)
            } else if (topHeight.hStep <= tileSetMinHeight) {
                terrain = GrassTerrain("grass_terrain")
                val tree = UnitGenerator.createUnit("tree_wall")?.apply {
                    haveBlobShadow = false
                }
                room.setUnit(tree, this)
            }
            noTerrainChange = false
            noWaterSplash = false
        } else {
            noTerrainChange = true
            noWaterSplash = true
            // Indoor corners hand over to setCorner. Otherwise the step under the neighbour's
            // height becomes a top, the step at that height a wall bottom, and higher steps wall
            // tiles, defaulting to "wall_bottom" and "wall0".
            if (wallType == EWallType.Corner) {
                setCorner(room, nearFloor)
            } else if (tileSet != null) {
                val nearHStep = nearFloor?.modelHeight?.hStep ?: 1
                if (nearHStep >= 1) {
                    tileNames.set(nearHStep - 1, tileSet?.topTileNames?.getRandom())
                    // Only a wall without ornaments gets one, with a 35% chance; after nearHStep
                    // pads it lands at index nearHStep.
                    if (ornamentsNames.isEmpty()) {
                        val wallOrnamentNames = tileSet?.wallOrnamentNames
                        if (wallOrnamentNames != null && wallOrnamentNames.isNotEmpty() &&
                            Randomizer.static.isInRatio(0.35f)) {
                            ornamentsNames.clear()
                            for (i in 0 until nearHStep)
                                ornamentsNames.add("")
                            ornamentsNames.add(tileSet?.wallOrnamentNames?.getRandom() ?: "")
                        }
                    }
                }
                if (nearHStep >= 0 && nearHStep < tileNames.size)
                    tileNames.set(nearHStep, tileSet?.wallBottomTileNames?.getRandom() ?: "wall_bottom")
                for (i in nearHStep + 1 until modelHeight.hStep) {
                    if (i >= 0 && i < tileNames.size)
                        tileNames.set(i, tileSet?.wallTileNames?.getRandom() ?: "wall0")
                }
            }
        }
    }

    /**
     * Turns the floor into a door at the neighbour's top height. floorType is set to Door first,
     * so the isPit check in changeHeight no longer skips the move even on a former pit.
     * changeHeight with baseHeight true rebuilds the tiles from scratch. Content, both terrains
     * and the terrain flags are cleared.
     */
    fun setDoorDevice(room: Room, nearFloor: FloorModel, destCoord: Coord?, doorType: DoorDevice.EDoorType) {
        tileNames.clear()
        floorType = EFloorType.Door
        val theme = room.theme
        this.nearFloorHeight = Height(nearFloor.topHeight)
        content = null
        waterTerrain = null
        terrain = null
        noTerrainChange = false
        noWaterSplash = false
        val nearFloorHeight = nearFloorHeight
        if (nearFloorHeight != null)
            changeHeight(nearFloorHeight, room, true, false)
        if (theme.hasWall && tileSet != null) {
            val tileSet = tileSet
            if (tileSet != null && tileSet.hasWall && !theme.outDoor) {
                // wall part above the door opening
                val upperHeight = RoomGenerator.bottomHeightStep * 0.5f + RoomGenerator.wallHeight -
                        topHeight.h - 2f
                // The wall above spans from 2 units over the door's top up to bottomHeightStep*0.5
                // + wallHeight. It is built only when that span is positive, with min height 5.
                // Its first step uses doorBottomTileName when set and the rest use doorTileNames.
                if (upperHeight > 0f) {
                    val upper = FloorModel(xx, yy, topHeight.h + 2f, upperHeight, EFloorType.Wall, tileSetName, 5)
                    upperFloor = upper
                    for (i in 0 until upper.modelHeight.hStep) {
                        if (i == 0 && tileSet.doorBottomTileName != null) {
                            upper.tileNames.set(i, tileSet.doorBottomTileName)
                            continue
                        }
                        upper.tileNames.set(i, tileSet.doorTileNames?.getRandom() ?: "")
                    }
                    upper.isUpperFloor = true
                    upper.modelDir = modelDir
                }
            }
        }
        terrain = null
        // Hidden and Reinforce doors use the plain DoorDevice class.
        val device: DoorDevice = when (doorType) {
            DoorDevice.EDoorType.NextRoom -> DoorDevice()
            DoorDevice.EDoorType.WayPoint -> DoorToWayPointDevice()
            DoorDevice.EDoorType.NextDungeon -> NextDungeonDoor()
            DoorDevice.EDoorType.Hidden -> DoorDevice()
            DoorDevice.EDoorType.Reinforce -> DoorDevice()
        }
        device.doorType = doorType
        // Only NextRoom and Hidden doors carry a destination coordinate; the device faces opposite
        // to the floor, and assigning it through the setter logs it and attaches it here.
        device.toMove = if (doorType.equalsAmong(DoorDevice.EDoorType.NextRoom, DoorDevice.EDoorType.Hidden))
            destCoord else null
        device.modelDir = modelDir.opposite()
        device.onRoom = true
        device.doorToHiddenRoom = doorType == DoorDevice.EDoorType.Hidden
        deviceOnFloor = device
    }

    /**
     * Same as the coordinate overload, using the destination room's coordinate.
     */
    fun setDoorDevice(room: Room, nearFloor: FloorModel, destRoom: Room, doorType: DoorDevice.EDoorType) {
        setDoorDevice(room, nearFloor, destRoom.coord, doorType)
    }

    /**
     * Defaults to the current room; a null room places nothing.
     */
    fun setModel(model: Model, room: Room? = Global.mc.currentRoom) {
        room?.setUnit(model, this)
    }

    fun setModelNoActivate(model: Model, room: Room? = Global.mc.currentRoom) {
        room?.setUnitNoActivate(model, this)
    }

    /**
     * The base class runs first, then terrain, water terrain, device and perks in that order. The
     * perk loop is wrapped in begin() and end(), which must stay paired.
     */
    override fun onUnitArrived(
        unit: Model,
        floor: FloorModel,
        floorFrom: FloorModel?,
        undo: Boolean,
    ) {

        super.onUnitArrived(unit, floor, floorFrom, undo)
        terrain?.onUnitArrived(unit, floor, floorFrom, undo)
        waterTerrain?.onUnitArrived(unit, floor, floorFrom, undo)
        deviceOnFloor?.onUnitArrived(unit, floor, floorFrom, undo)
        val perks = perks
        if (perks != null) {
            for (perk in perks.begin()) {
                perk?.onUnitArrived(unit, floor, floorFrom, undo)
            }
            perks.end()
        }
    }

    /**
     * Same order as onUnitArrived. The floor argument is cast to FloorModel for the perks.
     */
    override fun onUnitLeave(unit: Model, floor: Model, undo: Boolean) {
        super.onUnitLeave(unit, floor, undo)
        terrain?.onUnitLeave(unit, floor, undo)
        waterTerrain?.onUnitLeave(unit, floor, undo)
        deviceOnFloor?.onUnitLeave(unit, floor, undo)
        val perks = perks
        if (perks != null) {
            for (perk in perks.begin()) {
                perk?.onUnitLeave(unit, floor as FloorModel, undo)
            }
            perks.end()
        }
    }

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)

        // For a preview pass only: non-derived fire aimed at a target is shown halved, rounded up,
        // under rain or on water or a puddle, so 7 becomes 4. The real halving happens in
        // beforeContentHit.
        if (forInform) {
            if ((Global.mc.currentRoom?.climate == Room.EClimate.Rain || waterTerrain is WaterTerrain ||
                        waterTerrain is WaterPuddleTerrain) && ( !info.derived && info.dmgType == EDmgType.Fire)) {
                if (target != null) {
                    info.amount = ceil(info.amount * 0.5f).toInt()
                    info.amountMax = ceil(info.amountMax * 0.5f).toInt()
                }
            }
        }

        content?.onHit(caster, target, floor, info, forInform, targetData)
    }

    /**
     * A preview pass only lets the content adjust the info. A real pass runs the device, then the
     * content, then the terrain, and the water layer takes the terrain's place whenever it is set.
     */
    override fun beforeContentHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        super.beforeContentHit(caster, info, forInform)
        val content = content
        if (!forInform) {
            deviceOnFloor?.beforeHit(caster, content, this, info, forInform)
        }
        this.content?.let { it.beforeHit(caster, it, this, info, forInform) }
        if (!forInform) {
            if (waterTerrain == null)
                terrain?.beforeHit(caster, content, this, info, forInform)
            else
                waterTerrain?.beforeHit(caster, content, this, info, forInform)
        }
        if (!forInform) {
            val rainning = (Global.mc.currentRoom?.climate == Room.EClimate.Rain)
            // Non-derived ice damage freezes the floor through setTerrain: water becomes ice, a
            // puddle becomes a frozen puddle, and fire on the floor goes out.
            if (!(info.derived) && info.dmgType == EDmgType.Ice) {
                setTerrain(CSetTerrain.ETerrain.Freeze, true, true)
            }
            // On a dry floor, fire destroys a device flagged removeOnFire.
            if (!rainning && !(waterTerrain is WaterTerrain) && !(waterTerrain is WaterPuddleTerrain)) {
                if (info.dmgType == EDmgType.Fire && deviceOnFloor?.removeOnFire == true) {
                    val device = deviceOnFloor
                    device?.removeFromRoom()
                    device?.matchView()
                }
            } else {
                // Fire on open water shows a splash effect as a derived command.
                if (info.dmgType == EDmgType.Fire && waterTerrain is WaterTerrain) {
                    Global.cm.addDerivedCommand(
                        CShowEffect(
                            "water_splash", this, null,
                            Vector3(0f, 0f, 0f)
                        ).apply{
                        setLight(75f, "B")
                        effectColor = Color(1f,1f,1f,0.5f)
                        durationRatio = 0f
                        soundName = "splash.wav"
                    })
                }

                if (!(info.derived)) {
                    // Non-derived fire on a wet floor with content is halved, rounded up, so 9
                    // becomes 5.
                    if (info.dmgType == EDmgType.Fire) {
                        if (content != null) {
                            (content.view as? UnitView)?.showMessage("Reduced")
                            info.amount = ceil(info.amount * 0.5f).toInt()
                            info.amountMax = ceil(info.amountMax * 0.5f).toInt()
                        }
                    } else if (info.dmgType == EDmgType.Lightning) {
                        // Lightning on a wet floor chains through the connected water found by the
                        // search, which also returns this floor. All effects run in parallel
                        // first, then each unit on those floors takes derived lightning damage of
                        // half the amount with integer division, so 7 gives 3. The derived flag
                        // keeps these hits from chaining again.
                        val listNode = findNearWaterTerrainToZap(caster)
                        val commandList = mutableListOf<CShowEffect>()
                        listNode.forEach {
                            commandList.add(CShowEffect("lightning_hit_large",
                                it.model, null,
                                Vector3(0f,0f,0f)).apply {
                                    setLight(75f, "B")
                                    soundName = "zap_sound.wav"
                                    durationRatio = 0.2f
                                })
                        }
                        Global.cm.commandQueue.add(CParallel(ArrayList(commandList)))

                        listNode.forEach {
                            val subTarget = it.model.unit()
                            var cstatChange = if (subTarget != null){
                                    val thunderInfo = StatChangeInfo()
                                    thunderInfo.statChangeType = EStatChangeType.Damaging
                                    thunderInfo.dmgType = EDmgType.Lightning
                                    thunderInfo.accuracy = 100
                                    thunderInfo.amount = info.amount / 2
                                    thunderInfo.derived = true
                                CStatChange(subTarget, caster,
                                        thunderInfo)
                            }
                            else
                                null
                            if (cstatChange != null)
                                Global.cm.commandQueue.add(cstatChange)
                        }
                    }
                }
            }

            if (info.dmgType == EDmgType.Fire) {
                (content as? UnitModel)?.let {  unitModel ->
                    unitModel.snowed = false
                }
            }
            (content as? UnitModel)?.let {  unitModel ->
                unitModel.snowed = false
            }

            // Fire without rain dries a puddle, or, when the water layer is anything but open
            // water, burns a corpse here through a queued CItem REMOVE.
            if (info.dmgType == EDmgType.Fire && Global.mc.currentRoom?.climate != Room.EClimate.Rain) {
                if (waterTerrain is WaterPuddleTerrain) {
                    waterTerrain = null
                    waterTerrain?.onRoom = false
                    waterTerrain?.matchView()
                } else if (waterTerrain !is WaterTerrain) {
                    when (val item = itemModel) {
                        is CorpseModel -> {
                            // A corpse survives only with RedemptionDenialSubPerk, or when it
                            // belongs to a player party member and the difficulty lacks
                            // AllyCorpseVanish; summoned units count as outside the party.
                            val isPlayerParty = item.unit.isOrWasPlayerPartyMember() && item.unit.summonedType != ESummonType.Summon
                            val iSlot = itemSlot
                            if (!item.unit.hasPerk("RedemptionDenialSubPerk") &&
                                (Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) || !isPlayerParty)) {
                                LogManager.addLog(LogManager.ELogType.LOG_CorpseRemoved, item.unit, info.dmgType)
                                Global.cm.commandQueue.add(
                                    CItem(
                                        CItem.EItemCommand.REMOVE, null, iSlot
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Healing or holy effects remove a corpse that is not scrap, under the same survival
            // rules as fire.
            if (info.statChangeType == EStatChangeType.Healing ||
                info.dmgType == EDmgType.Holy) {
                when (val item = itemModel) {
                    is CorpseModel -> {
                        if (!item.isScrap) {
                            val isPlayerParty = item.unit.isOrWasPlayerPartyMember() && item.unit.summonedType != ESummonType.Summon
                            val iSlot = itemSlot
                            if (!item.unit.hasPerk("RedemptionDenialSubPerk") &&
                                (Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) || !isPlayerParty)) {
                                LogManager.addLog(LogManager.ELogType.LOG_CorpseRemoved, item.unit, info.dmgType)
                                Global.cm.commandQueue.add(
                                    CItem(
                                        CItem.EItemCommand.REMOVE, null, iSlot
                                    )
                                )
                            }
                        }
                    }
                }
            }

            //dark damage
            val item = itemModel
            // Dark damage on a non-scrap corpse spreads along connected corpses. Each found floor
            // gets an effect, and the unit there takes derived dark damage of two thirds of the
            // amount with integer division, so 10 gives 6. Everything runs as one parallel command
            // with a 0.03 motion delay.
            if (info.dmgType == EDmgType.Dark && item is CorpseModel &&
                !item.isScrap && info.statChangeType != EStatChangeType.Healing) {
                val listNode = findNearCorpse(this)
                val commandList = ArrayList<Command>()
                listNode.forEach {
                    commandList.add(CShowEffect("dark_hit",
                        it.model, null,
                        Vector3(0f,0f,0f)).apply {
                        setLight(40f, "P")
                        soundName = "dark_magic.wav"
                    })

                    val subTarget = it.model.unit()
                    val cstatChange = if (subTarget != null){
                        val darkInfo = StatChangeInfo()
                        darkInfo.statChangeType = EStatChangeType.Damaging
                        darkInfo.dmgType = EDmgType.Dark
                        darkInfo.accuracy = 100
                        darkInfo.amount = info.amount * 2/3
                        darkInfo.derived = true
                        CStatChange(subTarget, caster,
                            darkInfo)
                    }
                    else
                        null
                    if (cstatChange != null)
                        commandList.add(cstatChange)
                }
                Global.cm.commandQueue.add(CParallel(commandList).apply {
                    motionDelay = 0.03f
                })
            }
        }
    }


    /**
     * The built-in device gets the collision only when the unit lies in its facing direction and
     * their height ranges overlap.
     */
    override fun onUnitCollied(other: Model) {
        super.onUnitCollied(other)
        val deviceModel = deviceInFloor
        if (deviceModel != null) {
            if (this.pos.directionTo(other.pos) == deviceModel.modelDir &&
                deviceModel.topHeight > other.bottomHeight &&
                deviceModel.bottomHeight < other.topHeight
            ) {
                deviceModel.onUnitCollied(other)
            }
        }
    }

    /**
     * Breadth-first search from this floor, up to 2 steps when the caster has IntenseLightning and
     * 1 otherwise. It crosses only to neighbours of equal top height that hold water or a puddle,
     * or to any such neighbour while it rains. A visited floor that is not yet in the shared
     * Global.cm.runningTerrains set is added to it and returned; floors already in the set are
     * walked but not returned.
     */
    fun findNearWaterTerrainToZap(caster: Model?, raining: Boolean = false): List<ModelNode> {
        val queue = LinkedList<ModelNode>()
        val toBeRemoved = LinkedList<ModelNode>()
        val checkedFloors = TreeSet<Int>()

        val maxDist = if (caster?.findPerk { it.name == "IntenseLightning" } != null) 2 else 1
        val firstNode = ModelNode(this)
        firstNode.distance = 0
        queue.add(firstNode)
        val rainning = Global.mc.currentRoom?.climate == Room.EClimate.Rain
        while (!queue.isEmpty()) {
            val frt = queue.pollFirst()!!
            val frtFloor = frt.model as? FloorModel
            if (frtFloor != null && !Global.cm.runningTerrains.contains(frtFloor)) {
                Global.cm.runningTerrains.add(frtFloor)
                toBeRemoved.add(frt)
            }
            // Floors are keyed as xx*1000+yy, for example (3,7) gives 3007; keys stay unique while
            // yy is below 1000.
            checkedFloors.add(frt.model.xx * 1000 + frt.model.yy)
            val curFloor = frt.model
            if (frt.distance < maxDist) {
                for (i in 0..3) {
                    val newFloor = Global.mc.currentRoom?.get(curFloor.pos.plus(ModelDir.get(i)))
                    if (newFloor != null && !checkedFloors.contains(newFloor.xx * 1000 + newFloor.yy)) {
                        checkedFloors.add(newFloor.xx * 1000 + newFloor.yy)
                        if (newFloor.topHeight == curFloor.topHeight) {
                            if (rainning ||
                                newFloor.waterTerrain is WaterTerrain || newFloor.waterTerrain is WaterPuddleTerrain) {
                                val newNode =
                                    ModelNode(newFloor, frt, frt.distance + 1)
                                queue.add(newNode)
                            }
                        }
                    }
                }
            }
        }
        return toBeRemoved
    }

    fun findNearGrassTerrainToLitFire(caster: Model?): List<ModelNode> {
        val queue = LinkedList<ModelNode>()
        val toBeRemoved = LinkedList<ModelNode>()
        val checkedFloors = TreeSet<Int>()

        // Same search as the lightning one, reaching 3 steps with IntenseFire. It spreads only to
        // equal-height grass with no water layer and no FireOnFloor perk.
        val maxDist = if (caster?.findPerk { it.name == "IntenseFire" } != null) 3 else 1
        val firstNode = ModelNode(this)
        firstNode.distance = 0
        queue.add(firstNode)
        val rainning = Global.mc.currentRoom?.climate == Room.EClimate.Rain
        while (!queue.isEmpty()) {
            val frt = queue.pollFirst()!!
            val frtFloor = frt.model as? FloorModel
            if (frtFloor != null && !Global.cm.runningTerrains.contains(frtFloor)) {
                Global.cm.runningTerrains.add(frtFloor)
                toBeRemoved.add(frt)
            }
            checkedFloors.add(frt.model.xx * 1000 + frt.model.yy)
            val curFloor = frt.model
            if (frt.distance < maxDist) {
                for (i in 0..3) {
                    val newFloor = Global.mc.currentRoom?.get(curFloor.pos.plus(ModelDir.get(i)))
                    if (newFloor != null && !checkedFloors.contains(newFloor.xx * 1000 + newFloor.yy)) {
                        checkedFloors.add(newFloor.xx * 1000 + newFloor.yy)
                        if (newFloor.topHeight == curFloor.topHeight) {
                            if (newFloor.terrain is GrassTerrain &&
                                newFloor.waterTerrain == null &&
                                newFloor.perks?.find{ it.name == "FireOnFloor"} == null) {
                                val newNode =
                                    ModelNode(newFloor, frt, frt.distance + 1)
                                queue.add(newNode)
                            }
                        }
                    }
                }
            }
        }
        return toBeRemoved
    }

    /**
     * No distance limit: the search expands only from the origin and from floors holding a
     * non-scrap corpse, to neighbours at most one step higher or lower. Neighbours without a
     * corpse are still returned but not expanded, so a corpse two floors away behind an empty
     * floor is never reached.
     */
    fun findNearCorpse(origin: FloorModel): List<ModelNode> {
        val queue = LinkedList<ModelNode>()
        val toBeRemoved = LinkedList<ModelNode>()
        val checkedFloors = TreeSet<Int>()
        val firstNode = ModelNode(origin)
        firstNode.distance = 0
        firstNode.isTarget = true
        queue.add(firstNode)
        val rainning = Global.mc.currentRoom?.climate == Room.EClimate.Rain
        while (!queue.isEmpty()) {
            val frt = queue.pollFirst()!!
            val frtFloor = frt.model as? FloorModel
            if (frtFloor != null && !Global.cm.runningTerrains.contains(frtFloor)) {
                Global.cm.runningTerrains.add(frtFloor)
                toBeRemoved.add(frt)
            }
            checkedFloors.add(frt.model.xx * 1000 + frt.model.yy)
            val curFloor = frt.model
            if (frt.isTarget) {
                for (i in 0..3) {
                    val newFloor = Global.mc.currentRoom?.get(curFloor.pos.plus(ModelDir.get(i)))
                    if (newFloor != null && !checkedFloors.contains(newFloor.xx * 1000 + newFloor.yy)) {
                        checkedFloors.add(newFloor.xx * 1000 + newFloor.yy)
                        if (Math.abs(newFloor.topHeight.hStep - curFloor.topHeight.hStep) <= 1) {
                                val newNode =
                                    ModelNode(newFloor, frt, frt.distance + 1)
                                queue.add(newNode)
                                if ((newFloor.itemModel as? CorpseModel)?.let {!it.isScrap} == true)
                                    newNode.isTarget = true
                        }
                    }
                }
            }
        }
        return toBeRemoved
    }

    /**
     * Returns the floor offset by the sum of the UL and UR direction vectors; a null room gives
     * null.
     */
    fun getFloorNearUp(room: Room?): FloorModel? {
        return if (room == null)
            null
        else {
            val modelDirUL = Dir.UL.toModelDir().toCoord()
            val modelDirUR = Dir.UR.toModelDir().toCoord()
            return room.get(xx + modelDirUL.xx + modelDirUR.xx,
                yy + modelDirUL.yy + modelDirUR.yy)
        }
    }

    /**
     * Only floor-targeted perks are accepted; any other perk returns false without reaching the
     * base class. Adding and removing both refresh the ZoC flags.
     */
    override fun addPerk(perk: Perk?, log: Boolean): Boolean {
        if (perk?.targetType == Perk.ETargetType.EFloorTarget) {
            val added = super.addPerk(perk, log)
            updateZoCPerkView()
            return added
        }else
            return false
    }

    override fun removePerk(perk: Perk?, log: Boolean) {
        super.removePerk(perk, log)
        updateZoCPerkView()
    }

    /**
     * Clears the four view flags, then sets them again from every ZoC perk. An owner on team index
     * 0 marks an ally. A ranged basic-attack condition with BasicSkill type marks the ranged
     * variant. Flags are only ever set to true inside the loop, so the perk order does not matter.
     */
    fun updateZoCPerkView() {
        val perks = perks
        (view as? FloorView)?.hasAllyZOC = false
        (view as? FloorView)?.hasAllyRangedZOC = false
        (view as? FloorView)?.hasEnemyZOC = false
        (view as? FloorView)?.hasEnemyRangedZOC = false
        if (perks != null && perks.size > 0) {
            for (i in perks.size-1 downTo 0) {
                val perk = perks[i]
                val zocCondition =(perk.ownerPerk as? CustomPerk)?.zocCondition
                val zocType = (perk.ownerPerk as? CustomPerk)?.zocType
                if (perk.perkType == Perk.EPerkType.ZoC) {
                    if ((perk.ownerPerk?.modelAttached as? UnitModel)?.party?.teamIndex == 0) {
                        if (zocCondition == CustomPerk.EZocCondition.RangedBasicAttack &&
                            zocType == CustomPerk.PerkInfo.ZoCType.BasicSkill)
                            (view as? FloorView)?.hasAllyRangedZOC = true
                        else
                            (view as? FloorView)?.hasAllyZOC = true
                    }
                    else if (zocCondition == CustomPerk.EZocCondition.RangedBasicAttack &&
                        zocType == CustomPerk.PerkInfo.ZoCType.BasicSkill)
                        (view as? FloorView)?.hasEnemyRangedZOC = true
                    else
                        (view as? FloorView)?.hasEnemyZOC = true
                }

            }
        }
    }

    /**
     * Returns whether the floor's terrain changed. Freeze and Melt act even when noTerrainChange
     * is set; every other type needs the flag clear.
     */
    fun setTerrain(terrainType: CSetTerrain.ETerrain, instantly: Boolean = true,
                   matchView: Boolean = false): Boolean {
        var changed = true
        val terrain: TerrainModel?
        if (terrainType == CSetTerrain.ETerrain.Freeze) {
            val waterTerrain = waterTerrain
            // Open water freezes to ice and freezes the feet of the unit standing here for 2
            // turns, unless it is a player party unit during Inspection. The device view on this
            // floor is switched to its in-ice state.
            if (waterTerrain is WaterTerrain) {
                terrain = IceTerrain()
                this.waterTerrain = terrain
                if (content != null) {
                    val unitModel = content as? UnitModel
                    // a player unit under inspection does not get its feet frozen
                    if (Global.mc.metaState != Environment.EMetaState.Inspection ||
                        Global.mc.playerParty == null ||
                        Global.mc.playerParty != unitModel?.party) {
                        content?.addPerk(FrozenFoot().apply { duration = 2 })
                    }
                }
                (deviceOnFloor?.view as? UnitView)?.floorState = UnitView.FloorState.inIce
            } else {
                // A puddle becomes a frozen puddle but still reports no change; fire on the floor
                // goes out in every Freeze case.
                if (waterTerrain is WaterPuddleTerrain) {
                    terrain = FrozenPuddleTerrain()
                    this.waterTerrain = terrain
                } else
                    terrain = null
                changed = false
            }
            perks?.find { it is FireOnFloor }?.let {
                removePerk(it)
            }
        } else if (terrainType == CSetTerrain.ETerrain.Melt) {
            (content as? UnitModel)?.let {
                it.snowed = false
            }
            waterTerrain?.melt(this, matchView)
            content?.let{
                it.removePerks("Frozen")
                it.removePerks("FrostBite")
                it.removePerks("FrozenFoot")
            }
            terrain = null
            changed = false
        } else if (!noTerrainChange) {
            terrain = when (terrainType) {
                CSetTerrain.ETerrain.Water -> {
                    // Water is added unless open water is already there.
                    if (waterTerrain !is WaterTerrain) {
                        val terrain = WaterTerrain()
                        this.waterTerrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                }
                CSetTerrain.ETerrain.Grass -> {
                    // Grass goes to the land terrain, not the water layer.
                    if (this.terrain !is GrassTerrain) {
                        val terrain = GrassTerrain()
                        this.terrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                }
                CSetTerrain.ETerrain.WaterPuddle -> {
                    // A puddle is placed unless the layer holds open water, snow or a layer named
                    // "ice". Even then, the puddle still puts out fire and poison clouds.
                    val newTerrain = if (waterTerrain !is WaterTerrain && waterTerrain !is SnowTerrain
                        && waterTerrain?.name != "ice") {
                        val terrain = WaterPuddleTerrain()
                        this.waterTerrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                    perks?.find{ it is FireOnFloor }?.let{
                        removePerk(it)
                    }
                    perks?.find{ it is PoisonCloud }?.let{
                        removePerk(it)
                    }
                    newTerrain
                }
                CSetTerrain.ETerrain.Ice -> {
                    // Ice replaces any water layer except one already named "ice".
                    if (waterTerrain?.name != "ice") {
                        val terrain = IceTerrain()
                        this.waterTerrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                }
                CSetTerrain.ETerrain.FrozenPuddle -> {
                    // A frozen puddle forms only on an empty water layer or over a puddle.
                    if (waterTerrain == null || waterTerrain is WaterPuddleTerrain) {
                        val terrain = FrozenPuddleTerrain()
                        this.waterTerrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                }
                // The unit here is marked snowed even when no snow layer is placed.
                CSetTerrain.ETerrain.Snow -> {
                    (content as? UnitModel)?.let {
                        it.snowed = true
                    }
                    if (instantly)
                        (view as? UnitView)?.drawSnow = true
                    if (waterTerrain !is WaterTerrain && waterTerrain !is SnowTerrain
                        && waterTerrain?.name != "ice") {
                        val terrain = SnowTerrain()
                        this.waterTerrain = terrain
                        terrain
                    } else {
                        changed = false
                        null
                    }
                }
                // Warmth melts snow and ice, dries puddles, leaves open water alone and thaws the
                // unit. It returns null, so no new view is made, and reports a change only when
                // something melted or dried.
                CSetTerrain.ETerrain.Warmth -> {
                    (content as? UnitModel)?.let {
                        it.snowed = false
                    }

                    val waterTerrain = waterTerrain
                    if (waterTerrain is SnowTerrain) {
                        waterTerrain.melt(this, false)
                    }
                    else if (waterTerrain is WaterPuddleTerrain) {
                        this.waterTerrain = null
                    }
                    else if (waterTerrain is IceTerrain) {
                        waterTerrain.melt(this, false)
                    }
                    else {
                        changed = false
                    }
                    content?.let{
                        it.removePerks("Frozen")
                        it.removePerks("FrostBite")
                        it.removePerks("FrozenFoot")
                    }
                    null
                }
                else -> {
                    changed = false
                    null
                }
            }
        } else {
            terrain = null
            changed = false
        }
        // With matchView, a new terrain is matched, and it plays its start animation only when it
        // is not instant and something changed. Without matchView, a new terrain gets a fresh
        // view.
        if (matchView) {
            terrain?.matchView()
            if (!instantly && changed)
                (terrain?.view as? TerrainView)?.let {
                    it.playStartAnim()
                }
        } else if (terrain != null){
            Global.vc.createView(terrain)
        }
        return changed
    }

    /**
     * Read by the is... helpers above: PitWall counts as both wall and pit, and the two bridge
     * types are walkable.
     */
    enum class EFloorType{
        NormalFloor, Bridge, BridgeEnd, Door, Wall, Pit, PitWall
    }
    enum class EFloorTerrainType{
        Rock, Soil
    }
    enum class ETileSetType{
        Hill, Ground, Alt
    }
    enum class EPitType {
        NoPit, BottomLessPit, SpikePit, WaterPit
    }

    enum class EWallType {
        NormalWall, Column, Corner
    }

    /**
     * ENotReserved is the only value that leaves a floor free for isEmptyAndNotReserved.
     */
    enum class EReservedType {
        ERoute, EStartPosition, ELandmark, ENotReserved
    }
}
