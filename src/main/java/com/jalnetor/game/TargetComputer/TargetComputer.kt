/*
 * Builds the set of tiles an ability can reach or hit from an origin tile, as a list of ModelNode
 * entries, each flagged by whether it is a target. Each instance overload turns a TargetingInfo,
 * plus some fixed overrides, into one call to the abstract computeRange that concrete computers
 * implement. Concrete computers can call isPassable, isTarget and isContainType to decide which
 * tiles a search may cross and which it keeps. The companion object picks a computer object by
 * TargetingType, passes stat-adjusted range values, and then clears the target flag on units that
 * cannot be pushed. The projectile helpers rely on PathComputer's shared path: createPath must run
 * before any collision check reads PathComputer.path.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.abilities.TargetingInfo
import com.jalnetor.game.abilities.TargetingType
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.perks.passivePerk.TrapExpert
import java.util.LinkedList

/**
 * Base for the range computers: subclasses supply only the abstract computeRange, and the concrete
 * overloads and tile predicates here are shared by all of them.
 */
abstract class TargetComputer {

    val debug: Boolean = false

    /**
     * Takes the maximum range from info for this level and rage state, and wraps the height limits
     * in Height. A containType of "Origin" is replaced by the origin tile's terrain category. For
     * example, an origin on grass gives "Grass", so only grass tiles can be kept; an origin with
     * no recognized terrain gives null, which isContainType treats as no terrain filter.
     */
    fun computeRange(caster: Model?, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int, raged: Boolean): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, info.allyPass, info.enemyPass,
                info.obsPass, info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                info.obsContain, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, info.maxRange(level, raged), Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                info.rectangular(level), if (info.containType == "Origin") getTerrainType(origin) else info.containType,
                info.pitContain)
    }

    /**
     * Same unpacking as the overload above, except that the caller's maxRange replaces
     * info.maxRange. The companion passes getMaxRange here, so attack-range stat modifiers apply.
     */
    fun computeRange(caster: Model?, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int, raged: Boolean, maxRange: Int): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, info.allyPass, info.enemyPass,
                info.obsPass, info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                info.obsContain, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, maxRange, Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                info.rectangular(level), if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * Overrides part of info: allies and obstacles can be crossed but enemies block, obstacles are
     * always eligible targets, range is fixed at 50 and the area is never rectangular. The other
     * flags still come from info.
     */
    fun computeRangeIgnore(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, true, false, true,
                info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                true, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, 50, Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * Lets the search cross allies, enemies and obstacles alike, and always counts enemies and
     * obstacles as targets, with range fixed at 50 and no rectangular shape.
     */
    fun computeRangeIgnoreEnemy(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, true, true, true, info.emptyPass,
                info.wallPass, info.allyContain, true, true,
                info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, 50, Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * Allies can be crossed but enemies and obstacles block. Obstacles are always eligible
     * targets, range is fixed at 50, and the area is not rectangular.
     */
    fun computeRangeMeleeMarked(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, true, false, false, info.emptyPass,
                info.wallPass, info.allyContain, info.enemyContain, true,
                info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, 50, Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * The height window comes from the caster's jump rather than from info, with range fixed at 50
     * and obstacles always targetable. Jump 4 gives limits of -2.5 and 2.0, so a unit may descend
     * half a step further than it climbs. Flying or teleporting units use 300, which gives -150.5
     * to 150.
     */
    fun computeInspectionRange(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        caster[EStat.MOVE]
        val jump = if (caster.moveType.equalsAmong(EMoveType.Fly, EMoveType.Teleport)) 300 else caster[EStat.JUMP]
        return computeRange(caster, origin, originPos, info.allyPass, info.enemyPass,
                info.obsPass, info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                true, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, 50, Height(-(jump + 1) * 0.5f), Height(jump * 0.5f),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * Same flags as info, except that obstacles are always targetable, range is capped at 5 and
     * the area is never rectangular.
     */
    fun computeRoomBatchRange(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        return computeRange(caster, origin, originPos, info.allyPass, info.enemyPass,
                info.obsPass, info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                true, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, 5, Height(info.minHeight(level)), Height(info.maxHeight(level)),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * Movement range uses the caster's MOVE stat as the maximum distance and the same jump-based
     * height window as computeInspectionRange. Obstacle targeting here still follows info.
     */
    fun computeBasicMoveRange(caster: UnitModel, origin: Model, originPos: ModelPosition?, info: TargetingInfo, level: Int): MutableList<ModelNode> {
        val move = caster[EStat.MOVE]
        // Fly and Teleport ignore the JUMP stat; 300 gives a height window wide enough that
        // terrain height rarely limits them.
        val jump = if (caster.moveType.equalsAmong(EMoveType.Fly, EMoveType.Teleport)) 300 else caster[EStat.JUMP]
        return computeRange(caster, origin, originPos, info.allyPass, info.enemyPass,
                info.obsPass, info.emptyPass, info.wallPass, info.allyContain, info.enemyContain,
                info.obsContain, info.casterExclude, info.emptyContain, info.wallContain,
                info.originContain, info.minRange, move, Height(-(jump + 1) * 0.5f), Height(jump * 0.5f),
                info.heightFromOrigin, info.getHittingTime(level),
                false, if (info.containType == "Origin") getTerrainType(origin) else info.containType, info.pitContain)
    }

    /**
     * The contract every computer implements: the pass flags decide which tiles the search may
     * cross, the contain flags and toContain decide which visited tiles get isTarget, and the
     * ranges and heights bound the search. The result is a fresh mutable list that callers go on
     * to edit.
     */
    abstract fun computeRange(caster: Model?, origin: Model, originPos: ModelPosition?, allyPass: Boolean, enemyPass: Boolean,
                              obsPass: Boolean, emptyPass: Boolean, wallPass: Boolean, allyContain: Boolean, enemyContain: Boolean,
                              obsContain: Boolean, casterExclude: Boolean, emptyContain: Boolean, wallContain: Boolean,
                              originContain: Boolean, minRange: Int, maxRange: Int, minHeight: Height, maxHeight: Height,
                              heightFromOrigin: Boolean, hittingTimes: Int, rectangular: Boolean, toContain: String?, pitContain: Boolean)
            : MutableList<ModelNode>

    /**
     * Decides whether the search may move through a tile. The checks run in this order: unwalkable
     * floor, empty tile, wall, obstacle, then the caster's relation to the unit.
     */
    fun isPassable(tile: Model, caster: Model?, allyPass: Boolean, enemyPass: Boolean,
                   obsPass: Boolean, emptyPass: Boolean, wallPass: Boolean): Boolean {
        // Unwalkable floors block every search, whatever the pass flags say.
        if (tile is FloorModel && !tile.isWalkable()) return false
        // Content is cast straight to UnitModel here, while isTarget uses a safe cast.
        val unit = tile.content as UnitModel?
        if (unit == null) return emptyPass
        // Indestructible obstacles are governed by wallPass, not obsPass.
        if (unit.unitType == EUnitType.OBS_INDEST) return wallPass
        if (unit.unitType == EUnitType.OBS_DEST || unit.unitType == EUnitType.OBS_EXPLOSIVE) {
            return obsPass
        } else if (caster == null) {
            return true
        } else if (caster is UnitModel) {
            // Both clauses are negations, so a unit for which isEnemy and isAlly are both false
            // passes when either allyPass or enemyPass is set.
            return allyPass && !caster.isEnemy(unit) ||
                    enemyPass && !caster.isAlly(unit)
        }
        // Casters that are not units, such as obstacles, are blocked by every non-obstacle unit.
        return false
    }

    /**
     * Decides whether a visited tile becomes a target. It mirrors isPassable's order of checks and
     * then applies the terrain or category filter through isContainType in every branch that can
     * return true.
     */
    fun isTarget(tile: Model, caster: Model?, allyContain: Boolean, enemyContain: Boolean,
                 obsContain: Boolean, casterExclude: Boolean, emptyContain: Boolean, wallContain: Boolean,
                 toContain: String?, pitContain: Boolean): Boolean {
        // Pits are normally unwalkable, so pitContain is the only way a non-walkable floor can be
        // a target.
        if (tile is FloorModel && !tile.isWalkable() && !(pitContain && tile.isPit())) return false
        if (tile.content == null) return emptyContain && isContainType(tile,toContain,caster)
        // Content that is not a unit, such as an item holder, is never a target.
        val unit = tile.content as? UnitModel
        if (unit == null) return false
        // Walls count only when wallContain is set, and casterExclude drops the caster itself if
        // the caster is that wall.
        if (unit.unitType == EUnitType.OBS_INDEST) return wallContain && (!casterExclude || unit != caster) && isContainType(tile,toContain,caster)
        // Destructible obstacles do not check casterExclude. If obsContain or the filter fails,
        // they fall through to false.
        if ((unit.unitType == EUnitType.OBS_DEST || unit.unitType == EUnitType.OBS_EXPLOSIVE)) {
            if (obsContain && isContainType(tile,toContain,caster)) return true
        } else if (caster == null) {
            return isContainType(tile,toContain,caster)
        } else if (caster is UnitModel) {
            // Same ally and enemy relation as isPassable. casterExclude removes only the caster's
            // own tile.
            if (allyContain && !caster.isEnemy(unit) ||
                    enemyContain && !caster.isAlly(unit)) {
                return (!casterExclude || unit != caster) && isContainType(tile,toContain,caster)
            }
        }
        return false
    }

    /**
     * Maps a filter string to a test on the tile's floor layers, its item or its unit. A null
     * filter accepts everything, and any string not listed here rejects everything.
     */
    fun isContainType(tile: Model, toContain: String?, caster: Model?) : Boolean{
        // null means no filter was requested, for example when getTerrainType found no known
        // terrain for an "Origin" filter.
        if(toContain == null) return true
        return when(toContain){
            "Water" -> {
                // "Water" accepts both full water and puddles; "WaterNotPuddle" and "WaterPuddle"
                // split them apart.
                val w = tile.floor()?.waterTerrain
                w != null && (w is WaterTerrain || w is WaterPuddleTerrain)
            }
            "WaterNotPuddle" -> tile.floor()?.waterTerrain is WaterTerrain
            "WaterPuddle" -> tile.floor()?.waterTerrain is WaterPuddleTerrain
            "Grass" -> tile.floor()?.terrain is GrassTerrain
            "Ice" -> tile.floor()?.waterTerrain is IceTerrain
            "SnowOrIce" -> {
                // Ice and snow sit in the waterTerrain slot of the floor, not in terrain.
                val w = tile.floor()?.waterTerrain
                w is IceTerrain || w is SnowTerrain
            }
            "Snow" -> tile.floor()?.waterTerrain is SnowTerrain
            "Soil" -> {
                val floor = tile.floor()
                // Soil and Rock need a bare floor: any water or surface terrain on top
                // disqualifies the tile.
                floor != null && floor.waterTerrain == null && floor.terrain == null && floor.floorTerrainType== FloorModel.EFloorTerrainType.Soil
            }
            "NotWater" -> tile.floor()?.waterTerrain == null
            "Rock" -> {
                val floor = tile.floor()
                floor != null && floor.waterTerrain == null && floor.terrain == null && floor.floorTerrainType == FloorModel.EFloorTerrainType.Rock
            }
            "NoItem" -> tile.floor()?.itemModel == null
            "AllyCorpse" -> {
                // Needs a unit caster; any other caster makes the safe call yield null, which is
                // not true, so the tile is rejected.
                val corpse = tile.floor()?.itemModel as? CorpseModel
                if(corpse == null || corpse.isScrap || (caster as? UnitModel)?.isAllyCorpse(corpse) != true) {
                    false
                }
                else{
                    true
                }
            }
            "EnemyCorpse" -> {
                // For a non-unit caster, isAllyCorpse yields null, which is not true, so any
                // non-scrap corpse counts as an enemy corpse.
                val corpse = tile.floor()?.itemModel as? CorpseModel
                if(corpse == null || corpse.isScrap || (caster as? UnitModel)?.isAllyCorpse(corpse) == true) {
                    false
                }
                else{
                    true
                }
            }
            "Scrap" -> {
                // Scrap is a CorpseModel whose isScrap flag is set, so corpse and scrap filters
                // never match the same item.
                val scrap = tile.floor()?.itemModel as? CorpseModel
                scrap != null && scrap.isScrap
            }
            "Machinary" -> tile.unit()?.isInCategory(EUnitCategory.Machinary)?:false
            "Unholy" -> tile.unit()?.isInCategory(EUnitCategory.Unholy)?:false
            "NotUnholy" -> !(tile.unit()?.isInCategory(EUnitCategory.Unholy)?:false)
            "Beast" -> tile.unit()?.isInCategory(EUnitCategory.Beast)?:false
            "Fiend" -> tile.unit()?.isInCategory(EUnitCategory.Fiend)?:false
            "Human" -> tile.unit()?.isInCategory(EUnitCategory.Human)?:false
            "LivingBody" -> {
                // Living means any unit that is neither Unholy nor Machinary. An empty tile never
                // qualifies, while "NotUnholy" does accept empty tiles.
                val unit = tile.unit()
                unit != null && !(unit.isInCategory(EUnitCategory.Unholy) || unit.isInCategory(EUnitCategory.Machinary))
            }
            "CorpseToResurrect" -> {
                // Unlike "Corpse", this ignores the difficulty rule and the corpse's owner: any
                // non-scrap corpse qualifies.
                val corpse = tile.floor()?.itemModel as? CorpseModel
                corpse != null && !corpse.isScrap
            }
            "Corpse" -> {
                val corpse = tile.floor()?.itemModel as? CorpseModel
                // Without the AllyCorpseVanish difficulty element, corpses of current or former
                // player party members are excluded unless that unit's summonedType is Summon.
                // With the element, every non-scrap corpse qualifies.
                if(corpse == null || corpse.isScrap || (!Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) && corpse.unit.isOrWasPlayerPartyMember() && corpse.unit.summonedType != ESummonType.Summon)) {
                    false
                }
                else{
                    true
                }
            }
            "Summon" -> {
                // A summon qualifies only when both the unit and its summoner are allied with the
                // caster.
                val summon = tile.unit()
                val summoner = summon?.summoner
                summon != null && summoner != null && summoner.isAlly(caster) && summon.isAlly(caster)
            }
            else -> false
        }
    }

    /**
     * Classifies a floor into one of the filter strings that isContainType understands, so an
     * "Origin" filter keeps tiles of the same category as the origin.
     */
    fun getTerrainType(model: Model?): String? {
        val floor = model?.floor()
        return if(floor != null){
            // The order sets priority: snow or ice beats water, water beats grass, and grass beats
            // the base Soil or Rock type. So a soil floor covered in grass reports "Grass".
            if(floor.waterTerrain is SnowTerrain || floor.waterTerrain is IceTerrain) "SnowOrIce"
            else if(floor.waterTerrain is WaterTerrain || floor.waterTerrain is WaterPuddleTerrain) "Water"
            else if(floor.terrain is GrassTerrain) "Grass"
            else if(floor.floorTerrainType == FloorModel.EFloorTerrainType.Soil) "Soil"
            else if(floor.floorTerrainType == FloorModel.EFloorTerrainType.Rock) "Rock"
            else null
        } else null
    }

    companion object {

        /**
         * Belongs to the companion, so one nullable array is shared by every computer.
         */
        var pathPoints: Array<Vector3>? = null

        /**
         * Applies only to Displace abilities. Units restricted from being pushed keep their node
         * in the list but lose isTarget. The list is changed in place and returned for chaining.
         */
        fun MutableList<ModelNode>.removeImmovableTarget(ability: Ability) : MutableList<ModelNode>{
            if(ability.info.abilityType.equalsAmong(EAbilityType.Displace)) {
                forEach {
                    val unit = it.model.content as? UnitModel
                    if(unit?.isRestricted(UnitModel.ERestrictType.CannotBePushed) == true) it.isTarget = false
                }
            }
            return this
        }

        /**
         * Main entry for an ability's primary range from the caster's own tile.
         */
        fun computeRange(caster: Model, ability: Ability, room: Room? = Global.mc.currentRoom): MutableList<ModelNode> {
            // Returns empty when the caster is off the room, when there is no tile at its
            // coordinates, or when that tile does not hold the caster, so a stale position never
            // produces a range.
            if(!caster.onRoom) return mutableListOf()
            val origin = room?.get(caster.xx,caster.yy)?:return mutableListOf()
            if(origin.content != caster) return mutableListOf()
            // Any TargetingType not listed falls back to the walk computer. The maximum range is
            // stat-adjusted through getMaxRange.
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRange(caster, origin, null, ability.info.rangeInfo, ability.level, ability.raged, getMaxRange(caster, ability)).removeImmovableTarget(ability)
        }

        /**
         * Centers the secondary range on the caster's floor or on the primary target's tile,
         * according to secondaryRangeCasterCenter.
         */
        fun computeSecondaryRange(caster: Model, primaryTarget: Model, ability: Ability): MutableList<ModelNode> {
            val origin = if(ability.info.secondaryRangeCasterCenter) caster.floor() else Global.mc.currentRoom?.get(primaryTarget.xx,primaryTarget.yy)
            if(!caster.onRoom || origin == null) return mutableListOf()
            // Uses secondaryRangeInfo's own maximum range without stat modifiers, and immovable
            // units are not removed from the targets here.
            return (when (ability.info.secondaryRangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRange(caster, origin, null, ability.info.secondaryRangeInfo, ability.level, ability.raged)
        }



        /**
         * No room or occupancy checks here, and caster may be null. In that case getMaxRange falls
         * back to the ability's base range.
         */
        fun computeRange(caster: Model?, origin: Model, ability: Ability): MutableList<ModelNode> {
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRange(caster, origin, null, ability.info.rangeInfo, ability.level, ability.raged, getMaxRange(caster, ability)).removeImmovableTarget(ability)
        }

        /**
         * Here Walk maps to the weighted walk computer. The caster must stand on a floor when on
         * the room, because the non-null assertion throws otherwise.
         */
        fun computeRangeIgnore(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            if(!caster.onRoom) return mutableListOf()
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WeightedWalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRangeIgnore(caster, origin, null, ability.info.rangeInfo, ability.level).removeImmovableTarget(ability)
        }

        fun computeRangeIgnoreEnemy(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            if(!caster.onRoom) return mutableListOf()
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRangeIgnoreEnemy(caster, origin, null, ability.info.rangeInfo, ability.level).removeImmovableTarget(ability)
        }

        /**
         * Returns null when caster or origin is missing, but an empty list when the caster is off
         * the room, so callers can tell the two cases apart.
         */
        fun computeRangeIgnore(caster: UnitModel?, origin: FloorModel?, ability: Ability): MutableList<ModelNode>?{
            if(caster == null || origin == null)  return null
            if(!caster.onRoom) return mutableListOf()
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WeightedWalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRangeIgnore(caster, origin, null, ability.info.rangeInfo, ability.level).removeImmovableTarget(ability)
        }

        /**
         * null when there is no origin tile; an empty list when the caster is off the room.
         */
        fun computeRangeIgnoreEnemy(caster: UnitModel, origin: FloorModel?, ability: Ability): MutableList<ModelNode>? {
            if(origin == null) return null
            if(!caster.onRoom) return mutableListOf()
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRangeIgnoreEnemy(caster, origin, null, ability.info.rangeInfo, ability.level).removeImmovableTarget(ability)
        }

        /**
         * Unlike the other ignore variants, this result keeps units that cannot be pushed marked
         * as targets.
         */
        fun computeRangeMeleeMarked(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            if(!caster.onRoom) return mutableListOf()
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WeightedWalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random -> RndTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRangeMeleeMarked(caster, origin, null, ability.info.rangeInfo, ability.level)
        }

        /**
         * No onRoom check: the caster's floor must exist or the assertion throws. Types not
         * listed, including Random and Arrow, use the walk computer.
         */
        fun computeInspectionRange(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WeightedWalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeInspectionRange(caster, origin, null, ability.info.rangeInfo, ability.level)
        }

        /**
         * Range is capped at 5 by the instance overload, whichever computer is chosen.
         */
        fun computeRoomBatchRange(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeRoomBatchRange(caster, origin, null, ability.info.rangeInfo, ability.level)
        }

        /**
         * Walk uses the weighted walk computer, so the maximum distance is the caster's MOVE stat.
         */
        fun computeBasicMoveRange(caster: UnitModel, ability: Ability): MutableList<ModelNode> {
            if(!caster.onRoom) return mutableListOf()
            val origin = caster.floor()!!
            return (when (ability.info.rangeInfo.targetingType) {
                TargetingType.Walk -> WeightedWalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineRangeComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.AllFloors -> AllFloorsComputer
                else -> {WalkTargetComputer}
            }).computeBasicMoveRange(caster, origin, null, ability.info.rangeInfo, ability.level)
        }

        /**
         * Builds the splash area around origin. Path-based splash types are resolved here; every
         * other type goes to a computer, using the splash range from getMaxSplash.
         */
        fun computeSplash(caster: Model?, origin: Model, originPos: ModelPosition?, ability: Ability) : MutableList<ModelNode> {
            val origFloor = origin.floor()
            val casterFloor = caster?.floor()
            if(caster != null && origFloor != null){
                // PathToCaster: computes the caster's full ability range, then asks for the path
                // to origin and turns every node on it into a target.
                if(ability.info.splashInfo.targetingType == TargetingType.PathToCaster && casterFloor != null) {
                    val path = computeRange(caster,casterFloor,ability)?.getPath(origin)
                    if(path != null){
                        if(ability.info.splashInfo.casterExclude) {
                            val lastTarget = path.last()
                            // With casterExclude, only the last node is checked, and it is dropped
                            // when it holds the caster.
                            if(lastTarget.model.unit() == caster)
                                path.remove(lastTarget)
                        }
                        path.forEach { it.isTarget = true }
                        return path
                    }
                }
                else if(ability.info.splashInfo.targetingType == TargetingType.PathToTarget && casterFloor != null) {
                    // PathToTarget builds the same path, removes the origin and caster nodes by
                    // coordinate when the flags ask for it, and then reverses the order before
                    // returning.
                    val path = computeRange(caster, casterFloor, ability)?.getPath(origin)
                    if(path != null){
                        if(!ability.info.splashInfo.originContain){
                            val target = path.firstOrNull{origin.coord == it.model.coord}
                            if(target != null) path.remove(target)
                        }
                        if(ability.info.splashInfo.casterExclude){
                            val target = path.firstOrNull{caster.coord == it.model.coord}
                            if(target != null) path.remove(target)
                        }
                        path.forEach { it.isTarget = true }
                        path.reverse()
                        return path
                    }
                }
            }
            // Reached when the path modes cannot resolve: no caster, no floors, or no path. Path
            // types are not listed, so they fall to the walk computer. Line here uses
            // LineTargetComputer, not the range computer.
            return (when (ability.info.splashInfo.targetingType) {
                TargetingType.Walk -> WalkTargetComputer
                TargetingType.Ignore -> IgnoreTargetComputer
                TargetingType.IgnoreAbsHeight -> IgnoreAbsHeightTargetComputer
                TargetingType.Chain -> ChainTargetComputer2
                TargetingType.Line -> LineTargetComputer
                TargetingType.OneWayLine -> OneWayLineRangeComputer
                TargetingType.Random, TargetingType.RandomFromCenter -> RndTargetComputer
                TargetingType.Arrow -> ArrowTargetComputer
                TargetingType.AllFloors -> AllFloorsComputer
                TargetingType.Horizontal -> HorizontalTargetComputer
                TargetingType.Cross -> CrossTargetComputer
                else -> WalkTargetComputer
            }).computeRange( caster, if(casterFloor!=null && ability.info.splashInfo.targetingType == TargetingType.RandomFromCenter) casterFloor else origin, originPos,
                    ability.info.splashInfo, ability.level, ability.raged, getMaxSplash(caster,ability))
        }

        // The ability's range becomes the base of the caster's attack range stat, which then applies its modifiers
        fun getMaxRange(caster: Model?, ability: Ability) : Int{
            // Non-unit casters, or a stat that is not an ATTACK_RANGE instance, give null, and the
            // ability's base range is returned unchanged.
            val attackRange = (caster as? UnitModel)?.getStat(EStat.ATTACK_RANGE) as? UnitStat.ATTACK_RANGE
            val maxRange = ability.info.rangeInfo.maxRange(ability.level, ability.raged)
            // Writes the ability's base range into the caster's stat object on every call, so the
            // stat holds the value of the last ability evaluated.
            attackRange?.primaryModifier?.amount =  maxRange
            attackRange?.addMod(attackRange.primaryModifier,100, null, log = false)
            // The stat's value applies its other modifiers to that base, for example a base of 4
            // plus a +1 modifier would yield 5.
            return attackRange?.value(caster, null, ability)?:maxRange
        }

        fun getMaxSplash(caster: Model?, ability: Ability) : Int{
            // Same procedure as getMaxRange, applied to the ATTACK_SPLASH stat and the splash
            // range.
            val splash = (caster as? UnitModel)?.getStat(EStat.ATTACK_SPLASH) as? UnitStat.ATTACK_SPLASH
            var maxSplash = ability.info.splashInfo.maxRange(ability.level, ability.raged)
            splash?.primaryModifier?.amount =  maxSplash
            splash?.addMod(splash.primaryModifier,100, null, log = false)
            maxSplash = splash?.value(caster, null, ability)?:maxSplash
            // Traps whose activator has the TrapExpert perk splash one tile further, so a computed
            // splash of 2 becomes 3.
            if(caster is ObstacleModel && caster.activator?.hasPerk { it is TrapExpert } == true)
                maxSplash ++
            return maxSplash
        }

        /**
         * Traces a projectile from origin toward selectedTarget. It returns the hit model if that
         * model is a target, null if a non-target blocks the shot, selectedTarget if nothing is
         * hit, and null if no path exists.
         */
        fun getTargetCollied(origin: Model,
                             ability: Ability,
                             selectedTarget: FloorModel,
                             showTrajectory : Boolean = false,
                             targetData: TargetData?,
                             caster:UnitModel? = null) : Model? {
            // Resets the shared path in PathComputer, so the checks below must run right after
            // this call. The range comes from targetData's caster, not from the caster parameter.
            PathComputer.createPath(origin,selectedTarget, ability.info.projType, getMaxRange(targetData?.caster, ability))
            // Penetrating projectiles record everything they pass through, so the list is created
            // on first use and then reused.
            targetData?.let { if(it.penetratedList == null) it.penetratedList = LinkedList() }
            if(PathComputer.path != null){
                val collied = if(ability.info.projType == EProjectileType.LinePenetrateIgnoreObs)
                    // The boolean selects whether obstacles are ignored, which separates
                    // LinePenetrateIgnoreObs from LinePenetrate.
                    PathComputer.checkColliedPenetrateFloor(targetData?.penetratedList, true)
                else if(ability.info.projType == EProjectileType.LinePenetrate)
                    PathComputer.checkColliedPenetrateFloor(targetData?.penetratedList, false)
                else
                    PathComputer.checkCollied(showTrajectory, targetData,false,caster)
                // The trajectory drawer is added only after collision checking, so it reflects the
                // path as checked.
                if(showTrajectory) PathComputer.addPathDrawer()
                if(collied!=null){
                    return if(collied.isTarget) collied.model else null
                }
                return selectedTarget
            }
            return null
        }

        /**
         * Same flow as getTargetCollied, but it uses the ability's second projectile type.
         * Non-penetrating shots skip obsToIgnore during the collision check.
         */
        fun getSecondTargetCollied(origin: Model,
                             ability: Ability,
                             selectedTarget: FloorModel,
                             showTrajectory : Boolean = false,
                             targetData: TargetData?,
                             caster:UnitModel? = null,
                                   obsToIgnore: UnitModel? = null) : Model? {
            PathComputer.createPath(origin,selectedTarget, ability.info.secondProjType, getMaxRange(targetData?.caster, ability))
            targetData?.let { if(it.penetratedList == null) it.penetratedList = LinkedList() }
            if(PathComputer.path != null){
                val collied = if(ability.info.secondProjType == EProjectileType.LinePenetrateIgnoreObs)
                    PathComputer.checkColliedPenetrateFloor(targetData?.penetratedList, true)
                else if(ability.info.secondProjType == EProjectileType.LinePenetrate)
                    PathComputer.checkColliedPenetrateFloor(targetData?.penetratedList, false)
                else
                    PathComputer.checkColliedIgnoreObs(showTrajectory, targetData,false,caster, obsToIgnore)
                if(showTrajectory) PathComputer.addPathDrawer()
                if(collied!=null){
                    return if(collied.isTarget) collied.model else null
                }
                return selectedTarget
            }
            return null
        }

        /**
         * Arrow trace with an explicit range and no ability or target data, so no penetration list
         * is kept and no trajectory is drawn.
         */
        fun getArrowTargetCollied(origin: Model,
                                  selectedTarget: FloorModel,
                                  maxRange: Int) : Model? {
            PathComputer.createPath(origin,selectedTarget, EProjectileType.Arrow, maxRange)
            if(PathComputer.path != null){
                val collied = PathComputer.checkCollied(false, null)
                if(collied!=null){
                    return if(collied.isTarget) collied.model else null
                }
                return selectedTarget
            }
            return null
        }

        /**
         * Walks from origin one step at a time in dir, up to 26 steps, and stops at the room edge
         * or at a wall. At each tile it runs a full projectile check from origin.
         */
        fun getTargetColliedTurret(origin: Model,
                                   ability: Ability,
                                   dir: ModelDir,
                                   showTrajectory : Boolean = false,
                                   targetData: TargetData?):Model? {
            val projType = ability.info?.projType
            var pos = Coord(origin.coord)
            var lastFloor:Model?=null
            var collied:Model?=null
            val room = Global.mc.currentRoom ?: return null
            // With steps 1 through 26 along dir, the first tile whose check reaches it and finds a
            // unit or occupied floor is returned immediately.
            for (i in 0..25) {
                pos += dir
                if(pos.xx<0 || pos.yy<0 || pos.xx> room.SIZE_X || pos.yy> room.SIZE_Y) break
                lastFloor = room[pos]
                if(lastFloor is FloorModel && lastFloor.isWall()) break
                if(lastFloor != null) {
                    val target = getTargetCollied(origin,ability,lastFloor as FloorModel, false,targetData,null)
                    if (target?.coord == lastFloor.coord && (target is UnitModel || (target is FloorModel && target.content != null))) return target
                    // A reachable but empty tile is remembered, so without an occupant the
                    // farthest tile the projectile reached before a wall or the edge is returned.
                    if (target?.coord == lastFloor.coord) collied = lastFloor
                }
            }
            return collied
        }
    }
}
