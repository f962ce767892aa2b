/*
 * Builds and holds the preview of one ability use: the tiles in range, the nodes a cast would hit,
 * what each hit would do, and the warnings to confirm. markTarget drives it, taking the splash
 * list from a target computer and passing each node to markTargetSubMethod, which fills stat
 * numbers, flags floor and unit views, and recurses into pushes, activations, deaths and terrain
 * chains. Those steps move units only provisionally through changeModelPosition, and restoreModels
 * puts the board back. The has* flags they raise feed needConfirm before confirmAction runs the
 * real action, and each mark method pairs with an unMark method.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Logger
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.CommandInfoBlock
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.ETargetType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.TargetingType
import com.jalnetor.game.abilities.getModel
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.targetSize
import com.jalnetor.game.command.CObjFall
import com.jalnetor.game.command.CPush
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.PitModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PoisonCloud
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView
import java.util.ArrayList
import java.util.LinkedList
import ktx.math.plus
import ktx.math.times

/**
 * Upper bound on the parent links getPath follows, so a cycle of parent references cannot loop
 * forever.
 */
val MAX_ITER = 3000

/**
 * Finds the first node at the target's coordinate and follows parent links back toward the search
 * origin. The path comes back target-first, and callers reverse it for drawing; the result is null
 * when no node sits on that coordinate. At most MAX_ITER parents are added after the start node,
 * so the path holds up to MAX_ITER + 1 nodes.
 */
fun List<ModelNode>.getPath(target: Model): MutableList<ModelNode>? {
  // firstOrNull means a coordinate listed twice resolves to its earliest node.
  var node = this.firstOrNull{it.model.coord == target.coord}
  if(node!=null){
    val path = mutableListOf(node!!)
    node = node.parent

    var i = 0
    if (Gdx.app.logLevel >= Logger.DEBUG) {
      Gdx.app.debug("DEBUG", "Getting path")
    }
    while(i<MAX_ITER && node != null){
      path.add(node)
      node = node.parent
      i++
    }
    path.forEach{
      if (Gdx.app.logLevel >= Logger.DEBUG) {
        Gdx.app.debug("DEBUG", "${it.model.pos}")
      }
    }
    return path
  }
  else
    return null
}

/**
 * One instance per pending ability use. Costs are copied from the ability and target lists come
 * from the constructor or from callers. The mark methods write flags into FloorView and UnitView
 * objects, and the matching unMark methods must clear them later.
 */
class TargetData(ability: Ability, isItemAbility: Boolean = false) {
    /**
     * Result of needConfirm, in the priority order decided there; confirmAction maps each value
     * except NoWarning to a warning text that must be acknowledged by a second call.
     */
    enum class TargetWarning {
        HasDamagedAlly, HasAllyCorpseRemove, HasNoTarget, HasFloorTrap, NoAllyCorpse, NoWarning, MoveToCorruptedRoom
    }

    /**
     * Assigning a caster that carries a SoulboundChanneling perk turns raged off, and a UnitModel
     * caster also supplies party; a non-unit caster leaves party as it was.
     */
    var caster: Model? = null
        set(value) {
            field = value
            val noRageCast: (Perk) -> Boolean = NoRageCastPerkFilter
            if (value?.findPerk(noRageCast) != null) {
                raged = false
            }
            if (value is UnitModel) {
                party = value.party
            }
        }
    var initial = false
    var computeRangeAgain = false
    /**
     * Each new primary target rebuilds infoBlocks and pushes target-specific stat change infos
     * into the shared ability, so set it before reading currBlock or marking targets.
     */
    var primaryTarget: Model? = null
        set(value) {
            field = value
            infoBlocks = ability.info.getInfoBlocks(field)
            ability.setStatChangeInfos(field)
        }
    @VersionFieldSerializer.Since(260227)
    var primaryTargetArg: String? = null
    var secondaryTarget: Model? = null
    var temp0: Model? = null
    /**
     * A different list, compared by List equality, first clears the current target marks and then
     * clears targetMarked, so the next markTarget draws afresh; assigning an equal list changes
     * nothing.
     */
    var targetList: List<ModelNode>? = null
        set(value) {
            if (field != value) {
                unMarkTargets()
                field = value
                targetMarked = false
            }
        }
    /**
     * True from markTarget or markLateTarget until the next unMarkTargets. It keeps markTarget
     * from redrawing and lets unMarkTargets skip list cleanup when nothing was drawn.
     */
    private var targetMarked = false
    var penetratedList: MutableList<ModelNode>? = null
    var targetInfoList: MutableList<ModelNode>? = null
    /**
     * unMarkArea runs before the field changes because it walks rangeList; running it afterwards
     * would clear the new tiles and leave the old ones highlighted.
     */
    var rangeList: List<ModelNode>? = null
        set(value) {
            if (field != value) {
                unMarkArea()
                field = value
                rangeMarked = false
            }
        }
    /**
     * Shared by all four area markers: the first one to run sets it, and the others do nothing
     * until unMarkArea resets it.
     */
    private var rangeMarked = false
    /**
     * Swapping this list resets target marks, not area marks; area marks drawn from it are cleared
     * by unMarkArea, which also walks secondaryList.
     */
    var secondaryList: List<ModelNode>? = null
        set(value) {
            if (field != value) {
                unMarkTargets()
                field = value
                targetMarked = false
            }
        }
    var dir: ModelDir? = null
    var confirmed = false
    /**
     * The has* flags below are cleared at the start of markTarget, raised while targets are
     * marked, and read by needConfirm to pick a warning.
     */
    var hasDamagedAlly = false
    var hasAllyCorpse = false
    var hasAllyRemoveCorpse = false
    var hasEnemyCorpse = false
    var afterCommands: ArrayList<Command>? = null
    var derived = false
    var recursive = false
    var hasFloorTrap = false
    var hasInfluenced = false
    var hasHealed = false
    @VersionFieldSerializer.Since(260113)
    var hasPerkRemoved = false
    /**
     * Models given a provisional position or state during marking; moved and removed units keep
     * their earlier floor in tempFloor, and restoreModels undoes the entries newest first.
     */
    @Transient
    var positionChangedList: SnapshotArray<Model>? = null
    /**
     * Units predicted to die during marking; markTarget drains it in rounds through showDead after
     * the main pass.
     */
    @Transient
    var deadList: ArrayList<UnitModel>? = null
    /**
     * Units whose activation or death effect has already been previewed in this marking, so chains
     * cannot trigger the same unit twice; unMarkTargets empties it when it clears drawn marks.
     */
    @Transient
    var activatedModelList: java.util.ArrayList<Model>? = null
    /**
     * When true, computeTargetInfo passes isPrimary to the accuracy computation for the primary
     * target's unit.
     */
    var primaryTargetCovered = false
    var arrowFree = false
    var attackableUntilNext = false
    var delayed = false
    var afterCommandDone = false
    var applyOnlyIfCasterIsAlive = false
    /**
     * Replacing the ability refreshes the three costs. The initializers below set them for the
     * constructor's ability, because a setter does not run for a property's initial value.
     */
    var ability = ability
        set(value) {
            field = value
            manaCost = field.manaCost
            apCost = field.info.apCost
            coolingTime = field.coolingTime
        }
    var manaCost = ability.manaCost
    var apCost = ability.info.apCost
    @VersionFieldSerializer.Since(260227)
    var infoBlocks: ArrayList<CommandInfoBlock>? = null
    var rageCost = 100
    var coolingTime = ability.coolingTime
    /**
     * Starts true only for non-item abilities whose info is delayed; the caster setter can still
     * turn it off.
     */
    @VersionFieldSerializer.Since(260102)
    var raged = isItemAbility.not() && ability.info.delayed
    /**
     * Depth of the current chain step; each mark method stores the index it was called with, and
     * markTarget restarts it at 1.
     */
    var globalIndex = 1
    /**
     * Position of the current info block; -1 means no block has been entered yet. setNextBlock
     * advances it and reset rewinds it.
     */
    private var blockIndex = -1

    var party: Party? = null

    /**
     * Assigning through the setters runs their side effects in this order: caster sets raged and
     * party, primaryTarget builds infoBlocks, and ability refreshes the costs. The range is
     * computed only when there is a caster, and the splash only when there is a primary target.
     */
    constructor(model: Model?, primaryTarget: Model?, ability: Ability) : this(ability) {
        caster = model
        this.primaryTarget = primaryTarget
        this.ability = ability
        if (caster != null) {
            rangeList = TargetComputer.computeRange(caster!!, this.ability)
        }
        if (this.primaryTarget != null) {
            targetList = TargetComputer.computeSplash(caster, this.primaryTarget!!, null, this.ability)
        }
    }

    /**
     * Takes the block at blockIndex from the target-specific infoBlocks and falls back to the
     * ability's static list at the same index when that yields nothing.
     */
    val currBlock: CommandInfoBlock?
        get() = infoBlocks?.getOrNull(blockIndex) ?: ability.info.infoBlocks.getOrNull(blockIndex)

    /**
     * Looks one block ahead with the same fallback, without moving blockIndex.
     */
    val nextBlock: CommandInfoBlock?
        get() = infoBlocks?.getOrNull(blockIndex + 1) ?: ability.info.infoBlocks.getOrNull(blockIndex + 1)

    /**
     * Call before reading currBlock for each block; from the starting value of -1 the first call
     * reaches block 0.
     */
    fun setNextBlock() {
        blockIndex++
    }

    fun reset() {
        blockIndex = -1
    }

    /**
     * Full teardown of the preview: area and target highlights, the warning text and the HUD
     * target infos.
     */
    fun clearMarks() {
        unMarkArea()
        unMarkTargets()
        MessageManager.removeWarningMessage()
        Global.hud?.clearTargetInfos()
    }

    /**
     * Defaults to true. Only a UnitModel caster with computeRangeAgain set is checked again, and
     * it fails if checkWeaponType rejects the caster or isAbilityTypeAvailable rejects the
     * ability's type and school.
     */
    fun isAvailable(): Boolean {
        var available = true
        if (caster is UnitModel) {
            val caster = (caster as UnitModel)
            if (computeRangeAgain) {
                if (ability.checkWeaponType(caster)) {
                    if (caster.isAbilityTypeAvailable(ability.info.phyMagType, ability.info.abilityType, ability.info.school).not()) {
                        available = false
                    }
                } else {
                    available = false
                }
            }
        }
        return available
    }

    /**
     * needSwapWeapons receives the caster even when it is not a unit; the swap itself happens only
     * for a unit with an inventory.
     */
    fun swapWeaponsIfNeeded() {
        val caster = caster as? UnitModel
        if (ability.info.needSwapWeapons(caster) && caster != null) {
            caster.inventory?.swapWeapons()
        }
    }

    /**
     * Undoes swapWeaponsIfNeeded after notifying the ability, so a cancelled cast leaves the
     * caster's weapons as they were.
     */
    fun onCancel() {
        ability.onCancel(caster as? UnitModel)
        val caster = caster as? UnitModel
        if (caster != null) {
            caster.inventory?.restoreSwappedWeapons()
        }
    }

    /**
     * Moves a model provisionally for the preview. A null destination just lifts the model off, as
     * for a pit. With push, the model is stacked on the destination's top occupant or floor, and
     * its coordinates and height follow. Without push, any occupant at the destination is swapped
     * back to the vacated floor, and the model becomes the destination floor's content.
     */
    fun changeModelPosition(model: Model, to: ModelPosition?, push: Boolean) {
        if (model.coord == to?.coord) {
            return
        }
        val from = Global.mc.currentRoom?.get(model.coord)
        // A model already recorded keeps its first tempFloor, so restoreModels returns it to where
        // it stood before marking began, however many times it moved.
        if (positionChangedList == null || (positionChangedList != null && positionChangedList!!.contains(model).not())) {
            if (positionChangedList == null) {
                positionChangedList = SnapshotArray<Model>(Model::class.java)
            }
            model.tempFloor = from
            positionChangedList?.add(model)
        }
        // The holder to empty: the floor itself when the model stands directly on it, otherwise
        // the model stacked on that floor.
        val occupierOnFrom = (if (from?.content == model) from else from?.content)
        if (to == null) {
            occupierOnFrom?.content = null
            return
        }
        hasInfluenced = true
        val fallTo: FloorModel? = Global.mc.currentRoom?.get(to)
        occupierOnFrom?.content = null
        if (push) {
            val go = fallTo?.content ?: fallTo
            if (go != null) {
                go.content = model
                model.pos.zz = Height(go.topHeight)
                model.xx = go.xx
                model.yy = go.yy
            }
            return
        }
        // The displaced occupant goes to the vacated floor. That floor was emptied above, so the
        // nested call places it without displacing anything further. Example: moving the caster
        // onto an ally's tile puts the ally on the caster's old tile.
        val pushedModel = fallTo?.content
        if (pushedModel != null) {
            changeModelPosition(pushedModel, from!!.pos, false)
        }
        fallTo?.content = model
    }

    /**
     * Adds one hit to the preview numbers on the target's UI and always returns 0. Damage and
     * heals accumulate in possibleDamage, heals as negatives, so hits of 5 and 3 followed by a
     * heal of 4 leave 4. Accuracy keeps the first hit's rate, and the next hit sets it to -1.
     * Buffs, debuffs and restrictions show the added perk's name instead. Indestructible
     * obstacles, and targets without a UI, get nothing.
     */
    fun setInfoAmount(target: UnitModel, source: Model?, info: StatChangeInfo, covered: Boolean): Int {
        if (target.unitType == EUnitType.OBS_INDEST) {
            return 0
        }
        var tempAmount = info.amountMax
        val rawAmount = info.amount
        val hitRate = StatChangeComputer.getHitRate(info)
        val crit = info.crit
        val view = target.view
        val ui = (view as? UnitView)?.ui

        if (ui != null) {
            if (info.statChangeType in arrayOf(EStatChangeType.Damaging, EStatChangeType.Healing)) {
                val possibleDamage = ui.possibleDamage
                // Obstacles ignore the rolled amount: the 'demolish' arg counts their whole HP,
                // and anything else counts as 1.
                if (target is ObstacleModel) {
                    tempAmount = if (info.arg == "demolish") {
                        target.getHP()
                    } else {
                        1
                    }
                } else if (info.statChangeType == EStatChangeType.Healing) {
                    tempAmount = -tempAmount
                }
                ui.possibleDamage = possibleDamage + tempAmount
                // 0 means no hit has been counted yet on this UI; unMarkTargets resets it to 0.
                if (ui.possibleAccuracy == 0) {
                    ui.possibleAccuracy = hitRate
                } else {
                    ui.possibleAccuracy = -1
                }
            } else if (info.statChangeType in arrayOf(EStatChangeType.Buff, EStatChangeType.Debuff, EStatChangeType.Restrict)) {
                // A conditional arg that applies to this target takes priority over the plain arg;
                // with neither, the empty name is used.
                val perkPlus = info.getArgFromConditional(target) ?: info.arg ?: ""
                Global.assets.perkInfoMap?.getOrNull(perkPlus)
                ui.showPerkAdded = true
                ui.perkNameAdded = I18NManager.getPerkName(perkPlus)
            }
        }
        return 0
    }

    /**
     * Predicts pushing the unit found through model.unit() one tile in dir and onward while length
     * allows, adding nodes, arrows and collision icons and moving the unit provisionally. The
     * outcome (PushedToPit, Pushed, Collied or Nothing) comes from the pit, the height step and
     * any occupant ahead. containerPushed lists what the unit has been pushed through; a repeat
     * means the push loops, so the unit is dropped nearby instead. Indestructible obstacles,
     * devices and units restricted from being pushed do not move.
     */
    fun computePush(model: Model, dir: ModelDir, derived: Boolean,
                    length: Int, nodes: ArrayList<ModelNode>, globalIndexTemp: Int) {
        globalIndex = globalIndexTemp
        val pushee = model.unit()
        var result = CPush.EPushResult.Nothing
        if (pushee == null) {
            return
        }
        val pushedPos = ModelPosition(pushee.pos)
        val fromFloor = pushee.floor()
        val nextPos: ModelPosition = pushee.pos + dir
        val cantBePushed =
            pushee.unitType == EUnitType.OBS_INDEST ||
            pushee.unitType == EUnitType.DEVICE ||
            pushee.isRestricted(UnitModel.ERestrictType.CannotBePushed)
        if (cantBePushed) {
            return
        }
        val below: Model? = pushee.below()
        var toFloor: FloorModel? = Global.mc.currentRoom?.get(nextPos)
        var colliedTo: Model? = toFloor
        // the model actually hit by the pushed unit
        var colliedModel: Model? = null
        var pushedHeight: Height? = null
        // A fresh, non-derived push restarts the visited list from the unit's current floor;
        // derived continuations keep adding to it.
        if (!derived) {
            if (pushee.containerPushed == null) {
                pushee.containerPushed = LinkedList<Model>()
            } else {
                pushee.containerPushed?.clear()
            }
            if (fromFloor != null) {
                pushee.containerPushed?.add(fromFloor)
            }
        }
        // Without something under the unit and a tile ahead, the result stays Nothing and nothing
        // is collided with.
        if (below != null && colliedTo != null) {
            // Pit: the arc runs from the unit's support to the pit, the unit gets a pit node, and
            // the pit damage is marked on it only for characters. The unit is then lifted off the
            // board.
            if (colliedTo is PitModel) {
                result = CPush.EPushResult.PushedToPit
                val cubicVertices: LinkedList<Vector3> = LinkedList<Vector3>()
                val from = Vector3(below.xx.toFloat(), below.yy.toFloat(), (below.topHeight ?: model.bottomHeight).h)
                val to = Vector3(colliedTo.xx.toFloat(), colliedTo.yy.toFloat(), colliedTo.topHeight.h)
                val mid0 = (from + to) * 0.5f
                val mid1 = (mid0 + to) * 0.5f
                cubicVertices.add(from)
                cubicVertices.add(mid0)
                cubicVertices.add(mid1)
                cubicVertices.add(to)
                // The pit damage is a copy, so the shared CPush.pitInfo is not altered by the
                // marking.
                val dmg = CPush.pitInfo.copy()
                val pitNode = ModelNode(pushee).apply {
                    isTarget = true
                }
                nodes.add(pitNode)
                if (pushee.unitType == EUnitType.CHAR) {
                    nodes.addAll(markTargetSubMethod(null, pitNode, dmg, globalIndexTemp + 1, false, null))
                }
                PathComputer.createArrow(cubicVertices)
                changeModelPosition(pushee, null, true)
                colliedTo = null
                pushedHeight = null
                colliedModel = null
            } else {
                // Height step from the supporting surface to the next floor. For example, a
                // support at 2 and a next floor at 4 give 2, and a rise blocks the push against
                // the floor itself.
                pushedHeight = toFloor!!.topHeight - below.topHeight
                if (pushedHeight!! > 0f) {
                    result = CPush.EPushResult.Collied
                    colliedModel = colliedTo
                } else if (pushedHeight.h == 0f) {
                    // Level ground: an occupant blocks the push and becomes the collided model;
                    // otherwise the unit slides onto the floor.
                    colliedModel = toFloor.content
                    if (colliedModel != null) {
                        result = CPush.EPushResult.Collied
                        colliedTo = null
                    } else {
                        result = CPush.EPushResult.Pushed
                        colliedModel = null
                    }
                } else {
                    // Drop: an occupant whose top is not above the pushed unit's bottom is landed
                    // on, and the step is measured to its top instead; a taller one is collided
                    // with.
                    colliedModel = toFloor.content
                    if (colliedModel != null) {
                        if (colliedModel.topHeight > pushee.bottomHeight) {
                            result = CPush.EPushResult.Collied
                        } else {
                            result = CPush.EPushResult.Pushed
                            pushedHeight = colliedModel.topHeight - below.topHeight
                        }
                        colliedTo = colliedModel
                    } else {
                        result = CPush.EPushResult.Pushed
                        colliedModel = null
                    }
                }
            }
        } else {
            colliedTo = null
            pushedHeight = null
            colliedModel = null
        }

        // a container already passed through means the push is cycling
        if (result != CPush.EPushResult.PushedToPit) {
            var container: Model? = null
            val list = pushee.containerPushed
            val collied = colliedTo
            if (collied != null) {
                container = list?.firstOrNull { it.coord == collied.coord }
            } else if (below !is FloorModel) {
                container = list?.firstOrNull { it.coord == below?.coord }
            }
            // On a loop the push is cancelled. The visited list is emptied, the unit is dropped on
            // the floor getEmptyFloorToThrow returns near its starting position, and an arc to
            // that floor is drawn.
            if (container != null) {
                val containerOwned: Model? = fromFloor
                    ?: Global.mc.currentRoom?.get(pushedPos.coord)?.content
                result = CPush.EPushResult.Nothing
                list?.clear()
                val emptyFloor = Global.mc.currentRoom?.getEmptyFloorToThrow(pushedPos.xx, pushedPos.yy)
                if (emptyFloor != null) {
                    changeModelPosition(pushee, emptyFloor.pos, true)
                }
                if (emptyFloor != null && containerOwned != null) {
                    nodes.add(ModelNode(emptyFloor).apply {
                        isTarget = true
                    })
                    (emptyFloor.view as FloorView?)?.isAttackTarget = true
                    val cubicVertices: LinkedList<Vector3> = LinkedList<Vector3>()
                    val from = Vector3(containerOwned.xx.toFloat(), containerOwned.yy.toFloat(),
                        (below?.topHeight ?: model.bottomHeight).h)
                    val to = Vector3(emptyFloor.xx.toFloat(), emptyFloor.yy.toFloat(), emptyFloor.topHeight.h)
                    val mid0 = (from + to) * 0.5f
                    val mid1 = (mid0 + to) * 0.5f
                    cubicVertices.add(from)
                    cubicVertices.add(mid0)
                    cubicVertices.add(mid1)
                    cubicVertices.add(to)
                    PathComputer.createArrow(cubicVertices)
                }
            } else if (collied != null) {
                // Otherwise the model pushed into is remembered for the next step.
                list?.add(collied)
            }
        }

        // PUSHED
        if (result == CPush.EPushResult.Pushed && colliedTo != null) {
            // Pushed: the arc is drawn to the surface now reached, the unit is moved onto it, and
            // fall damage is then marked on the unit and on any unit it lands on.
            val floor: Model = colliedTo
            val nextFloorPos = ModelPosition(floor.pos.xx, floor.pos.yy, floor.topHeight)
            val nextFloor = Global.mc.currentRoom?.get(nextFloorPos)
            val fromModel: Model? = fromFloor
                ?: Global.mc.currentRoom?.get(pushedPos.coord)?.content
            // The arc ends on the floor when it is empty or holds this model, otherwise on the
            // occupant.
            val nextTo: Model? = if (nextFloor?.content == model || nextFloor?.content == null) nextFloor else nextFloor.content
            if (nextTo != null && fromModel != null) {
                if (nextFloor != null) {
                    nodes.add(ModelNode(nextFloor).apply {
                        isTarget = true
                    })
                    (nextFloor.view as FloorView?)?.isAttackTarget = true
                }
                val cubicVertices: LinkedList<Vector3> = LinkedList<Vector3>()
                val from = Vector3(fromModel.xx.toFloat(), fromModel.yy.toFloat(), model.bottomHeight.h)
                val to = Vector3(nextTo.xx.toFloat(), nextTo.yy.toFloat(), nextTo.topHeight.h)
                val mid0 = (from + to) * 0.5f
                val mid1 = (mid0 + to) * 0.5f
                cubicVertices.add(from)
                cubicVertices.add(mid0)
                cubicVertices.add(mid1)
                cubicVertices.add(to)
                PathComputer.createArrow(cubicVertices)
            }
            val isFloor = colliedTo is FloorModel
            if (!isFloor) {
                changeModelPosition(pushee, floor.pos, true)
            } else {
                changeModelPosition(pushee, (colliedTo as FloorModel).pos, true)
            }
            // Fall damage is computed from what is landed on and from the height step measured
            // above; null means none.
            val pushDmg =
                    CPush.getFallDmgInfo(pushee, colliedModel, pushedHeight, null)
            if (pushDmg != null) {
                val collideTo: Model? = colliedModel
                val isUnit = collideTo is UnitModel
                // The collided unit gets its own copy of the fall damage, so the two targets'
                // numbers stay independent.
                if (collideTo != null && isUnit && (collideTo as UnitModel).unitType != EUnitType.OBS_INDEST) {
                    val pusheeNode = ModelNode(pushee).apply {
                        isTarget = true
                    }
                    nodes.add(pusheeNode)
                    nodes.addAll(markTargetSubMethod(null, pusheeNode, pushDmg, globalIndexTemp + 1, false, null, false))
                    if (isUnit) {
                        val colliedNode = ModelNode(collideTo).apply {
                            isTarget = true
                        }
                        nodes.add(colliedNode)
                        nodes.addAll(markTargetSubMethod(null, colliedNode, pushDmg.copy(), globalIndexTemp + 1, false, null, false))
                    }
                    PathComputer.showColliedIcon(collideTo, pushee)
                } else {
                    val pusheeNode = ModelNode(pushee).apply {
                        isTarget = true
                    }
                    nodes.add(pusheeNode)
                    nodes.addAll(markTargetSubMethod(null, pusheeNode, pushDmg, globalIndexTemp + 1, false, null, false))
                }
            }
            // After landing on top of another model, the push carries on as derived if a tile lies
            // beyond; otherwise the unit drops to the first floor getEmptyFloorsFrom lists. On a
            // floor the push carries on as a new step while length remains, so a length of 3 moves
            // the unit at most three tiles.
            if (!isFloor) {
                if (Global.mc.currentRoom?.get(nextFloorPos + dir) != null) {
                    computePush(pushee, dir, true, length - 1, nodes, globalIndexTemp)
                } else {
                    var emptyFloor: FloorModel? = null
                    Global.mc.currentRoom?.getEmptyFloorsFrom(nextFloorPos.xx, nextFloorPos.yy)
                            ?.let { emptyFloor = it.get(0) }
                    if (emptyFloor != null) {
                        changeModelPosition(pushee, emptyFloor!!.pos, true)
                    }
                }
            } else {
                if (length - 1 > 0) {
                    computePush(pushee, dir, false, length - 1, nodes, globalIndexTemp)
                }
            }
        } else if (result == CPush.EPushResult.Collied && colliedModel != null) {
            // Collied: both models are told of the collision. Collision damage is marked on the
            // pushed unit, and also on the collided model if it is a unit, with the pushed unit as
            // source.
            pushee.onUnitCollied(colliedModel)
            colliedModel.onUnitCollied(pushee)
            // Collision damage uses the caster as attacker when the caster is a unit.
            val colliedDmg =
                    CPush.getColliedDmgInfo(pushee, colliedModel,
                            caster as? UnitModel)
            if (colliedDmg != null) {
                if (colliedModel is FloorModel) {
                    PathComputer.showColliedIcon(colliedModel, pushee)
                    val pusheeNode = ModelNode(pushee).apply {
                        isTarget = true
                    }
                    nodes.add(pusheeNode)
                    nodes.addAll(markTargetSubMethod(null, pusheeNode, colliedDmg, globalIndexTemp + 1, false, null))
                }
                else {
                    val pusheeNode = ModelNode(pushee).apply {
                        isTarget = true
                    }
                    nodes.add(pusheeNode)
                    nodes.addAll(markTargetSubMethod(null, pusheeNode, colliedDmg.copy(), globalIndexTemp + 1, false, null))
                    if (colliedModel is UnitModel) {
                        val colliedNode = ModelNode(colliedModel).apply {
                            isTarget = true
                        }
                        nodes.add(colliedNode)
                        nodes.addAll(markTargetSubMethod(pushee, colliedNode, colliedDmg.copy(), globalIndexTemp + 1, false, null))
                    }
                    PathComputer.showColliedIcon(colliedModel, pushee)
                }
            }
            // A unit that was standing on another model is knocked back one tile the opposite way,
            // as a derived push.
            if (below !is FloorModel) {
                computePush(pushee, dir.opposite(), true, 1, nodes, globalIndexTemp)
            }
        }
    }


    /**
     * Previews a unit's activation once per marking. It returns the region from getActivatedRegion
     * plus every node that the region's hits add, with each target node marked by the unit's
     * activated stat change and push info as a derived multi-hit. The result is null when there is
     * no region or the unit has already activated.
     */
    fun showActivationIfPossible(unit: UnitModel, info: StatChangeInfo?, globalIndexTemp: Int, activator: UnitModel?) : ArrayList<ModelNode>? {
        globalIndex = globalIndexTemp
        var range: ArrayList<ModelNode>? = null
        // Created lazily; it lives until unMarkTargets clears it.
        if (activatedModelList == null) {
            activatedModelList = java.util.ArrayList()
        }
        unit.getActivatedRegion(info, true, activator)?.let {
            if (activatedModelList != null && activatedModelList!!.contains(unit).not()) {
                activatedModelList?.add(unit)
                val targetNode = unit.getActivatedStatChangeInfo(info)
                val pushInfo = unit.pushInfo
                range = arrayListOf<ModelNode>()
                range!!.addAll(it)
                for (target in it) {
                    if (target.isTarget) {
                        markTargetSubMethod(unit, target, targetNode, globalIndexTemp, true,
                            pushInfo, true)?.let { range!!.addAll(it) }
                    }
                }
            }
        }
        return range
    }
    /**
     * Previews a destructible obstacle taller than two height steps falling away from source,
     * marking each falling-damage target with a copy of the fall info. It returns null for other
     * units, for shorter obstacles and when there is no source. The local globalIndex shadows the
     * field, so the field is left unchanged here.
     */
    fun showFalling(unit: UnitModel, source: Model?, globalIndexTemp: Int): ArrayList<ModelNode>? {
        val globalIndex = globalIndexTemp
        var fallingRange: ArrayList<ModelNode>? = null
        if (unit.unitType == EUnitType.OBS_DEST && unit.modelHeight.hStep > 2 &&
                source != null) {
            val dir = source.dirTo(unit)
            val fallingDegree = Global.mc.currentRoom?.computeFallingDegreeRad(unit, dir)
                ?:0f
            Global.mc.currentRoom?.getFallingDamageTargets(unit, dir, fallingDegree)?.let {
                fallingRange = arrayListOf<ModelNode>()
                fallingRange!!.addAll(it)
                for (target in it) {
                    markTargetSubMethod(unit, target, CObjFall.objFallInfo.copy(), globalIndex, true, null, true)?.let { fallingRange!!.addAll(it) }
                }
            }
        }
        return fallingRange
    }
    /**
     * Previews a unit's death effect. With a dead ability, a floor and no earlier preview in this
     * marking, the splash around its floor is computed and a chain splash gets its arrow. Every
     * other target node is then marked one level deeper with the primary and secondary infos. The
     * unit is lifted off its floor when it has no dead ability or when the effect runs. The result
     * holds the splash nodes and their consequences, or is null when no effect ran.
     */
    fun showDead(unit: UnitModel, globalIndexTemp:Int): ArrayList<ModelNode>? {
        globalIndex = globalIndexTemp
        val deadAbility = unit.deadAbility
        val source: Model = unit
        var list: ArrayList<ModelNode>? = null
        val from = source.floor()
        // Ensured up front because both branches may record the unit for restoreModels.
        if (positionChangedList == null) {
            positionChangedList = SnapshotArray<Model>(Model::class.java)
        }
        if (deadAbility != null && from != null) {
            if (activatedModelList == null) {
                activatedModelList = java.util.ArrayList()
            }
            if (activatedModelList != null && !activatedModelList!!.contains(unit)) {
                activatedModelList?.add(unit)
                val targetNode = deadAbility.getPrimaryStatChangeInfo()
                val secondaryNode = deadAbility.getSecondaryStatChangeInfo()
                targetNode?.isDamaging(source)
                if (targetNode != null) {
                    if (unit is ObstacleModel) {
                        unit.activator = caster as? UnitModel
                    }
                    val deadNodes = arrayListOf<ModelNode>()
                    list = deadNodes
                    val targetNodes = TargetComputer.computeSplash(source, from,
                            null, deadAbility)
                    // Chain splashes draw their arrow along the path from the first node to the
                    // last, only when at least two nodes exist.
                    if (deadAbility.info.splashInfo.targetingType == TargetingType.Chain) {
                        if ((targetNodes?.size?:0) > 1) {
                            targetNodes.getPath(targetNodes.last().model)?.reversed()?.map {
                                Vector3(it.model.xx.toFloat(), it.model.yy.toFloat(), it.model.topHeight.h)
                            }?.let {
                                PathComputer.createArrow(it)
                            }
                        }
                    }
                    deadNodes.addAll(targetNodes ?: emptyList())
                    // Done before the hits are marked, so the dead unit's tile counts as empty for
                    // the hits that follow.
                    if (positionChangedList != null && positionChangedList!!.contains(unit).not()) {
                        positionChangedList?.add(unit)
                        unit.tempFloor = source.floor()
                        unit.tempFloor?.content = null
                    }
                    targetNodes?.forEach { target ->
                        if (target.isTarget && target.model.coord != unit.coord) {
                            val addList: java.util.ArrayList<ModelNode>? = markTargetSubMethod(source, target,
                                targetNode, globalIndexTemp + 1, true, null, true, secondaryNode)
                            if (addList != null) {
                                deadNodes.addAll(addList)
                            }
                        }
                    }
                }
            }
        } else {
            if (positionChangedList != null && positionChangedList!!.contains(unit).not()) {
                positionChangedList?.add(unit)
                unit.tempFloor = source.floor()
                unit.tempFloor?.content = null
            }
        }
        return list
    }

    /**
     * Finds the unit affected at origin: the current occupant of its floor, or else the changed
     * model whose content is the origin's tempFloor. Damage, or a debuff that has an arg, against
     * a unit of the caster's own party sets hasDamagedAlly, and any such effect between units sets
     * hasInfluenced. Heals are not looked at here.
     */
    fun checkHasDamageOrHeal(computedInfo: StatChangeInfo?, origin: ModelNode?) {
        if (computedInfo != null) {
            val caster = caster
            val target = if (origin != null && origin.model != null && (origin.model!!.floor()) != null && origin.model!!.floor()!!.content != null) {
                origin.model!!.floor()!!.content
            }
            else if (positionChangedList != null) {
                positionChangedList!!.firstOrNull { it -> (if (origin != null && origin.model != null) origin.model!!.tempFloor else null) == it.content }
            }
            else {
                null
            }
            val isDamaged = computedInfo.isDamaging(target)
            var isDebuffed = false
            if (computedInfo.arg != null) {
                isDebuffed = computedInfo.statChangeType == EStatChangeType.Debuff
            }
            if (isDamaged || isDebuffed) { if (caster is UnitModel && target is UnitModel) {
                if (caster.party != null && caster.party == target.party) {
                    hasDamagedAlly = true
                }
                hasInfluenced = true
            }}
        }
    }
    /**
     * Previews one hit on one node and returns the extra nodes its consequences reach. It works on
     * a copy of info because the hooks and computeTargetInfo overwrite the numbers, so callers
     * reuse one info for every target. It flags the floor by kind of hit, then for a unit handles
     * push, cancellation, ally and heal flags, rolling, activation, UI numbers, predicted death
     * and the icon. Finally the terrain chains recurse with derived infos.
     */
    fun markTargetSubMethod(source: Model?, target: ModelNode, info: StatChangeInfo?, globalIndexTemp: Int,
                            multipleHit: Boolean, pushInfo: StatChangeInfo?, derived: Boolean = false, secondaryInfo: StatChangeInfo? = null)
            : ArrayList<ModelNode> {
        globalIndex = globalIndexTemp

        if (derived) {
            hasInfluenced = true
        }

        val copyInfo = info?.copy()
        val targetModel = target.model
        val unit = target.model.unit()
        val floor = targetModel.floor()
        val device = floor?.deviceOnFloor

        // The source's beforeAct and the unit's beforeComputeHit can adjust the copy before its
        // numbers are computed.
        if (copyInfo != null) {
            source?.beforeAct(unit, floor, copyInfo, true)
            unit?.beforeComputeHit(source, floor, copyInfo, true)
        }
        computeTargetInfo(unit, copyInfo, source)

        val view = unit?.view as? UnitView

        val corpse = floor?.itemModel as? CorpseModel
        val terrain = floor?.waterTerrain
        // Rain or standing water blocks burning and corpse explosion, and enables the lightning
        // spread further down.
        val raining = Global.mc.currentRoom?.climate == Room.EClimate.Rain
        val isWater = (terrain is WaterTerrain) || (terrain is WaterPuddleTerrain)
        val isFire = info?.dmgType == EDmgType.Fire || secondaryInfo?.dmgType == EDmgType.Fire
        val isBurning = isFire && floor?.terrain is GrassTerrain &&  !raining && !isWater
        // Fire explodes a corpse only when dry, and holy damage or healing hallows a non-scrap
        // corpse. Either one, or an ability that targets corpses, is checked below.
        val isExpOnCorpse = isFire && !raining && !isWater && corpse != null

        // Corpse-targeting and scrap-targeting abilities are recognized by the containType string
        // of either the range info or the splash info.
        val corpseTarget = (this.ability.info?.rangeInfo?.containType == "Corpse" ||
                this.ability.info?.splashInfo?.containType == "Corpse")
        val scrapTarget = (this.ability.info?.rangeInfo?.containType == "Scrap" ||
                this.ability.info?.splashInfo?.containType == "Scrap")
        val isWaterDamage = info?.dmgType == EDmgType.Ice || secondaryInfo?.dmgType == EDmgType.Ice
        val isIceHit = isWaterDamage && isWater
        val isIcePuddle = (terrain is WaterPuddleTerrain) && isFire
        val isWaterHit = info?.statChangeType == EStatChangeType.Water
        val isGrassHit = info?.statChangeType == EStatChangeType.Grass
        val isPoisonHit = info?.arg == "PoisonCloud" || secondaryInfo?.arg == "PoisonCloud"

        // The lightning icon is shown only for derived lightning, which means the spread copies
        // made further down.
        val isLightningDamage = info?.dmgType == EDmgType.Lightning && info.derived
        val isHolyDamaging = info?.dmgType == EDmgType.Holy || info?.statChangeType == EStatChangeType.Healing ||
                secondaryInfo?.dmgType == EDmgType.Holy || secondaryInfo?.statChangeType == EStatChangeType.Healing

        val isHallow = isHolyDamaging && corpse != null && !corpse.isScrap
        // Attacks on a tile with a destructible device always count as influence.
        val isDemolished = info?.isAttack() == true && floor?.deviceOnFloor?.destructible() == true

        val nodes = ArrayList<ModelNode>()
        // Exactly one floor treatment applies, checked in this order: grass, ice on water, burning
        // grass, fire on a puddle, derived lightning, water, poison cloud, and otherwise attack or
        // non-attack depending on whether the info is negative.
        floor?.view?.let { (it as FloorView).isTarget = true }
        if (isGrassHit) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Grass)
                (it as FloorView).isNonAttackTarget = true
            }
            hasInfluenced = true
        }
        else if (isIceHit) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Ice)
            }
            floor?.let { (it.view as FloorView?)?.isAttackTarget = true }
            hasInfluenced = true
        }
        else if (isBurning) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Fire)
            }
            floor?.let { (it.view as FloorView?)?.isAttackTarget = true }
            hasInfluenced = true
        }
        else if (isIcePuddle) {
            hasInfluenced = true
        }
        else if (isLightningDamage) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Lightning)
            }
            floor?.let { (it.view as FloorView?)?.isAttackTarget = true }
            hasInfluenced = true
        }
        else if (isWaterHit) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Water)
                (it as FloorView).isNonAttackTarget = true
            }
            hasInfluenced = true
        }
        else if (isPoisonHit) {
            floor?.view?.let {
                PathComputer.showIcon(it.model, PathComputer.EIconType.Poison)
            }
            floor?.let { (it.view as FloorView?)?.isAttackTarget = true }
            hasInfluenced = true
        }
        else {
            floor?.view?.let {
                if (info?.isNegative() == true) {
                    (it as FloorView).isAttackTarget = true
                }
                else {
                    (it as FloorView).isNonAttackTarget = true
                }
            }
        }
        if (isDemolished) {
            hasInfluenced = true
        }
        // Touching a corpse that belongs to a current or former player party member raises
        // hasAllyRemoveCorpse; any other corpse, or no corpse at all, counts as influence.
        if (isExpOnCorpse || isHallow || corpseTarget) {
            if (corpse != null) {
                if (corpse.unit?.isOrWasPlayerPartyMember() == true) {
                    hasAllyRemoveCorpse = true
                }
                else {
                    hasInfluenced = true
                }
            }
            else {
                hasInfluenced = true
            }
        }

        // Everything below needs a unit on the tile; a bare tile goes on to the device and terrain
        // handling.
        if (unit != null) {
            if (unit.getPerksToRemove(info) != null) {
                hasPerkRemoved = true
            }
            val uView = unit.view as? UnitView
            // Push distance is the push amount, or 25 for rolling obstacles. The direction runs
            // from source to the unit, or to the primary target when the primaryTargetDirection
            // arg is true, and pull reverses it. Pushes are previewed only for single-target hits.
            pushInfo?.let {
                val maxDistance = if (unit is ObstacleModel) {
                    if (unit.roll) { 25 } else { it.amount }
                } else { it.amount }
                var dir = if (it.args?.get("primaryTargetDirection") != null &&
                    it.args!!["primaryTargetDirection"]!!.toBoolean() && this.primaryTarget?.pos != null) {
                    source?.pos?.directionTo(this.primaryTarget!!.pos)
                }
                else {
                    source?.pos?.directionTo(unit.pos)
                }
                if (it.args?.get("pull") != null && it.args!!["pull"]!!.toBoolean()) {
                    dir = dir?.opposite()
                }
                if (dir != null && !multipleHit) {
                    computePush(unit, dir, false, maxDistance, nodes, globalIndexTemp + 1)
                }
            }
            if (copyInfo != null) {
                source?.onAct(unit, copyInfo, true, this)
                floor?.onHit(source, unit, floor, copyInfo, true, this)
            }
            // A hook cancelled the hit, so nothing after it is previewed: no flags, activation,
            // numbers, death, icon or chains.
            if (copyInfo?.result == CStatChange.EResult.CANCELED) {
                return nodes
            }
            val isDamaged = copyInfo?.isDamaging(unit) == true
            val isHealed = copyInfo?.amount?.let {
                if (it > 0 && copyInfo.statChangeType == EStatChangeType.Healing) true else false } ?: false
            if (isHealed) {
                hasHealed = true
            }
            val isBuffing = copyInfo?.let {
                it.statChangeType in arrayOf(EStatChangeType.Buff, EStatChangeType.Debuff, EStatChangeType.Restrict) } ?: false
            val isDebuffing = copyInfo?.let {
                it.statChangeType in arrayOf(EStatChangeType.Buff, EStatChangeType.Debuff, EStatChangeType.Restrict) } ?: false
            // Both the primary and the secondary info are checked for harm to allies.
            checkHasDamageOrHeal(copyInfo, target)
            checkHasDamageOrHeal(secondaryInfo, target)
            // A rolling obstacle hit by non-blight damage without a push rolls away from the
            // source, up to 25 tiles.
            if (pushInfo == null && unit is ObstacleModel && unit.roll && unit.hp > 0 &&
                source != null && isDamaged && copyInfo?.dmgType != EDmgType.Blight) {
                val rolledNodes = ArrayList<ModelNode>()
                computePush(unit, source.dirTo(unit), false, 25, rolledNodes, globalIndexTemp + 1)
                nodes.addAll(rolledNodes)
            }
            // Activation follows non-blight damage, or any node of a non-derived Activate ability;
            // derived hits trigger it only in recursive mode.
            if ((isDamaged && copyInfo?.dmgType != EDmgType.Blight) ||
                (!derived && this.ability.getPrimaryStatChangeInfo()?.statChangeType == EStatChangeType.Activate)) {
                if (recursive || !derived) {
                    showActivationIfPossible(unit, copyInfo, globalIndexTemp + 1, if (source is UnitModel) source else null)
                            ?.let { nodes.addAll(it) }
                }
            }
            if ((isDamaged || isHealed || isBuffing) && copyInfo != null) {
                setInfoAmount(unit, source, copyInfo, false)
            }
            if (copyInfo != null) {
                source?.afterAct(unit, copyInfo, true)
                unit.afterHit(source, copyInfo, true)
            }
            // Read after setInfoAmount, so it already includes this hit. For example, HP 10 with
            // an earlier 6 and now 5 gives 11, which is enough to predict death.
            val damage = uView?.ui?.possibleDamage ?: 0

            // Death is predicted for explosive obstacles on any non-blight, non-System damage, and
            // for other units once accumulated damage reaches their HP. deadList keeps each unit
            // to one showFalling preview and feeds markTarget's later death pass.
            if (isDamaged && copyInfo?.dmgType != EDmgType.Blight &&
                ((unit.unitType == EUnitType.OBS_EXPLOSIVE && copyInfo?.statChangeType != EStatChangeType.System) ||
                        (unit.unitType != EUnitType.OBS_EXPLOSIVE && damage >= unit.getHP())) &&
                (recursive || !derived)) {
                if (deadList == null) {
                    deadList = ArrayList<UnitModel>()
                }
                if (deadList!!.contains(unit).not()) {
                    deadList!!.add(unit)
                    showFalling(unit, source, globalIndexTemp + 1)
                            ?.let { nodes.addAll(it) }
                }
            }
            // When the unit is damaged, the icon depends on its type: immune for indestructible
            // obstacles and for blight on destructible or explosive ones; dead for explosives and
            // for destructible obstacles the hit finishes; attack for other destructible hits and
            // for characters; operate for devices.
            val iconType =
                if (isDamaged) {
                    when (unit.unitType) {
                        EUnitType.OBS_INDEST -> PathComputer.EIconType.Immune
                        EUnitType.OBS_DEST -> {
                            if (copyInfo?.dmgType == EDmgType.Blight) {
                                PathComputer.EIconType.Immune
                            }
                            else {
                                if (damage >= unit.getHP()) {
                                    PathComputer.EIconType.Dead
                                }
                                else {
                                    PathComputer.EIconType.Attack
                                }
                            }
                        }
                        EUnitType.OBS_EXPLOSIVE -> if (copyInfo?.dmgType == EDmgType.Blight) {
                            PathComputer.EIconType.Immune
                        } else {
                            PathComputer.EIconType.Dead
                        }
                        EUnitType.DEVICE -> PathComputer.EIconType.Operate
                        EUnitType.CHAR -> PathComputer.EIconType.Attack
                        else -> PathComputer.EIconType.Empty
                    }
                }
                else {
                    PathComputer.EIconType.Empty
                }
            // The primary target's icon goes through Global.vc.setActionIcon; every other unit
            // gets a path icon.
            if (unit.coord == this.primaryTarget?.coord) {
                Global.vc.setActionIcon(unit, iconType)
            }
            else {
                PathComputer.showIcon(unit, iconType)
            }
        } else if (device != null && !derived) {
            // A device alone on the tile is only activated, and only by non-derived Activate
            // abilities.
            if (this.ability.getPrimaryStatChangeInfo()?.statChangeType == EStatChangeType.Activate &&
                (recursive || !derived)) {
                showActivationIfPossible(device, copyInfo, globalIndexTemp + 1,
                        if (source is UnitModel) source else null)
                        ?.let { nodes.addAll(it) }
            }
        }

        // Non-derived fire on a floor with an unlit PoisonCloud ignites nearby poison floors.
        // fireHit marks each cloud as lit so the chain ends, and the floors go into
        // positionChangedList so restoreModels resets fireHit afterwards.
        floor?.let { fl ->
            val poisonable = fl.perks?.firstOrNull { it.name == "PoisonCloud" } as? PoisonCloud
            if (poisonable != null && copyInfo?.dmgType == EDmgType.Fire &&
                    copyInfo.derived == false && !poisonable.fireHit) {
                val ben = PoisonCloud.findNearPoisonTerrain(fl)
                ben?.let {
                    hasInfluenced = true
                    poisonable.fireHit = true
                    nodes.addAll(it)
                    it.forEach { node ->
                        (node?.model?.perks?.firstOrNull { it.name == "PoisonCloud" } as? PoisonCloud)?.fireHit = true
                        if (positionChangedList == null ) {
                            positionChangedList = SnapshotArray<Model>(Model::class.java)
                        }
                        positionChangedList?.add(node.model)
                        val dmgInfo = PoisonCloud.fireDmgInfo
                        markTargetSubMethod(source, node, dmgInfo, globalIndexTemp + 1, true,
                            null, derived = false)?.let { nodes.addAll(it) }
                    }
                }
            }
        }


        // Non-derived lightning on a wet or rained-on floor spreads to the floors
        // findNearWaterTerrainToZap returns, at half the amount (12 becomes 6). The copies are
        // derived, so they cannot spread again.
        floor?.let { fl ->
            if (copyInfo != null && (raining || isWater)) {
                val lho = if (copyInfo.dmgType == EDmgType.Lightning && !copyInfo.derived) {
                    fl.findNearWaterTerrainToZap(source)
                }
                else {
                    null
                }
                lho?.let {
                    hasInfluenced = true
                    val derivedCopyInfo = StatChangeInfo().apply {
                        statChangeType = EStatChangeType.Damaging
                        dmgType = EDmgType.Lightning
                        accuracy = 100
                        amount = copyInfo.amount / 2
                        this.derived = true
                    }
                    nodes.addAll(it)
                    it.forEach { node ->
                        markTargetSubMethod(source, node, derivedCopyInfo, globalIndexTemp + 1, true,
                                null, derived = false)?.let { nodes.addAll(it) }
                    }
                }
            }
        }

        // Any hit on a corpse records whose corpse it is. Non-derived dark damage that is not
        // healing then strikes the floors findNearCorpse returns, at 4/3 of the amount (12 becomes
        // 16), again as derived copies.
        if (copyInfo != null && corpse != null) {
            if (corpse.unit!!.isOrWasCurrentPartyMember()) {
                hasAllyCorpse = true
            }
            else { hasEnemyCorpse = true }
            val favoredBane = if (copyInfo.dmgType == EDmgType.Dark &&
                        copyInfo.statChangeType != EStatChangeType.Healing && !copyInfo.derived) {
                floor!!.findNearCorpse(floor)
            }
            else {
                null
            }
            favoredBane?.let {
                hasInfluenced = true
                val derivedCopyInfo = StatChangeInfo().apply {
                    statChangeType = EStatChangeType.Damaging
                    dmgType = EDmgType.Dark
                    accuracy = 100
                    amount = copyInfo.amount * 4 / 3
                    this.derived = true
                }
                nodes.addAll(it)
                it.forEach { node ->
                    markTargetSubMethod(source, node, derivedCopyInfo, globalIndexTemp + 1, true,
                            null, derived = false)?.let { nodes.addAll(it) }
                }
            }
        }
        // Callers add these nodes to their own lists; the node that was hit is not included.
        return nodes
    }

    /**
     * Undoes provisional moves newest first. Each unit with a tempFloor leaves its current floor
     * if that floor holds it, then returns to tempFloor with its coordinates and height. Other
     * entries only have their PoisonCloud's fireHit cleared. The list is then emptied.
     */
    fun restoreModels() {
        positionChangedList?.let { positionChangedList ->
            for (i in positionChangedList.size-1 downTo 0) {
                val model = positionChangedList[i]
                if (model is UnitModel && model.tempFloor != null) {
                    val current = model.floor()
                    if (current?.content == model) { current?.content = null }
                    model.tempFloor?.let { temp ->
                        temp.content = model
                        model.xx = temp.xx
                        model.yy = temp.yy
                        model.pos.zz = Height(temp.topHeight)
                    }
                    model.tempFloor = null
                }
                else {
                    val cloud = model?.perks?.firstOrNull { it.name == "PoisonCloud" } as? PoisonCloud
                    cloud?.fireHit = false
                }
            }
        }
        positionChangedList?.clear()
    }
    /**
     * Picks the warning for the current marks; the first match wins. The order is: setting off, a
     * move onto a floor corrupted until next turn, resurrection with no ally corpse, removal of an
     * ally corpse, hitting an ally, an aggressive skill that influenced and healed nothing, a
     * perk-removal-only skill that removed none, and then a floor trap.
     */
    fun needConfirm(): TargetWarning {
        val isResurrection = ability.getPrimaryStatChangeInfo()?.statChangeType == EStatChangeType.Resurrect
        // With the confirm setting off, nothing ever warns, whatever the flags say.
        if (Settings.setting?.toggleConfirmAction != true) { return TargetWarning.NoWarning }
        if (ability.info.abilityType == EAbilityType.Move) {
            (primaryTarget as? FloorModel)?.let { floor ->
                if (floor.corruptedUntilNextTurn()) {
                    return TargetWarning.MoveToCorruptedRoom
                }
            }
        }
        return if (isResurrection && hasAllyCorpse.not()) TargetWarning.NoAllyCorpse
        else if (isResurrection.not() && hasAllyRemoveCorpse) TargetWarning.HasAllyCorpseRemove
        else if (hasDamagedAlly) TargetWarning.HasDamagedAlly
        else if (ability.info.abilityType.isAgressiveSkill && hasInfluenced.not() && hasHealed.not()) {
            // An item-breaking skill is fine as long as any node's unit has a slot that
            // getBreakableSlot accepts for its arg.
            val breakItem = ability.getPrimaryStatChangeInfo()?.statChangeType == EStatChangeType.BreakItem
            if (breakItem) {
                val itemBreaker = ability.getPrimaryStatChangeInfo()!!.arg
                targetList?.forEach { node ->
                    val answer = node.model?.unit()?.getBreakableSlot(itemBreaker)
                    if (answer != null) {
                        return TargetWarning.NoWarning
                    }
                }
                return TargetWarning.HasNoTarget
            }
            return TargetWarning.HasNoTarget
        }
        else if (ability.info.removePerkOnlySkill() && hasPerkRemoved.not()) {
            return TargetWarning.HasNoTarget
        }
        else if (hasFloorTrap) {
            return TargetWarning.HasFloorTrap
        } else {
            return TargetWarning.NoWarning
        }
    }
    /**
     * Two-step confirmation: the first call with a warning shows it and sets confirmed, and the
     * next call runs toApply. markTarget clears confirmed, so changing the target asks again.
     * Removing an ally corpse warns only when the AllyCorpseVanish difficulty element is active.
     */
    fun confirmAction(toApply:() -> Unit) {
        when (needConfirm()) {
            TargetWarning.HasNoTarget -> {
                if (confirmed) {
                    toApply()
                }
                else {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_no_effect"))
                    confirmed = true
                }
            }
            TargetWarning.MoveToCorruptedRoom -> {
                if (confirmed) {
                    toApply()
                }
                else {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_move_to_corrupted_room"))
                    confirmed = true
                }
            }
            TargetWarning.NoAllyCorpse -> {
                if (confirmed) {
                    toApply()
                }
                else {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_no_ally_corpse"))
                    confirmed = true
                }
            }
            TargetWarning.HasAllyCorpseRemove -> {
                if (Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) && !confirmed) {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_has_ally_corpse_remove"))
                    confirmed = true
                } else {
                    toApply()
                }
            }
            TargetWarning.HasDamagedAlly -> {
                if (confirmed) {
                    toApply()
                }
                else {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_ally_hit"))
                    confirmed = true
                }
            }
            TargetWarning.HasFloorTrap -> {
                if (confirmed) {
                    toApply()
                }
                else {
                    MessageManager.showWarningMessage(I18NManager.getBundle("confirm_trap"))
                    confirmed = true
                }
            }
            TargetWarning.NoWarning -> { toApply() }
        }
    }

    /**
     * Highlights walkable range tiles: target nodes get inRange. When drawBdry is set, each node
     * at least minRange away draws a blue edge on every side whose neighbouring coordinate is
     * missing from rangeList, which outlines the range.
     */
    fun markArea(drawBdry: Boolean = true) {
        if (!rangeMarked) {
            rangeMarked = true
            // Only walkable floors are highlighted, but the outline test below looks up the full
            // rangeList.
            val targets = rangeList?.toList()?.filter { (it.model as? FloorModel)?.isWalkable() == true }
            targets?.forEach {
                val model = it.model?.floor() ?: return@forEach
                if (it.isTarget) {
                    (model.view as FloorView?)?.inRange = true
                }
                // Example: a node with only one neighbour in the list draws its other three edges.
                if (drawBdry && it.distance >= ability.minRange()) {
                    for (i in 0 until 4) {
                        val dir = ModelDir.get(i)
                        val coord = it.model!!.coord + dir
                        val node: ModelNode? = rangeList?.firstOrNull { target ->
                            target.model?.coord == coord
                        }
                        if (node == null) {
                            (model.view as FloorView).drawBlueBdry[dir.toDir().ordinal] = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Same drawing for secondaryList, without the walkable filter. It shares rangeMarked, so it
     * does nothing if another area marker has already run.
     */
    fun markSecondaryArea(drawBdry: Boolean = true) {
        if (!rangeMarked) {
            rangeMarked = true
            val targets = secondaryList?.toList()
            targets?.forEach {
                val model = it.model?.floor() ?: return@forEach
                if (it.isTarget) {
                    (model.view as FloorView?)?.inRange = true
                }
                if (drawBdry && it.distance >= ability.minRange()) {
                    for (i in 0 until 4) {
                        val dir = ModelDir.get(i)
                        val coord = it.model!!.coord + dir
                        val node: ModelNode? = secondaryList?.firstOrNull { target ->
                            target.model?.coord == coord
                        }
                        if (node == null) {
                            (model.view as FloorView).drawBlueBdry[dir.toDir().ordinal] = true
                        }
                    }
                }
            }
        }
    }
    /**
     * Move preview: walkable target tiles only get inMoveRange, with no outline.
     */
    fun markMoveArea() {
        if (!rangeMarked) {
            rangeMarked = true
            val targets = rangeList?.filter { (it.model as? FloorModel)?.isWalkable() == true }
            targets?.forEach {
                val model = it.model?.floor() ?: return@forEach
                if (it.isTarget) {
                    (model.view as FloorView?)?.inMoveRange = true
                }
            }
        }
    }
    /**
     * Attack preview: target tiles holding a unit that is not the caster's ally are flagged.
     * Walkable tiles from minRange outward get inAttackRange, with a red edge on each side whose
     * neighbour is not a walkable range tile.
     */
    fun markBasicAttackArea() {
        if (!rangeMarked) {
            rangeMarked = true
            val targets = rangeList?.filter { (it.model as? FloorModel)?.isWalkable() == true }
            targets?.forEach {
                val model = it.model?.floor()
                val occupier = it.model?.content as? UnitModel
                if (it.isTarget && occupier != null) {
                    val caster = caster as UnitModel?
                    if (caster != null && caster.isAlly(occupier).not() && model != null) {
                        (model.view as FloorView?)?.isTarget = true
                    }
                }
                if (it.distance >= (ability.minRange())) {
                    (model?.view as FloorView).inAttackRange = true
                    for (i in 0 until 4) {
                        val dir = ModelDir.get(i)
                        val coord = it.model!!.coord + dir
                        val node: ModelNode? = targets.firstOrNull { target ->
                            target.model.coord == coord
                        }
                        if (node == null) {
                            (model?.view as FloorView).drawRedBdry[dir.toDir().ordinal] = true
                        }
                    }
                }
            }
        }
    }
    /**
     * Clears every highlight any area marker may have set, on both rangeList and secondaryList; it
     * does nothing unless an area was marked.
     */
    fun unMarkArea() {
        if (rangeMarked) {
            rangeMarked = false
            rangeList?.forEach { target ->
                if (target.isTarget) {
                    target.model?.floor()?.let {
                        it.view?.let { view ->
                            (view as FloorView).inRange = false
                            view.inMoveRange = false
                            view.isTarget = false
                        }
                    }
                }
                (target.model?.view as? FloorView)?.inAttackRange = false
                for (i in 0 until 4) {
                    (target.model?.view as? FloorView)?.drawBlueBdry?.set(i, false)
                }
                for (i in 0 until 4) {
                    (target.model?.view as? FloorView)?.drawRedBdry?.set(i, false)
                }
            }
            secondaryList?.forEach { target ->
                if (target.isTarget) {
                    target.model?.floor()?.let {
                        it.view?.let { view ->
                            (view as FloorView).inRange = false
                            view.inMoveRange = false
                            view.isTarget = false
                        }
                    }
                }
                (target.model?.view as? FloorView)?.inAttackRange = false
                for (i in 0 until 4) {
                    (target.model?.view as? FloorView)?.drawBlueBdry?.set(i, false)
                }
                for (i in 0 until 4) {
                    (target.model?.view as? FloorView)?.drawRedBdry?.set(i, false)
                }
            }
        }
    }

    /**
     * Highlights where a delayed effect will land, building targetInfoList only if it is null.
     * Penetrating shots that ignore obstacles collect the penetrated floors and add the splash
     * around the primary target; plain penetrating shots collect only the penetrated floors. Other
     * shots use the targeting type's splash computer when the splash contains empty tiles or
     * chains, and otherwise a walk with all contain flags on. Target nodes and the primary
     * target's floor get isLateRange.
     */
    fun markLateTarget() {
        targetMarked = true
        val level = ability.level
        // This local shadows the raged field, so the ability's own raged value is used here.
        val raged = ability.raged
        if (targetInfoList == null) {
            if (ability.info.projType == EProjectileType.LinePenetrateIgnoreObs) {
                targetInfoList = arrayListOf()
                PathComputer.checkColliedPenetrateFloor(targetInfoList, true)
                targetInfoList?.let { target ->
                    val addList = when (ability.info.splashInfo.targetingType) {
                        TargetingType.Walk, TargetingType.Ignore, TargetingType.Cross, TargetingType.PathToCaster,
                        TargetingType.PathToTarget, TargetingType.Arrow, TargetingType.Chain ->
                            WalkTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)

                        TargetingType.AllFloors ->
                            AllFloorsComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)

                        TargetingType.IgnoreAbsHeight ->
                            IgnoreAbsHeightTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)

                        TargetingType.Line ->
                            LineTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)

                        TargetingType.Horizontal -> HorizontalTargetComputer.computeRange(
                            caster as UnitModel, this.primaryTarget!!,
                            null, ability.info.splashInfo, ability.level, raged
                        )

                        TargetingType.OneWayLine -> OneWayLineRangeComputer.computeRange(
                            caster as UnitModel, this.primaryTarget!!,
                            null, ability.info.splashInfo, ability.level, raged
                        )

                        // Random splashes pass true for the ally, enemy, obstacle and empty
                        // contain flags, so any kind of tile counts.
                        TargetingType.Random, TargetingType.RandomFromCenter -> {
                            val splash = ability.info.splashInfo
                            IgnoreTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, splash.allyPass, splash.enemyPass, splash.obsPass, splash.emptyPass,
                                splash.wallPass, true, true, true, splash.casterExclude,
                                true, splash.wallContain, splash.originContain, splash.minRange,
                                splash.maxRange(level, raged), Height(splash.minHeight(level)), Height(splash.maxHeight(level)),
                                splash.heightFromOrigin, splash.getHittingTime(level), splash.rectangular(level),
                                splash.containType, splash.pitContain)
                        }
                    }
                    target.addAll(addList)
                }
            }
            else if (ability.info.projType == EProjectileType.LinePenetrate) {
                targetInfoList = arrayListOf()
                PathComputer.checkColliedPenetrateFloor(targetInfoList, false)
            }
            else {
                val splashInfo = ability.info.splashInfo
                if (splashInfo.emptyContain || splashInfo.targetingType == TargetingType.Chain) {
                    targetInfoList = when (ability.info.splashInfo.targetingType) {
                        TargetingType.Walk, TargetingType.Ignore, TargetingType.Cross, TargetingType.PathToCaster,
                        TargetingType.PathToTarget, TargetingType.Arrow, TargetingType.Chain, TargetingType.IgnoreAbsHeight ->
                            WalkTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)
                        TargetingType.AllFloors ->
                            AllFloorsComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)
                        TargetingType.Line ->
                            LineTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, ability.info.splashInfo, ability.level, raged)
                        TargetingType.Horizontal -> HorizontalTargetComputer.computeRange(
                            caster as UnitModel, this.primaryTarget!!,
                            null, ability.info.splashInfo, ability.level, raged
                        )

                        TargetingType.OneWayLine -> OneWayLineRangeComputer.computeRange(
                            caster as UnitModel, this.primaryTarget!!,
                            null, ability.info.splashInfo, ability.level, raged
                        )
                        TargetingType.Random, TargetingType.RandomFromCenter -> {
                            val splash = ability.info.splashInfo
                            IgnoreTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                                null, splash.allyPass, splash.enemyPass, splash.obsPass, splash.emptyPass,
                                splash.wallPass, true, true, true, splash.casterExclude,
                                true, splash.wallContain, splash.originContain, splash.minRange,
                                splash.maxRange(level, raged), Height(splash.minHeight(level)), Height(splash.maxHeight(level)),
                                splash.heightFromOrigin, splash.getHittingTime(level), splash.rectangular(level),
                                splash.containType, splash.pitContain)
                        }
                    }
                }
                else {
                    // The contain flags are forced true here too, while the caster exclusion and
                    // the wall flag come from the splash info.
                    targetInfoList = WalkTargetComputer.computeRange(caster as UnitModel, this.primaryTarget!!,
                        null, splashInfo.allyPass, splashInfo.enemyPass, splashInfo.obsPass, splashInfo.emptyPass, splashInfo.wallPass,
                        true, true, true, splashInfo.casterExclude, true, splashInfo.wallContain,
                        splashInfo.originContain, splashInfo.minRange, splashInfo.maxRange(level, raged),
                        Height(splashInfo.minHeight(level)), Height(splashInfo.maxHeight(level)), splashInfo.heightFromOrigin,
                        splashInfo.getHittingTime(level), splashInfo.rectangular(level), splashInfo.containType, splashInfo.pitContain)
                }
            }
        }
        targetInfoList?.let { target ->
            target.forEach {
                if (it.isTarget) {
                    (it.model?.floor())?.let {
                        (it.view as FloorView?)?.isLateRange = true
                    }
                }
            }
        }
        (primaryTarget?.floor()?.view as? FloorView)?.isLateRange = true
    }

    /**
     * Removes isLateRange from the floors markLateTarget flagged; targetInfoList is kept, so the
     * next markLateTarget reuses it.
     */
    fun clearLateMarks() {
        targetInfoList?.forEach {
            val view = it.model?.floor()?.view
            if (view is FloorView) {
                view.isLateRange = false
            }
        }
        (primaryTarget?.floor()?.view as? FloorView)?.isLateRange = false
    }

    /**
     * Writes computed numbers into info in place, which is why callers pass copies. amount gets
     * the minimum and amountMax the maximum, along with accuracy, crit, block, dodge and
     * guardability, all from StatChangeComputer for this target and source; a null info is
     * ignored.
     */
    fun computeTargetInfo(modelToSet: UnitModel?,
                          info: StatChangeInfo?,
                          source: Model?
    ) {
        if (info == null) { return }
        // Only the primary target, and only while primaryTargetCovered is set, is treated as
        // primary for accuracy.
        val isPrimary = if (modelToSet?.coord == primaryTarget?.coord) primaryTargetCovered else false
        val amountMin = StatChangeComputer.getMinAmount(modelToSet, source, info)
        val amountMax = StatChangeComputer.getMaxAmount(modelToSet, source, info)
        val accuracy = StatChangeComputer.getAcc(modelToSet, source, info, isPrimary)
        val crit = StatChangeComputer.getCrit(modelToSet, source, info)
        val block = StatChangeComputer.getBlock(modelToSet, source, info)
        info.accuracy = accuracy
        info.amount = amountMin
        info.amountMax = amountMax
        info.crit = crit
        info.block = block
        info.dodge = StatChangeComputer.getDodge(modelToSet, source, info)
        info.guardable = StatChangeComputer.isGuardable(modelToSet, source, info)
    }
    /**
     * Shows the primary target info panel for one model. The arg falls back to the conditional
     * one, and derived is stamped from this instance. System changes show nothing; units are shown
     * unless they are explosive or destructible obstacles or devices, and floors are shown only
     * with a FloorView.
     */
    fun setTargetInfo(modelToSet: Model?, info: StatChangeInfo?, secondaryInfo: StatChangeInfo?, level: Int) {
        val isPrimary = modelToSet?.coord == primaryTarget?.coord
        // The level parameter is shadowed, so the ability's own level is what gets shown.
        val level = this.ability.level
        if (info != null) {
            info.arg = info.arg ?: info.getArgFromConditional(modelToSet)
            info.derived = derived
            if (info.statChangeType != EStatChangeType.System) {
                if (modelToSet is UnitModel && modelToSet.unitType != EUnitType.OBS_EXPLOSIVE &&
                        modelToSet.unitType != EUnitType.OBS_DEST &&
                        modelToSet.unitType != EUnitType.DEVICE) {
                    (modelToSet.view as? UnitView)?.let {
                        Global.hud?.primaryTargetInfo?.showInfo(modelToSet, this.caster, info, secondaryInfo, level)
                    }
                }
                else if (modelToSet is FloorModel) {
                    (modelToSet.view as? FloorView)?.let {
                        Global.hud?.primaryTargetInfo?.showInfo(modelToSet, this.caster, info, secondaryInfo, level)
                    }
                }
            }
        }
    }

    fun removeTargetInfos() {
        Global.hud?.primaryTargetInfo?.release()
    }

    /**
     * Always releases the HUD infos. View flags on targetInfoList and penetratedList are cleared
     * only when targetMarked is set, while the primary and secondary target floors and their
     * occupants are reset on every call.
     */
    fun unMarkTargets() {
        Global.hud?.primaryTargetInfo?.release()
        Global.hud?.clearTargetInfos()
        if (targetMarked) {
            targetMarked = false
            activatedModelList?.clear()
            // Resets the floor flags and the unit preview numbers that markTargetSubMethod and
            // setInfoAmount built up, so the next preview starts from zero.
            targetInfoList?.forEach {
                (it.model?.floor())?.let {
                    (it.view)?.let {
                        (it as FloorView).isTarget = false
                        it.isAttackTarget = false
                        it.isNonAttackTarget = false
                    }
                }
                (it.model?.floor())?.content?.let {
                    it.view?.let { view ->
                        val unitView = view as UnitView
                        unitView.isTarget = false
                        unitView.ui?.let {
                            it.possibleDamage = 0
                            it.possibleAccuracy = 0
                            it.showPerkAdded = false
                        }
                    }
                }
            }
            penetratedList?.forEach { node ->
                if (node.isTarget) {
                    (node.model?.floor())?.let {
                        (it.view)?.let { it as FloorView }?.isTarget = false
                    }
                    (node.model?.floor())?.content?.let {
                        it.view?.let { view ->
                            val unitView = view as UnitView
                            unitView.isTarget = false
                            unitView.ui?.let {
                                it.possibleDamage = 0
                                it.possibleAccuracy = 0
                            }
                        }
                    }
                }
            }
        }
        (primaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isTarget = false
            }
        }
        (primaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isAttackTarget = false
            }
        }
        (primaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isNonAttackTarget = false
            }
        }
        primaryTarget?.floor()?.content?.let {
            it.view?.let { view ->
                val unitView = view as UnitView
                unitView.isTarget = false
                unitView.ui?.let {
                    it.possibleDamage = 0
                    it.possibleAccuracy = 0
                }
            }
        }
        (secondaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isTarget = false
            }
        }
        (secondaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isAttackTarget = false
            }
        }
        (secondaryTarget?.floor())?.let {
            (it.view)?.let {
                (it as? FloorView)?.isNonAttackTarget = false
            }
        }
        secondaryTarget?.floor()?.content?.let {
            it.view?.let { view ->
                val unitView = view as UnitView
                unitView.isTarget = false
                unitView.ui?.let {
                    it.possibleDamage = 0
                    it.possibleAccuracy = 0
                }
            }
        }
    }

    fun markMovePath(xIn: Int, yIn: Int) {
    }

    /**
     * Main preview pass for the primary target, or for the secondary one when secondary is set. It
     * resets flags and old marks and collects targetInfoList, reusing targetList when one is
     * given. It marks penetrated and splash nodes, previews a move, device activations and deaths,
     * and appends every consequence to targetInfoList. It then undoes the provisional moves and
     * fills the HUD info for a single target or a push.
     */
    fun markTarget(markBasicAttackAreaNeeded: Boolean = false, secondary: Boolean = false) {
        confirmed = false
        hasDamagedAlly = false
        hasFloorTrap = false
        hasInfluenced = false
        hasAllyCorpse = false
        hasAllyRemoveCorpse = false
        hasEnemyCorpse = false
        hasHealed = false
        hasPerkRemoved = false
        MessageManager.removeWarningMessage()

        // Chain indexes restart here: direct hits use 1, and each consequence uses one more.
        globalIndex = 1
        // Clears the previous preview first, which also leaves targetMarked false so the pass
        // below runs.
        unMarkTargets()
        if (markBasicAttackAreaNeeded) {
            markBasicAttackArea()
        }
        Global.hud?.clearTargetInfos()
        Global.cm.runningTerrains.clear()
        val level = ability.level
        val raged = (ability.raged)
        val primaryInfo = ability.getPrimaryStatChangeInfo()
        // Copies are used for the HUD numbers; the marking calls pass the originals, which
        // markTargetSubMethod copies itself.
        val targetInfo: StatChangeInfo? = primaryInfo?.copy()
        val penetratedInfo = ability.getPenetratedStatChangeInfo()
        var infoPenetrated: StatChangeInfo? = penetratedInfo?.copy()
        val secondaryInfo = ability.getSecondaryStatChangeInfo()
        val infoForSecondTarget: StatChangeInfo? = secondaryInfo?.copy()
        val pushInfo: StatChangeInfo? = ability.getPushInfo()
        val toTarget = if (secondary) secondaryTarget else primaryTarget
        // Runs only once per marking; unMarkTargets, or a new targetList or secondaryList, clears
        // targetMarked.
        if (targetMarked == false && toTarget != null) {
            // Moves left over from an earlier pass are dropped, so the list only records this
            // pass.
            positionChangedList?.clear()
            targetMarked = true

            targetInfoList = when(ability.info.splashInfo.targetingType) {

                TargetingType.Walk, TargetingType.Ignore, TargetingType.Cross, TargetingType.PathToCaster, TargetingType.PathToTarget,
                TargetingType.Arrow, TargetingType.Chain, TargetingType.IgnoreAbsHeight, TargetingType.Line -> {
                    // A list already supplied through targetList is copied instead of recomputed;
                    // OneWayLine and the random types always recompute.
                    if (targetList != null) {
                        ArrayList<ModelNode>(this.targetList)
                    }
                    else {
                        WalkTargetComputer.computeRange(caster as UnitModel, toTarget,
                            null, ability.info.splashInfo, ability.level, raged)
                    }
                }

                TargetingType.AllFloors -> {
                    if (this.targetList != null) {
                        ArrayList<ModelNode>(this.targetList)
                    }
                    else {
                        AllFloorsComputer.computeRange(caster as UnitModel, toTarget,
                            null, ability.info.splashInfo, ability.level, raged)
                    }
                }

                TargetingType.Horizontal -> {
                    if (this.targetList != null) {
                        ArrayList<ModelNode>(this.targetList)
                    }
                    else {
                        HorizontalTargetComputer.computeRange(caster as UnitModel, toTarget, null, ability.info.splashInfo, ability.level, raged)
                    }
                }

                TargetingType.OneWayLine -> {
                    OneWayLineRangeComputer.computeRange(caster as UnitModel, toTarget, null, ability.info.splashInfo, ability.level, raged)
                }

                TargetingType.Random, TargetingType.RandomFromCenter -> {
                    val splash = ability.info.splashInfo
                    val floor = caster?.floor()
                    // RandomFromCenter draws around the caster's own floor; Random, or a caster
                    // without a floor, draws around the target.
                    val origin = if (floor != null && ability.info.splashInfo.targetingType == TargetingType.RandomFromCenter) {
                        floor
                    }
                    else {
                        toTarget
                    }
                    IgnoreTargetComputer.computeRange(caster as UnitModel, origin,
                        null, splash.allyPass, splash.enemyPass, splash.obsPass, splash.emptyPass,
                        splash.wallPass, splash.allyContain, splash.enemyContain, splash.obsContain, splash.casterExclude,
                        splash.emptyContain, splash.wallContain, splash.originContain, splash.minRange,
                        splash.maxRange(level, raged), Height(splash.minHeight(level)), Height(splash.maxHeight(level)),
                        splash.heightFromOrigin, splash.getHittingTime(level), splash.rectangular(level), splash.containType, splash.pitContain)
                }
            }
            // For chains, the arrow follows targetList's parent links from the first node to the
            // last; a list of one node draws nothing.
            if (ability.info.splashInfo.targetingType == TargetingType.Chain ) {
                if ((targetList?.size ?: 0) > 1) {
                    targetList?.let { targetNodes ->
                        targetNodes.getPath(targetNodes.last().model)?.reversed()?.map {
                            Vector3(it.model.xx.toFloat(), it.model.yy.toFloat(), it.model.topHeight.h)
                        }
                    }?.let {
                        PathComputer.createArrow(it)
                    }
                }
            }
            // When targetSize of the two lists sums to more than 1, the list is sorted nearest
            // first. Otherwise the single unit's numbers are worked out on the copies for the HUD.
            val isMultipleTargets = (targetInfoList.targetSize() + penetratedList.targetSize()) > 1
            if (isMultipleTargets) {
                targetInfoList?.sortBy { it.distance }
            }
            else {
                toTarget.unit()?.let { targetUnit ->
                    val floor = targetUnit.floor()
                    if (targetInfo != null) {
                        caster?.beforeAct(targetUnit, floor, targetInfo, true)
                        targetUnit.beforeComputeHit(caster, floor, targetInfo, true)
                    }
                    computeTargetInfo(targetUnit, targetInfo, caster)
                    computeTargetInfo(targetUnit, infoForSecondTarget, caster)
                    computeTargetInfo(targetUnit, infoPenetrated, caster)
                }
            }
            // Consequence nodes are collected here and appended to targetInfoList after the direct
            // hits.
            val nodes = ArrayList<ModelNode>()
            if (targetInfoList == null) {
                targetInfoList = ArrayList<ModelNode>()
            }
            // Penetrated targets are marked first, with the penetrated info, and then the splash
            // with the primary info.
            if (penetratedInfo != null) {
                penetratedList?.forEach { target ->
                    if (target.isTarget) {
                        markTargetSubMethod(caster, target, penetratedInfo, 1, isMultipleTargets,
                            pushInfo, derived = false, secondaryInfo = secondaryInfo)
                            ?.let { it -> nodes.addAll(it) }
                    }
                }
            }

            // Non-target nodes at least minSplash away still get their floor flagged, which shows
            // the splash shape.
            val minSplash = ability.minSplash()
            if (primaryInfo != null) {
                targetInfoList?.let {
                    val size = it.size
                    for (i in 0 until size) {
                        val target = it.getOrNull(i)
                        if (target != null) {
                            if (target.isTarget) {
                                markTargetSubMethod(caster, target, primaryInfo, 1, isMultipleTargets,
                                    pushInfo, derived = false, secondaryInfo = secondaryInfo)
                                    ?.let { it -> nodes.addAll(it) }
                            }
                            else if (target.distance >= minSplash) {
                                (target.model.view as? FloorView)?.isTarget = true
                            }
                        }
                    }
                }
            }

            // Penetrated nodes join targetInfoList, so one list holds everything previewed.
            penetratedList?.let { penetrated ->
                targetInfoList?.addAll(penetrated)
            }

            // A move previews the caster standing on the destination, with any occupant swapped
            // back to the caster's tile.
            if (ability.info?.abilityType == EAbilityType.Move) {
                caster?.let {
                    changeModelPosition(it, toTarget.pos, false)
                    targetInfoList?.add(ModelNode(it))
                }
            }

            // Every provisionally moved model activates a device on its new floor, at chain index
            // 2.
            positionChangedList?.forEach {
                (it.floor()?.deviceOnFloor)?.let { device ->
                    showActivationIfPossible(device, primaryInfo, 2,
                            if (caster is UnitModel) caster as? UnitModel else null)
                            ?.let { nodes.addAll(it) }
                }
            }
            targetInfoList?.addAll(nodes)
            nodes.clear()

            // Deaths can cause more deaths through showDead's hits, so the list is drained in
            // rounds until a round adds none.
            if (deadList != null) {
                do {
                    val deadTemp = ArrayList<UnitModel>()
                    deadTemp.addAll(deadList!!)
                    deadList!!.clear()
                    deadTemp.forEach {
                        showDead(it, globalIndex)
                                ?.let { it -> nodes.addAll(it) }
                    }
                }
                while (deadList!!.isEmpty().not())
                targetInfoList?.addAll(nodes)
            }
        }

        Global.hud?.updateTargetTablePosition()
        Global.cm.runningTerrains.clear()

        // For moves, hasFloorTrap is raised when the destination's current content is an ally of
        // the caster and the floor's thinkDanger reports danger. This runs before restoreModels
        // undoes the move.
        if (ability.info.abilityType == EAbilityType.Move) {
            val casterUnit = caster as? UnitModel
            val isAnyAllyOnDestination = casterUnit != null &&
                    casterUnit.isAlly(toTarget?.floor()?.content as? UnitModel)
            if (isAnyAllyOnDestination) {
                if (toTarget?.floor()?.thinkDanger() == true) {
                    hasFloorTrap = true
                }
            }
        }

        // Restores the board before the HUD hooks below, so onAct and afterAct see the real
        // positions.
        restoreModels()
        // HUD info is shown for a single target, or whenever a push differs from the primary
        // effect.
        if (targetInfoList.targetSize() + penetratedList.targetSize() <= 1 ||
            (pushInfo != null && primaryInfo != pushInfo)) {
            val unitFloorModel = toTarget?.unit()
            val floor = toTarget?.floor()
            val corpse = floor?.itemModel as? CorpseModel

            if (unitFloorModel != null) {
                val targetUnit = unitFloorModel.unit()
                // The primary copy overrides the penetrated one when both exist.
                if (targetInfo != null) {
                    infoPenetrated = targetInfo
                }
                val appliedInfo = infoPenetrated
                if (appliedInfo != null && targetUnit != null) {
                    caster?.onAct(targetUnit, appliedInfo, true, this)
                }
                setTargetInfo(unitFloorModel, appliedInfo, infoForSecondTarget, level)
                if (appliedInfo != null) {
                    caster?.afterAct(targetUnit, appliedInfo, true)
                    targetUnit?.afterHit(caster, appliedInfo, true)
                }
            }
            else {
                // With no unit on the tile, revival infos describe the corpse's unit and summons
                // describe the floor.
                val isRevival = targetInfo != null &&
                        targetInfo.statChangeType in arrayOf(EStatChangeType.Reanimate, EStatChangeType.Resurrect)
                if (corpse != null && isRevival) {
                    corpse.unit?.let {
                        setTargetInfo(it, targetInfo ?: infoPenetrated, infoForSecondTarget, level)
                    }
                }
                else if (targetInfo != null && targetInfo.statChangeType == EStatChangeType.Summon) {
                    setTargetInfo(floor, targetInfo ?: infoPenetrated, infoForSecondTarget, level)
                }
            }
        }

        // The hook_shot ability also flags the first model in its path as an attack target, when
        // the target tile holds a unit other than an indestructible obstacle.
        if (ability.name == "hook_shot") {
            val spot = toTarget?.content as? UnitModel
            if (spot != null && spot.unitType != EUnitType.OBS_INDEST) {
                ETargetType.FirstInPath.getModel(this)?.let {
                    (it.view as? FloorView)?.isAttackTarget = true
                }
            }
        }

    }
}
