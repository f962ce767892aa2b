/*
 * Runs abilities as a chain of commands. Each cast is queued as target data and built block by
 * block into Command objects from command infos, and those commands are applied one at a time.
 * Each command reports back through onCommandDone when it ends. The next command comes from the
 * derived queue first, then the main queue, and the after-queue is used only once the main queue
 * is empty at block end or in runCommands(). act must be called every frame: it forces a command
 * done when it overruns its time limit, and it finishes a block once animations settle or a
 * timeout passes. Finished commands are pushed on a stack that undoAbility and undoTurn unwind.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.SkirmishEndState
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.CommandInfo
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.ECommands
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.ESubTarget
import com.jalnetor.game.abilities.ETargetType
import com.jalnetor.game.abilities.ExecuteType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.abilities.getModel
import com.jalnetor.game.abilities.getModels
import com.jalnetor.game.abilities.isMultiTarget
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CAbilityDone
import com.jalnetor.game.command.CActivateDevice
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.command.CBreatheFire
import com.jalnetor.game.command.CChangeClass
import com.jalnetor.game.command.CChangeVU
import com.jalnetor.game.command.CCleave
import com.jalnetor.game.command.CCreateUnit
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CDive
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.command.CFlyDown
import com.jalnetor.game.command.CFlyMove
import com.jalnetor.game.command.CFlyUp
import com.jalnetor.game.command.CGetOffRobot
import com.jalnetor.game.command.CGuard
import com.jalnetor.game.command.CHookShot
import com.jalnetor.game.command.CIncreaseGrass
import com.jalnetor.game.command.CInitiateLighting
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CJump
import com.jalnetor.game.command.CLiftObj
import com.jalnetor.game.command.CLineEffect
import com.jalnetor.game.command.CLongLineEffect
import com.jalnetor.game.command.CMatch
import com.jalnetor.game.command.CMoveEffect
import com.jalnetor.game.command.CMoveLittle
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CPersuade
import com.jalnetor.game.command.CPickCard
import com.jalnetor.game.command.CPlayAnim
import com.jalnetor.game.command.CPlaySound
import com.jalnetor.game.command.CPush
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CRemoveTempEffect
import com.jalnetor.game.command.CRemoveVFX
import com.jalnetor.game.command.CRestore
import com.jalnetor.game.command.CResurrect
import com.jalnetor.game.command.CRideRobot
import com.jalnetor.game.command.CRotateBack
import com.jalnetor.game.command.CRunAbility
import com.jalnetor.game.command.CScreenShake
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.command.CSetMarked
import com.jalnetor.game.command.CSetStrategy
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.command.CSetUnit
import com.jalnetor.game.command.CShockWave
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CShowEffectCenter
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.CSwapGears
import com.jalnetor.game.command.CTremble
import com.jalnetor.game.command.CTurnInit
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.CWalkMove
import com.jalnetor.game.command.CWeaponSwing
import com.jalnetor.game.command.CWeaponTornado
import com.jalnetor.game.command.CZoomOut
import com.jalnetor.game.command.CZoomRestore
import com.jalnetor.game.command.Command
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import java.util.LinkedList
import java.util.Stack
import kotlin.math.min

/**
 * cmRunning stays true from the first applyCommand until onCycleDone or reset. Most run methods
 * apply a command only while it is false, so calls made while a chain runs just enqueue their work
 * and wait for the dispatch loop to reach it.
 */
class CommandManager {
    /**
     * Main FIFO for the current block. Commands built from command infos are appended here, and
     * onCommandDone polls it only after the derived queue is empty.
     */
    @Transient
    val commandQueue = LinkedList<Command>()
    /**
     * Has priority over commandQueue: onCommandDone polls this first, so commands added here while
     * a block runs are applied right after the current one.
     */
    @Transient
    val derivedCommandQueue = LinkedList<Command>()
    /**
     * Drained only when commandQueue is empty at block end, or by runCommands(). runNextTargetData
     * adds a CAbilityDone per cast here, so it follows that cast's block commands.
     */
    @Transient
    val afterCommandQueue = LinkedList<Command>()
    /**
     * Unlike the queues this is not transient. Every command finished through onCommandDone with
     * currCommand matching is pushed here, and the undo methods pop it in reverse. clearUndoData
     * empties it when a cast that is not a move or gear swap starts.
     */
    val appliedCommandStack = Stack<Command>()
    /**
     * Casts waiting to run. runNextTargetData polls them in order and skips those whose caster
     * died or that report themselves unavailable.
     */
    @Transient
    private val targetDatas = LinkedList<TargetData>()
    @Transient
    var currCommand: Command? = null
    /**
     * Raised by onCommandDone when no derived or main command remains. act then waits for
     * modelsAnimRunning to empty, or for cycleTimeLimit to pass, before calling
     * onCommandBlockDone.
     */
    @Transient
    private var commandBlockDone = false
    /**
     * Assigning a non-null value has side effects. The first caster since firstCaster was cleared
     * becomes firstCaster, the ability's used count rises by one, the cast is logged, and
     * swapWeaponsIfNeeded runs. Assigning null does none of these.
     */
    var currentTargetData: TargetData? = null
        set(value) {
            field = value
            if (firstCaster == null) {
                firstCaster = value?.caster
            }
            value?.ability?.let { it.used = it.used + 1 }
            value?.let {
                LogManager.addLog(it)
            }
            value?.swapWeaponsIfNeeded()
        }
    /**
     * Undoable steps. It grows by one for each initial move or gear-swap cast and is zeroed by
     * clearUndoData. undoAbility does nothing unless it is above zero.
     */
    var undoCounter = 0
    @Transient
    var hit = false
    @Transient
    var tempSlot: Slot? = null
    @Transient
    var tempUnit: UnitModel? = null

    @Transient
    var cmRunning = false
        private set(v) {
            if (field != v) {
                field = v

                if (!Global.hideUI) {
                    // The character UI group and the selected marker are visible only while no
                    // command runs. RoomView.drawHidden and the idle HUD table follow the same
                    // flag.
                    Global.vc.charUIGroup?.isVisible = !cmRunning
                    Global.vc.selectedMarker.isVisible = !cmRunning
                    RoomView.drawHidden = !v
                    Global.hud?.cmNotRunningTable?.isVisible = !v
                    // Quick slots show the current party only when it is the player's party; any
                    // other party clears them.
                    if (Global.mc.currentParty?.partyType == Party.EPartyType.Player) {
                        Global.hud?.updateQuickSlots(Global.mc.currentParty)
                    } else
                        Global.hud?.updateQuickSlots(null)


                    // On starting a run the tooltip is released and the stick cursor is hidden.
                    if (v) {
                        TooltipManager.releaseTooltip()
                        Global.vc.stickCursor.isVisible = false
                        Global.vc.currentRoomView?.setPositionForVisiblity(false)
                    }
                }
            }
        }
    @Transient
    var effectIndex = 0
    @Transient
    var fastForward = false
        internal set(value) {
            field = value
            ViewController.ffModifier = if (value) 3f else Settings.setting?.FFModifier ?: 1f
        }

    @Transient
    val modelsChanged = LinkedList<Model>()
    @Transient
    val modelsAnimRunning = LinkedList<UnitModel>()
    @Transient
    private var elapsedTimeAfterCycleDone = 0f
    @Transient
    val effects = LinkedList<ModelNode>()
    @Transient
    var timeLimit = 5f
        private set
    @Transient
    private val cycleTimeLimit = 3f
    @Transient
    var undoing = false

    @Transient
    val runningTerrains = LinkedList<FloorModel>()
    @Transient
    var firstCaster: Model? = null
    @Transient
    var endLightCommand: Command? = null

    @Transient
    var elapsedTimeOfCommand = 0f
        private set

    /**
     * Clears the actions on each still-animating unit's view and calls matchView on the unit. It
     * then empties the list, so act stops waiting for them.
     */
    fun clearRunningAnims(){
        modelsAnimRunning.forEach {
            (it.view as? UnitView)?.clearActions()
            it.matchView()
        }

        modelsAnimRunning.clear()
    }

    /**
     * Drops all queued work and per-cycle state, but leaves appliedCommandStack, undoCounter,
     * currCommand and currentTargetData as they are. This is why undoAbility can call it after
     * unwinding. Pending target data have their marks cleared before they are dropped.
     */
    fun reset(){
        SoundManager.clearSoundsMap()
        LightingManager.clearLights()

        // Goes through the cmRunning setter, so UI hidden during the run is shown again.
        cmRunning = false
        undoing = false
        firstCaster = null

        commandQueue.clear()
        derivedCommandQueue.clear()
        afterCommandQueue.clear()

        modelsAnimRunning.clear()

        targetDatas.forEach {
            it.clearMarks()
        }
        targetDatas.clear()

        fastForward = false
        runningTerrains.clear()


        // Changed models call match on their views before the list is cleared, and units lose
        // their activated flag.
        modelsChanged.forEach {
            it.view?.match()
            if (it is UnitModel){
                it.activated = false
            }
        }
        modelsChanged.clear()
    }

    /**
     * Forgets every applied command, so nothing before this point can be undone, and leaves undo
     * mode.
     */
    fun clearUndoData() {
        appliedCommandStack.clear()
        undoing = false
        undoCounter = 0
    }

    /**
     * Starts pending casts only when idle. With no current block, onCommandBlockDone runs
     * onAbilityDone, starts the next cast through runNextTargetData, builds its first block and
     * applies the first command.
     */
    fun runTargetData() {
        if (targetDatas.isNotEmpty() && !cmRunning)
            onCommandBlockDone()
    }

    /**
     * Only a cast queued while nothing is current or pending is marked initial. Casts queued while
     * one is in progress are not. The ability's kill count and damaged-unit list are reset at
     * queue time, not when the cast runs.
     */
    fun addTargetData(targetData: TargetData) {
        if (currentTargetData == null && targetDatas.isEmpty())
            targetData.initial = true

        targetData.ability.killed = 0
        targetData.ability.damagedUnits?.clear()

        targetDatas.add(targetData)
    }

    /**
     * Queues each given target data in argument order, then starts them if idle.
     */
    fun runTargetData(vararg targetData: TargetData) {
        targetData.forEach {
            addTargetData(it)
        }
        runTargetData()
    }

    /**
     * Picks the next runnable cast, recomputes its range if asked, then prepares its cast pause,
     * undo bookkeeping and first block. When the queue runs out, currentTargetData ends null and
     * nothing else happens.
     */
    fun runNextTargetData() {
        // find the next target data, skipping those whose caster is dead or that are not available
        while (true) {
            // Each poll goes through the currentTargetData setter. A target data that is skipped
            // below is still counted as used and logged.
            currentTargetData = targetDatas.pollFirst()
            if (currentTargetData == null)
                break

            if (currentTargetData?.applyOnlyIfCasterIsAlive == true) {
                val caster = currentTargetData?.caster as? UnitModel
                if (caster?.isDead == true)
                    continue
            }

            if (currentTargetData?.isAvailable() == true)
                break
        }

        currentTargetData?.apply {
            // Range is recomputed from the caster's current floor. If the old primary target is no
            // longer in range, the in-range entry nearest to it by dist1 becomes the primary
            // target and the splash list is rebuilt. With a null primary target every distance
            // falls back to 999999, so the first entry wins.
            if (computeRangeAgain) {
                caster?.floor()?.let { floor ->
                    rangeList = TargetComputer.computeRange(caster, floor, ability)
                    val target = rangeList?.find { it.model == primaryTarget }
                    if (target == null) {
                        rangeList?.minBy { primaryTarget?.dist1(it.model) ?: 999999 }?.model?.let {
                            primaryTarget = it
                            targetList = TargetComputer.computeSplash(caster, it, null, ability)
                        }
                    }
                }
            }

            // Any cast that is not a move or a gear swap wipes undo history, so only chains of
            // moves and swaps stay undoable. An initial move or swap adds one undo step.
            val ability = ability
            if (ability?.info?.abilityType != EAbilityType.Move && ability !is SwapGearsAP && ability !is SwapGears)
                clearUndoData()
            else if (initial)
                undoCounter++

            afterCommandQueue.add(CAbilityDone(this))

            val caster = caster as? UnitModel
            // A 0.25 s pause before the cast, unless its cast motion is skipped, it is a player
            // member's own move ability, or its name is activate. For example, an enemy's attack
            // waits 0.25 s and a player's walk waits 0.
            val offset = if (currentTargetData?.ability?.skipCastMotion == false &&
                (caster == null || !caster.isPlayerMember() || caster.moveAbility != currentTargetData?.ability) &&
                currentTargetData?.ability?.info?.name != "activate")
                0.25f else 0f


            // The ability name is shown over the caster unless the cast motion is skipped, the
            // spawn type is System, it is the caster's move ability, or it is named activate.
            if (!currentTargetData!!.ability.skipCastMotion && currentTargetData?.ability?.info?.spawnType != ESpawnType.System) {
                val caster = currentTargetData?.caster as? UnitModel
                if (caster?.moveAbility != ability && currentTargetData?.ability?.info?.name != "activate") {
                    (currentTargetData?.caster?.view as? UnitView)?.showMessage(currentTargetData?.ability?.getNameToShow()
                            ?: "")
                }
            }

            // Put at the front so it is the first command applied for this cast. On an initial
            // cast it carries firstAbilityCommand, where undoAbility stops popping.
            commandQueue.addFirst(CWait(offset).apply { if (initial) firstAbilityCommand = true })
            // Called once per cast with the caster, before any of its commands run.
            ability.decreaseHP(currentTargetData?.caster as? UnitModel?)

            // Makes a block current, so that createCommandsFromCurrentBlock, which
            // onCommandBlockDone calls next, has commands to build.
            setNextBlock()

            // At most one pending CEndLighting is kept. onCommandBlockDone consumes it and nulls
            // it.
            if (endLightCommand == null)
                endLightCommand = CEndLighting()
        }
    }

    /**
     * Appends, and if idle applies the head of the queue, which may be an older queued command
     * rather than this one.
     */
    fun runCommand(command: Command) {
        commandQueue.add(command)
        if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    /**
     * If idle, onCommandBlockDone closes the current block. The after-queue is reached there once
     * the main queue is empty.
     */
    fun runAfter(command: Command) {
        afterCommandQueue.add(command)
        if (!cmRunning)
            onCommandBlockDone()
    }

    /**
     * Placed at the head, so if idle it is the command applied now. If busy it runs after the
     * current command, unless derived commands are waiting.
     */
    fun runBefore(command: Command) {
        commandQueue.addFirst(command)
        if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    /**
     * Null entries are skipped. The empty check comes before the cmRunning check, and it reports
     * to the state machine directly without this class's onCycleDone, so UI state and changed
     * models are left untouched.
     */
    fun runCommands(vararg commands: Command?) {
        commands.forEach { command ->
            command?.let {
                commandQueue.add(it)
            }
        }

        if (commandQueue.isEmpty()) {
            Global.gsm?.onCycleDone()
        } else if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    /**
     * Same dispatch as the vararg form, for a list that has no null entries.
     */
    fun runCommands(commands: List<Command>) {
        commandQueue.addAll(commands)

        if (commandQueue.isEmpty()) {
            Global.gsm?.onCycleDone()
        } else if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    /**
     * With an empty main queue, the head of afterCommandQueue is applied without checking
     * cmRunning. Only when both queues are empty is the cycle reported done.
     */
    fun runCommands() {
        if (commandQueue.isEmpty()) {
            if (afterCommandQueue.isNotEmpty()) {
                val c = afterCommandQueue.pollFirst()
                applyCommand(c)
            } else
                Global.gsm?.onCycleDone()
        } else if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    /**
     * Builds and runs a forced cast at a given floor, free of AP, mana and arrows by default.
     * Unlike runAbilityIfRunnable it checks neither range nor whether the caster may use the
     * ability. A dead caster stops it only while castOnlyWhenCasterLive is true.
     */
    fun runAbility(ability: Ability, caster: UnitModel?, target: FloorModel, derived: Boolean = false, apFree: Boolean = true, manaFree: Boolean = true, arrowFree: Boolean = true, castOnlyWhenCasterLive: Boolean = true) {
        if (caster != null && castOnlyWhenCasterLive && caster.isDead)
            return

        val floor = caster?.floor()
        val td = TargetData(ability)
        td.caster = caster
        td.primaryTarget = target
        // Without a caster or a caster floor there is no range list; the splash is still computed
        // from the target.
        td.rangeList = if (caster != null && floor != null) TargetComputer.computeRange(caster, floor, ability) else null
        td.targetList = TargetComputer.computeSplash(caster, target, null, ability)
        td.derived = derived
        if (apFree)
            td.apCost = 0
        if (manaFree)
            td.manaCost = 0
        if (arrowFree)
            td.arrowFree = true

        addTargetData(td)
        runTargetData()
    }

    /** run the ability against a certain target from the caster at once
     * do nothing if not runnable
     * @return true if successful  */
    fun runAbilityIfRunnable(
        ability: Ability,
        caster: UnitModel?,
        target: FloorModel?,
        derived: Boolean,
        ignoreDead: Boolean = false,
        computeRangeAgain: Boolean = false,
        showMessage: Boolean = false,
        immediate: Boolean = false
    ): Boolean {
        // a missing caster skips the caster checks
        val runnable = caster == null || (ignoreDead || !caster.isDead) && ability.checkWeaponType(caster) &&
            caster.isAbilityTypeAvailable(ability.info.phyMagType, ability.info.abilityType, ability.info.school)

        if (!runnable) {
            return false
        }

        val casterFloor = caster?.floor()
        val range = if (caster != null && casterFloor != null) TargetComputer.computeRange(caster, casterFloor, ability) else null
        // without a caster floor the target counts as in range
        val primaryTarget = target?.takeIf { casterFloor == null || range?.any { r -> r.model.coord == it.coord } == true }
        // Out of range or no target gives false. not_in_range is shown over the caster only when
        // showMessage is set and a target was given.
        if (primaryTarget == null) {
            if (showMessage && target != null) {
                caster?.showMessage(bundle("not_in_range"))
            }
            return false
        }

        // The cast is entirely free: no mana, AP, cooldown or arrows. applyOnlyIfCasterIsAlive
        // mirrors ignoreDead, so runNextTargetData skips the cast if the caster has died by then.
        val targetData =
            TargetData(
                ability
            )
        targetData.caster = caster
        targetData.primaryTarget = primaryTarget
        targetData.rangeList = range
        targetData.targetList =
            TargetComputer.computeSplash(caster, primaryTarget, null, ability)
        targetData.derived = derived
        targetData.manaCost = 0
        targetData.apCost = 0
        targetData.coolingTime = 0
        targetData.arrowFree = true //no cost
        targetData.applyOnlyIfCasterIsAlive = !ignoreDead
        targetData.computeRangeAgain = computeRangeAgain
        addTargetData(targetData)
        // An immediate run goes ahead of the target data already queued.
        if (immediate && targetDatas.remove(targetData)) targetDatas.addFirst(targetData)
        runTargetData()

        // True means queued, not finished. If a command is running, the cast waits in targetDatas
        // until the chain reaches it.
        return true
    }

    /**
     * Appends the commands one after another without starting anything, so each is a separate step
     * when onCommandDone reaches it.
     */
    fun addDerivedCommandSeq(vararg commands: Command) {
        derivedCommandQueue.addAll(commands)
    }

    /**
     * Merges into the last derived CParallel while that one has not started, so consecutive calls
     * play together. For example, calls with a and then b while busy yield one CParallel of a and
     * b. Once the group is running, a new CParallel is queued. If idle, the derived head is
     * applied at once.
     */
    fun addDerivedCommand(vararg commands: Command) {
        val lastCMs = if (derivedCommandQueue.isNotEmpty()) derivedCommandQueue.last else null
        val cParallel = if (lastCMs is CParallel) lastCMs else null

        if (cParallel == null || cParallel.running) {
            derivedCommandQueue.add(CParallel(*commands))
        } else {
            for (i in commands) {
                cParallel.addCommand(i)
            }
        }
        if (derivedCommandQueue.isNotEmpty() && !cmRunning) {
            val commandPoll = derivedCommandQueue.poll()
            applyCommand(commandPoll)
        }
    }

    /**
     * Creates the commands of the current block of [currentTargetData].
     * @return true if there was a current block
     */
    fun createCommandsFromCurrentBlock(): Boolean {
        // Returns false when there is no current target data or it has no current block, so the
        // caller falls back to already queued commands.
        val skipCastMotion = currentTargetData?.ability?.skipCastMotion == true

        currentTargetData?.primaryTarget?.floor()

        val currBlock = currentTargetData?.currBlock
        if (currBlock != null) {
            // Each command info of the block appends its commands to commandQueue in order. With
            // skipCastMotion, the cast-motion infos and sub-infos are dropped.
            currBlock.commandInfos.forEach { i -> createCommandsFromInfo(i, skipCastMotion) }
            return true
        } else {
            return false
        }
    }

    /**
     * Builds one command for a sub-command info, or null when a model it needs is missing.
     * Unhandled kinds throw. The ability, caster and primary target come from currentTargetData,
     * while tempSlot and tempUnit feed the #UnitSlot, #GearMain and choose cases.
     */
    fun createCommandFromSubInfo(subCommandInfo: SubCommandInfo, toAct:Model?, target:Model?, skipCastMotion: Boolean) : Command?{

        // toAct2 is the model the command acts on, target2 the other side of the command
        val toAct2 = if(subCommandInfo.toAct == ESubTarget.Target) target else toAct
        val target2 = if(subCommandInfo.toAct == ESubTarget.Target) toAct else target

        // Cast-motion sub-commands are dropped when the ability skips its cast motion.
        if(skipCastMotion && subCommandInfo.isCastMotion)
            return null

        return when (subCommandInfo.command) {
            ECommands.StatChange -> {
                if(toAct2 == null){
                    return null
                }

                var statChangeInfo:StatChangeInfo? = null

                // #UnitSlot takes the use-stat info of the item in tempSlot at level 1, not raged.
                // Otherwise arg is an index into the ability's stat change infos, resolved at the
                // ability's level and raged flag. For example, arg 2 gives the third info, and a
                // missing or non-numeric arg gives the first.
                if(subCommandInfo.arg == "#UnitSlot"){
                    val slot = tempSlot
                    val itemModel = slot?.itemModel
                    val useStatInfo = itemModel?.useStatInfo
                    statChangeInfo = if(slot != null && itemModel != null && useStatInfo != null){
                        useStatInfo.getStatChangeInfo(1, false)
                    } else{
                        null
                    }
                } else{
                    val ability = currentTargetData?.ability

                    statChangeInfo = ability?.statChangeInfos?.getOrNull(subCommandInfo.arg?.toIntOrNull() ?: 0)
                        ?.getStatChangeInfo(ability.level, ability.raged)
                }

                if (statChangeInfo != null) {
                    // The perk is removed from the unit, or from the floor when args floorPerk is
                    // true. Arg #Custom removes the ability's own perk object, and any other arg
                    // removes by name.
                    if(statChangeInfo.statChangeType == EStatChangeType.RemovePerk){

                        var onTarget: Model? = toAct2.unit()
                        if (statChangeInfo.args?.get("floorPerk") != null && statChangeInfo.args?.get("floorPerk")?.toBoolean() == true)
                            onTarget = toAct2.floor()

                        val onTarget2 = onTarget
                        if(onTarget2 != null) {
                            val c = CRemovePerk(onTarget2)
                            if (statChangeInfo.arg != null) {
                                if (statChangeInfo.arg == "#Custom")
                                    c.perk = Global.cm.currentTargetData?.ability?.perk
                                else
                                    c.perkName = statChangeInfo.arg
                            }

                            if (statChangeInfo.args != null) {
                                if (statChangeInfo.args?.get("removePositiveMagic") != null && statChangeInfo.args?.get("removePositiveMagic")
                                        ?.toBoolean() == true
                                )
                                    c.removePosiMagic = true
                                if (statChangeInfo.args?.get("removeNegativeMagic") != null && statChangeInfo.args?.get("removeNegativeMagic")
                                        ?.toBoolean() == true
                                )
                                    c.removeNegaMagic = true
                                if (statChangeInfo.args?.get("statusEffectType") != null)
                                    // valueOf throws for a name that is not a
                                    // Perk.EStatusEffectType.
                                    c.statusEffectType =
                                        Perk.EStatusEffectType.valueOf(statChangeInfo.args!!.get("statusEffectType")!!)
                            }
                            return c
                        } else{
                            return null
                        }
                    }
                    else if(statChangeInfo.statChangeType == EStatChangeType.Push){
                        val c: CPush?

                        val toActUnit = toAct2.unit()
                        val amount = if(toActUnit != null && toActUnit is ObstacleModel && toActUnit.roll ) 25 else statChangeInfo.amount

                        val caster = currentTargetData?.caster
                        val primaryTargetPos = currentTargetData?.primaryTarget?.pos

                        var dir =
                            if (statChangeInfo.args?.get("primaryTargetDirection") != null && statChangeInfo.args?.get(
                                    "primaryTargetDirection"
                                )?.toBoolean() == true && primaryTargetPos != null
                            )
                                caster?.pos?.directionTo(primaryTargetPos)
                            else
                                caster?.pos?.directionTo(toAct2.pos)

                        if (dir != null) {
                            if (statChangeInfo.args?.get("pull") != null && statChangeInfo.args!!
                                    .get("pull")!!
                                    .toBoolean()
                            ) {
                                dir = dir.opposite()
                            }
                            if (amount > 0)
                                c = CPush(toAct2, caster, dir, false, amount)
                            else
                                c = null
                        } else
                            c = null

                        return c
                    }
                    else if(statChangeInfo.statChangeType.equalsAmong(EStatChangeType.Summon)){
                        val floor = toAct2.floor()
                        if(floor != null) {
                            val summoned = statChangeInfo.amount
                            val toAct = target?.unit()
                            val onlyOne = statChangeInfo.args?.get("onlyOne")?.toBoolean() ?: false
                            val substitute = statChangeInfo.args?.get("substitute")?.toBoolean() ?: false
                            val setRelativeHP = statChangeInfo.args?.get("setRelativeHP")?.toBoolean() ?: false
                            val deadAfterBattle = statChangeInfo.args?.get("deadAfterBattle")?.toBoolean() ?: true
                            val levelToCaster = statChangeInfo.args?.get("levelToCaster")?.toBoolean() ?: false

                            // Arg choose is replaced on the info, by a random conditional key when
                            // tempUnit is null, or else by tempUnit's name.
                            if(statChangeInfo.arg == "choose"){
                                if(tempUnit == null)
                                    statChangeInfo.arg = statChangeInfo.conditionalArgs?.keys()?.let { it.toList().getRandom() }
                                else
                                    statChangeInfo.arg = tempUnit?.name
                            }

                            val createCommand = CCreateUnit(null, floor, toAct, statChangeInfo)
                            createCommand.level = summoned
                            createCommand.summon = statChangeInfo.args?.get("summoned")?.toBoolean() ?: false
                            createCommand.deadAfterBattle = deadAfterBattle
                            createCommand.onlyOne = onlyOne
                            createCommand.substitute = substitute
                            createCommand.setRelativeHP = setRelativeHP
                            createCommand.levelToCaster = levelToCaster
                            createCommand.duration = statChangeInfo.duration
                            return createCommand
                        } else{
                            return null
                        }

                    }
                    else if(statChangeInfo.statChangeType.equalsAmong(EStatChangeType.Item)){
                        val onTarget = toAct2.floor()
                        return if(onTarget != null){
                            val string = statChangeInfo.arg
                            val toInvenBool = statChangeInfo.args?.getOrNull("to_inven")?.toBoolean()

                            if(string == "choose"){
                                val itemModel = tempSlot?.itemModel
                                val templates = Global.assets.getItemTemplate(itemModel?.name)
                                val elLevel = tempSlot?.itemModel?.eliteLevel ?: 1

                                var item = templates?.createItem(elLevel)

                                if(item == null) {
                                    val template = Global.assets.getItemTemplate(statChangeInfo.conditionalArgs?.keys()?.let { it.toList().getRandom() })
                                    item = template?.createItem()
                                }

                                // The count is at least 1, so an amount of 0 still places one
                                // item.
                                val n = statChangeInfo.amount.coerceAtLeast(1)

                                if(item == null) {
                                    val template = Global.assets.getItemTemplate(string)
                                    item = template?.createItem()
                                }


                                if (item != null) {


                                    val c = CItem(CItem.EItemCommand.SET, null, item, onTarget.itemSlot)
                                    if(toInvenBool == true) c.toInven = true
                                    c.n = n
                                    c

                                } else{
                                    null
                                }
                            }
                            else if(string != null)  {

                                val template = Global.assets.getItemTemplate(string)
                                var n = statChangeInfo.amount.coerceAtLeast(1)

                                if (template != null) {
                                    val itemModel = template.createItem()

                                    val c = CItem(CItem.EItemCommand.SET, null, itemModel, onTarget.itemSlot)
                                    if(toInvenBool == true) c.toInven = true
                                    c.n = n
                                    c

                                } else{
                                    null
                                }
                            } else{
                                // Slot #UnitSlot uses tempSlot, GEAR_MAIN_HAND the other side's
                                // main hand, and any other value the acted floor's own item slot.
                                val slot =
                                    if(statChangeInfo.args!!["slot"] == "#UnitSlot") tempSlot
                                    else if(statChangeInfo.args!!["slot"] == "GEAR_MAIN_HAND") (target2 as UnitModel).inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                                    else onTarget.itemSlot
                                if(slot != null) {
                                    val c = CItem(
                                        CItem.EItemCommand.valueOf(statChangeInfo.args!!["itemCommand"]!!),
                                        toAct?.unit(),
                                        slot,
                                        onTarget.itemSlot
                                    )
                                    c.throwMainWeapon = statChangeInfo.args?.getOrNull("throwMainWeapon")?.toBoolean() ?: false
                                    c
                                } else{
                                    null
                                }
                            }
                        } else{
                            null
                        }
                    }
                    else {
                        // Any other stat change becomes a CStatChange from the cast's caster,
                        // flagged derived for derived casts. primaryTargetCovered passes only when
                        // this model is the primary target, and args guardable=false makes it
                        // unguardable.
                        if(currentTargetData?.derived == true)
                            statChangeInfo.derived = true

                        val primaryTargetCovered = toAct2 == currentTargetData?.primaryTarget && (currentTargetData?.primaryTargetCovered ?: false)

                        val statChange = CStatChange(
                            toAct2,
                            currentTargetData!!.caster,
                            statChangeInfo,
                            false,
                            subCommandInfo.derivedCommand,
                            primaryTargetCovered
                        )

                        if(statChangeInfo.args?.get("guardable") != null && statChangeInfo.args?.get("guardable")?.toBoolean() == false)
                            statChange.unGuardable = true

                        statChange

                    }
                }
                else
                    return null
            }
            ECommands.AddPerk -> {
                // The perk name comes from arg, or from args name when arg is null or empty. delay
                // defaults to 0 and acc to -1, and duration overrides the perk's own only when
                // given.
                var perkName = subCommandInfo.arg
                if(perkName == null || perkName == ""){
                    perkName = subCommandInfo.args?.get("name")?.toString()
                }
                val delay = subCommandInfo.args?.get("delay")?.toFloat() ?: 0F
                val acc = subCommandInfo.args?.get("acc")?.toInt() ?: -1
                val duration = subCommandInfo.args?.get("duration")?.toInt()

                // #MAIN_WEAPON resolves to the off-hand slot when that holds a bow, otherwise to
                // the main hand. Any other slot value must be an EInventorySlots name.
                val slot =
                    if(subCommandInfo.args?.get("slot") == "#MAIN_WEAPON"){
                        val unit = toAct2?.unit()
                        if(unit != null){
                            val inventory = unit.inventory
                            val itemModel = inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)

                            if(itemModel?.weaponType == ItemModel.EWeaponType.Bow)
                                UnitInventory.EInventorySlots.GEAR_OFF_HAND
                            else
                                UnitInventory.EInventorySlots.GEAR_MAIN_HAND
                        } else{
                            null
                        }
                    } else{
                        subCommandInfo.args?.get("slot")?.let { UnitInventory.EInventorySlots.valueOf(it) }
                    }

                val unit2: Model?

                if(slot != null){
                    val unit = toAct2?.unit()
                    val inventory = unit?.inventory

                    unit2 = if(toAct2 != null && unit != null && inventory != null) {
                        inventory[slot]
                    } else{
                        null
                    }
                }
                else{
                    unit2 = toAct2
                }

                if (unit2 != null) {

                    val perk = when {
                        // #Custom takes the ability's active custom perk; any other name asks
                        // PerkGenerator for a new one.
                        perkName != null -> {

                            if(perkName == "#Custom")
                                currentTargetData?.ability?.getActiveCustomPerk()
                            else
                                PerkGenerator.createPerk(perkName)


                        }
                        else -> null
                    }

                    // The perk's caster is the toAct argument, not toAct2, so it stays the acting
                    // side even when toAct is swapped to Target.
                    perk?.caster = toAct
                    perk?.modelAttached = unit2

                    if (perk != null) {

                        if(duration != null) {
                            perk.duration = duration
                        }

                        val c2 = CAddPerk(unit2, target, perk, acc)
                        c2.delayTime = delay

                        c2
                    } else{
                        null
                    }
                } else{

                    null
                }


            }
            // Same rules as the stat-change RemovePerk branch, but arg and args are read from the
            // sub-command info itself.
            ECommands.RemovePerk -> {

                val a : Model?
                val onTarget = toAct2?.unit()
                if(subCommandInfo.args != null){
                    if(subCommandInfo.args!!["floorPerk"] != null && subCommandInfo.args!!["floorPerk"]!!.toBoolean())
                        a = toAct2?.floor()
                    else
                        a = onTarget
                }
                else
                    a = onTarget

                val a2 = a
                if(a2 != null) {


                    val c = CRemovePerk(a2)
                    if (subCommandInfo.arg != null) {
                        if (subCommandInfo.arg == "#Custom")
                            c.perk = Global.cm.currentTargetData?.ability?.perk
                        else
                            c.perkName = subCommandInfo.arg
                    }

                    if (subCommandInfo.args != null) {
                        if (subCommandInfo.args?.get("removePositiveMagic") != null && subCommandInfo.args!!["removePositiveMagic"]!!.toBoolean())
                            c.removePosiMagic = true
                        if (subCommandInfo.args?.get("removeNegativeMagic") != null && subCommandInfo.args!!["removeNegativeMagic"]!!.toBoolean())
                            c.removeNegaMagic = true
                        if (subCommandInfo.args?.get("statusEffectType") != null)
                            c.statusEffectType = Perk.EStatusEffectType.valueOf(subCommandInfo.args!!["statusEffectType"]!!)
                    }

                    return c
                }
                else
                    return null
            }

            // Like the stat-change Item branch, but with no choose handling and no count.
            ECommands.Item -> {
                val onTarget2 = toAct2?.floor()

                if (onTarget2 != null) {
                    val string = subCommandInfo.arg
                    val toInvenBool = subCommandInfo.args?.getOrNull("to_inven")?.toBoolean()

                    if (string != null) {
                        val template = Global.assets.getItemTemplate(string)
                        val item = template?.createItem()

                        return if (item != null) {
                            val c = CItem(
                                CItem.EItemCommand.SET,
                                null,
                                item,
                                onTarget2.itemSlot
                            )
                            if(toInvenBool == true) c.toInven = true
                            c
                        } else {
                            null
                        }

                    } else {
                        val slot =
                            if (subCommandInfo.args!!["slot"] == "#UnitSlot") tempSlot
                            else if (subCommandInfo.args!!["slot"] == "GEAR_MAIN_HAND") (target2 as UnitModel).inventory?.getSlot(
                                UnitInventory.EInventorySlots.GEAR_MAIN_HAND
                            )
                            else onTarget2.itemSlot
                        if (slot != null) {
                            val c = CItem(
                                CItem.EItemCommand.valueOf(subCommandInfo.args!!["itemCommand"]!!),
                                toAct?.unit(),
                                slot,
                                onTarget2.itemSlot
                            )
                            c.throwMainWeapon = subCommandInfo.args?.getOrNull("throwMainWeapon")?.toBoolean() ?: false
                            return c
                        } else {
                            null
                        }
                    }
                } else{
                    return null
                }
            }
            // Built even when the acted unit or target2 is null. pickUp defaults to false.
            ECommands.ActivateDevice -> {
                val c2 = CActivateDevice(toAct2?.unit(), target2)
                c2.pickUp = subCommandInfo.args?.get("pickUp")?.toBoolean() ?: false
                c2
            }
            ECommands.Walk -> {
                if(toAct2 != null && target2 != null)
                    CWalkMove(toAct2, target2)
                else
                    null
            }
            ECommands.PickCard -> {
                toAct2?.let { CPickCard(it) }
            }

            ECommands.FlyMove -> {
                if(toAct2 != null && target2 != null)
                    CFlyMove(toAct2, target2)
                else
                    null
            }
            ECommands.FlyUp -> {
                if(toAct2 != null)
                    CFlyUp(toAct2)
                else
                    null
            }
            ECommands.FlyDown -> {
                if(toAct2 != null)
                    CFlyDown(toAct2)
                else
                    null
            }
            // Moves the acted floor's item slot onto the target floor only when the target slot
            // holds no item.
            ECommands.SetItem -> {
                val slot = toAct2?.floor()?.itemSlot
                val slot2 = target2?.floor()?.itemSlot
                if(slot != null && slot2 != null && slot2.itemModel == null ){
                    CItem(CItem.EItemCommand.SET, null, slot, slot2)
                } else{
                    null
                }

            }
            // Arg rndInTargets or rndOutsideTargets sets the matching flag. fall, jump and
            // showMove come from args and default to false.
            ECommands.SetUnit -> {
                val unit = toAct2?.unit()

                if(unit != null && target2 != null) {
                    val c = CSetUnit(unit, target2)

                    c.rndInTargets = subCommandInfo.arg == "rndInTargets"
                    c.rndOutsideTargets = subCommandInfo.arg == "rndOutsideTargets"
                    c.fall = subCommandInfo.args?.get("fall")?.toBoolean() ?: false
                    c.jump = subCommandInfo.args?.get("jump")?.toBoolean() ?: false
                    c.showMove = subCommandInfo.args?.get("showMove")?.toBoolean() ?: false

                    c


                } else{
                    null

                }
            }

            ECommands.Dive -> {
                val unit = toAct2?.unit()
                if(target2 != null && unit != null)
                    CDive(unit, target2)
                else
                    null
            }
            ECommands.HookShot -> {
                if(toAct2 != null && target2 != null) {
                    val caster = currentTargetData?.caster as? UnitModel
                    CHookShot(toAct2, target2, caster)
                } else{
                    null
                }
            }
            ECommands.CreateUnit -> {
                val floor = toAct2?.floor()
                if(toAct2 != null && floor != null) {
                    // Arg is required. A value with | picks one of its parts at random, for
                    // example a|b gives a or b.
                    val unitName = subCommandInfo.arg!!.let { if(it.contains('|')) it.split('|').getRandom() else it }
                    val targetUnit = target?.unit()

                    val c2 = CCreateUnit(unitName, floor, targetUnit)
                    // summoned and onlyOne default to false, deadAfterBattle to true.
                    c2.summon = subCommandInfo.args?.get("summoned")?.toBoolean() ?: false
                    c2.deadAfterBattle = subCommandInfo.args?.get("deadAfterBattle")?.toBoolean() ?: true
                    c2.onlyOne = subCommandInfo.args?.get("onlyOne")?.toBoolean() ?: false
                    c2
                } else{
                    null
                }
            }

            ECommands.Jump -> {
                val unit = toAct2?.unit()
                val floor = target2?.floor()
                if(unit != null && floor != null)
                    CJump(unit, floor)
                else
                    null
            }
            ECommands.LiftObj -> {
                val unit = toAct2?.unit()
                val targetUnit = target2?.unit()
                if(unit != null && targetUnit != null)
                    CLiftObj(unit, targetUnit)
                else
                    null
            }
            ECommands.SetDir -> {
                if(toAct2 != null){
                    val unit = toAct2.unit()
                    if(unit != null) {

                        // With random=true, the unit faces ModelDir.get of a random int from 0 to
                        // 3. Otherwise it faces target2, and with no target2 no command is built.
                        val random = subCommandInfo.args?.get("random")?.toBoolean()
                        if (random == true) {
                            CSetDir(unit, ModelDir.get(Randomizer.static.nextIntFromTo(0, 3)))
                        } else if (target2 != null) {
                            CSetDir(unit, target2)
                        } else {
                            null
                        }
                    }
                    else{
                        null
                    }

                }
                else{
                    null
                }
            }

            // Uses toAct, not toAct2, so the Target swap does not apply here.
            ECommands.RotateBack -> {
                val unit = toAct?.unit()
                if(toAct != null && unit != null)
                    CRotateBack(unit)
                else
                    null
            }
            ECommands.Push -> {

                var c:CPush? = null
                if(toAct2 != null) {

                    val unit2 = toAct2.unit()
                    // Skipped when the pushed unit stands on the target's coord. Length is 25 for
                    // a rolling obstacle target, else args length, else arg, else 1. Here the
                    // rolling check looks at target, not at the pushed unit.
                    if(unit2 != null && unit2.coord != target?.coord) {

                        val amount =
                            if (target != null && target is ObstacleModel && target.roll)
                                25
                            else subCommandInfo.args?.get("length")?.toInt() ?: (subCommandInfo.arg?.toInt() ?: 1)

                        val primaryTargetPos = currentTargetData?.primaryTarget?.pos

                        // Direction runs from target to the pushed model, or to the primary target
                        // with primaryTargetDirection. pull reverses it, and no direction returns
                        // null.
                        var dir =
                        if (subCommandInfo.args?.get("primaryTargetDirection") != null && subCommandInfo.args!!
                                .get("primaryTargetDirection")!!
                                .toBoolean() && primaryTargetPos != null
                        )
                            target?.pos?.directionTo(primaryTargetPos)
                        else
                            target?.pos?.directionTo(toAct2.pos)

                        if (subCommandInfo.args?.get("pull") != null && subCommandInfo.args!!["pull"]!!.toBoolean()) {
                            dir = dir?.opposite()
                        }


                        c = if (dir != null)
                            CPush(unit2, target, dir, false, amount)
                        else
                            return null
                    }

                }

                c
            }

            // args anim is required and must name an EAnim, and delayRatio defaults to 1. PlayAnim
            // passes true as the third argument, SetAnim false.
            ECommands.PlayAnim -> {
                val unit = toAct2?.unit()
                if(unit != null) {
                    val anim = EAnim.valueOf(subCommandInfo.args!!["anim"]!!)
                    val delayRatio = subCommandInfo.args!!["delayRatio"]?.toFloatOrNull() ?: 1F

                    CPlayAnim(unit, anim, true, delayRatio)
                } else
                    null
            }
            ECommands.SetAnim -> {
                val unit = toAct2?.unit()
                if(unit != null) {
                    val anim = EAnim.valueOf(subCommandInfo.args!!["anim"]!!)
                    val delayRatio = subCommandInfo.args!!["delayRatio"]?.toFloatOrNull() ?: 1F

                    CPlayAnim(unit, anim, false, delayRatio)
                } else
                    null
            }

            ECommands.ShowEffectCenter -> {
                // The name comes from arg, then args effectName, then empty. args must be present,
                // since lightColor is read with a non-null assertion.
                var effectName = subCommandInfo.arg
                if(effectName == null){
                    effectName = subCommandInfo.args?.get("effectName") ?: "empty"
                }

                val c = CShowEffectCenter(effectName)

                val lightColor = subCommandInfo.args!!["lightColor"]
                // A light is set only for a lightColor other than #NULL or blank, and lightSize is
                // then required.
                if(lightColor != null && lightColor != "#NULL" && lightColor != "")
                    c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), lightColor)

                val dZ = subCommandInfo.args!!["dZ"]?.toFloatOrNull()

                if(dZ != null)
                    c.dZ = dZ

                c

            }

            ECommands.ShowEffect -> {

                // Both sides are replaced by the unit standing on them when there is one, so the
                // effect binds to units rather than floors.
                var toAct2 = toAct2
                if(toAct2 != null){
                    val unit = toAct2.unit()
                    if(unit != null) toAct2 = unit
                }

                var target2 = target2
                if(target2 != null){
                    val unit = target2.unit()
                    if(unit != null) target2 = unit
                }


                if(toAct2 != null) {
                    val effectName = subCommandInfo.args?.get("effectName") ?: "empty"
                    // Starts at a zero offset with durationRatio defaulting to 1. target2 becomes
                    // the destination.
                    val c = CShowEffect(effectName, toAct2, null, Vector3(0F, 0F, 0F), subCommandInfo.args!!["durationRatio"]?.toFloatOrNull() ?: 1F)

                    c.to = target2

                    // With dirFromPrimary, the direction is taken from the primary target.
                    // Otherwise, or when that gives null, target2.dirTo(toAct2) is used.
                    if(subCommandInfo.args!!["dirFromPrimary"]?.toBoolean() == true){
                        c.dir = Global.cm.currentTargetData?.primaryTarget?.dirTo(toAct2)
                    }

                    if(c.dir == null)
                        c.dir = target2?.dirTo(toAct2)

                    c.afterShock = subCommandInfo.args?.get("afterShock")?.toBoolean() ?: false
                    subCommandInfo.args!!["rotate"]?.let { c.rotate = it.toBoolean() }
                    subCommandInfo.args!!["scaleUpStart"]?.let { c.scaleUpStart = it.toBoolean() }
                    subCommandInfo.args!!["scalePerDist"]?.let { c.scalePerDist = it.toBoolean() }
                    subCommandInfo.args!!["scaleDownEnd"]?.let { c.scaleDownEnd = it.toBoolean() }
                    subCommandInfo.args!!["drawUpper"]?.let { c.drawUpper = it.toBoolean() }
                    subCommandInfo.args!!["alpha"]?.let { c.alpha = it.toFloat() }
                    subCommandInfo.args!!["setDir"]?.let { c.setDir = it.toBoolean() }
                    subCommandInfo.args!!["duration"]?.let { c.duration = it.toFloat() }

                    val lightColor = subCommandInfo.args!!["lightColor"]
                    // Any lightColor sets a light here. An unknown lightType name gives null,
                    // castShadow defaults to true, and lightSize is required.
                    if(lightColor != null){
                        val lightType = subCommandInfo.args?.get("lightType")?.let { name -> LightingManager.MyLight.ELightType.values().firstOrNull { it.name == name } }
                        c.castShadow = subCommandInfo.args!!["castShadow"]?.toBoolean() ?: true
                        c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), subCommandInfo.args!!["lightColor"]!!, lightType)
                    }

                    subCommandInfo.args!!["offsetZ"]?.let { c.offset.z = it.toFloat() }
                    subCommandInfo.args!!["offsetF"]?.let { c.offsetF = it.toFloat() }
                    subCommandInfo.args!!["soundName"]?.let { c.soundName = it }
                    subCommandInfo.args!!["onTop"]?.let { c.onTop = it.toBoolean() }
                    subCommandInfo.args!!["onFloor"]?.let { c.onFloor = it.toBoolean() }

                    c
                } else
                    null
            }

            ECommands.ShockWave -> {
                val floor = toAct2?.floor()
                if(toAct2 != null && floor != null)
                    CShockWave(floor)
                else
                    null
            }

            ECommands.RemoveTempEffect -> {
                CRemoveTempEffect()
            }

            ECommands.MoveLittle -> {
                val unit = toAct2?.unit()
                if(unit != null){
                    val direction = subCommandInfo.args?.get("direction")?.let { EUnitRelativeDirection.valueOf(it) } ?: EUnitRelativeDirection.Forward
                    CMoveLittle(unit, direction)
                }
                else
                    null
            }
            ECommands.MoveEffect -> {
                if(target2 != null) {
                    var effectName = subCommandInfo.args?.get("effectName")

                    if (effectName != null) {
                        var tint: Color? = null

                        // #UnitSlot borrows the name and tint of tempSlot's item. #GearMain first
                        // stores the acted unit's main-hand slot into tempSlot, so later #UnitSlot
                        // sub-commands see that weapon. #GearMain throws when toAct2 has no unit.
                        if(effectName == "#UnitSlot"){
                            tint = tempSlot?.itemModel?.color
                            effectName = tempSlot?.itemModel?.vuName
                        }
                        else if(effectName == "#GearMain"){
                            val unit = toAct2?.unit() ?: throw Exception("There's no unit in MoveEffect!")
                            val mainWeaponSlot = unit.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            tempSlot = mainWeaponSlot
                            tint = mainWeaponSlot?.itemModel?.color
                            effectName = tempSlot?.itemModel?.vuName
                        }

                        if(effectName != null) {
                            val source = toAct2
                            // args projType is required and must name an EProjectileType.
                            val param = EProjectileType.valueOf(subCommandInfo.args!!["projType"]!!)
                            val c = CMoveEffect(param, effectName, source, target2, Vector3(0F, 0F, 0F))
                            // relativeFrom sets a start offset from relX, relY and relZ, each
                            // defaulting to 0.
                            val relativeFrom = subCommandInfo.args?.get("relativeFrom")?.toBoolean() ?: false
                            if (relativeFrom) {
                                c.relativeFrom = true
                                c.relativeFromPos = Vector3(
                                    subCommandInfo.args?.get("relX")?.toFloat() ?: 0F,
                                    subCommandInfo.args?.get("relY")?.toFloat() ?: 0F,
                                    subCommandInfo.args?.get("relZ")?.toFloat() ?: 0F
                                )
                            }

                            val fromTemp = subCommandInfo.args?.get("fromTemp")?.toBoolean() ?: false
                            if (fromTemp) {
                                c.fromTemp = true
                            }

                            c.afterShock = subCommandInfo.args?.get("afterShock")?.toBoolean() ?: false
                            c.moveToPath = subCommandInfo.args?.get("moveToPath")?.toBoolean() ?: false
                            // rumbleIndex defaults to -1. afterShock, moveToPath, rolling and
                            // excludeSameCoord default to false.
                            c.rumbleIndex = subCommandInfo.args?.get("rumbleIndex")?.toInt() ?: -1
                            c.rolling = subCommandInfo.args?.get("rolling")?.toBoolean() ?: false
                            c.excludeSameCoord = subCommandInfo.args?.get("excludeSameCoord")?.toBoolean() ?: false
                            c.tint = tint

                            val lightColor = subCommandInfo.args!!["lightColor"]
                            if (lightColor != null && lightColor != "#NULL" && lightColor != "") {
                                c.castShadow = subCommandInfo.args!!["castShadow"]?.toBoolean() ?: true
                                c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), lightColor)
                            }

                            subCommandInfo.args!!["hasDirection"]?.let { c.wDir = it.toBoolean() }
                            subCommandInfo.args!!["setDir"]?.let { c.setDir = it.toBoolean() }
                            subCommandInfo.args!!["duration"]?.let { c.duration = it.toFloat() }
                            // Only Fade, Pow and PowOut are mapped, to fade, pow3In and pow2Out.
                            // Other names leave the command's own interpolation.
                            subCommandInfo.args!!["interpolation"]?.let {
                                when (it) {
                                    "Fade" -> c.interpolation = Interpolation.fade
                                    "Pow" -> c.interpolation = Interpolation.pow3In
                                    "PowOut" -> c.interpolation = Interpolation.pow2Out
                                }
                            }

                            subCommandInfo.args!!["ghostTrail"]?.let { if (it.toBoolean()) c.ghostTrail = true }

                            subCommandInfo.args!!["soundName"]?.let { c.soundName = it }
                            subCommandInfo.args!!["offsetZ"]?.let { c.offset.z = it.toFloat() }
                            subCommandInfo.args!!["offsetF"]?.let { c.offsetF = it.toFloat() }
                            subCommandInfo.args!!["durationPerLength"]?.let { c.durationPerLength = it.toBoolean() }


                            // Alpha becomes a white effect color with that opacity, for example
                            // 0.5 gives Color(1, 1, 1, 0.5).
                            subCommandInfo.args!!["alpha"]?.toFloat()?.let {
                                c.effectColor = Color(1F, 1F, 1F, it)
                            }


                            return c

                        } else
                            throw Exception("effectName of MoveEffect command args is neccessary")

                    } else
                        throw Exception("effectName of MoveEffect command args is neccessary")
                } else{
                    return null
                }
            }

            // Needs both sides and args effectName. Unlike MoveEffect, a missing name returns null
            // instead of throwing.
            ECommands.BreatheFire -> {
                if(toAct2 != null && target2 != null) {
                    val effectName = subCommandInfo.args?.get("effectName")

                    if (effectName != null) {
                        val source = toAct2
                        val c = CBreatheFire(effectName, source, target2, Vector3(0F, 0F, 0F))

                        // No tint is ever used here, unlike MoveEffect's slot-based tint.
                        c.tint = null


                        val lightColor = subCommandInfo.args!!["lightColor"]
                        if (lightColor != null && lightColor != "#NULL" && lightColor != "") {
                            c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), lightColor)
                        }

                        subCommandInfo.args!!["hasDirection"]?.let { c.wDir = it.toBoolean() }
                        subCommandInfo.args!!["duration"]?.let { c.duration = it.toFloat() }
                        subCommandInfo.args!!["soundName"]?.let { c.soundName = it }
                        subCommandInfo.args!!["offsetZ"]?.let { c.offset.z = it.toFloat() }
                        subCommandInfo.args!!["offsetF"]?.let { c.offsetF = it.toFloat() }
                        subCommandInfo.args!!["alpha"]?.toFloat()?.let {
                            c.effectColor = Color(1F, 1F, 1F, it)
                        }


                        c

                    } else
                        null
                }
                else
                    null
            }

            // args offHand=true sets the command's offHand flag. WeaponTornado reads the same arg.
            ECommands.WeaponSwing -> {
                val unit = toAct2?.unit()
                if(unit != null) {
                    val c = CWeaponSwing(unit)
                    subCommandInfo.args?.let {
                        if (it["offHand"]?.toBoolean() == true) c.offHand = true
                    }
                    c
                } else
                    null
            }
            ECommands.WeaponTornado -> {
                val unit = toAct2?.unit()
                if(unit != null) {
                    val c = CWeaponTornado(unit)
                    subCommandInfo.args?.let {
                        if (it["offHand"]?.toBoolean() == true) c.offHand = true
                    }
                    c
                } else
                    null
            }
            ECommands.Cleave -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CCleave(unit)
                else
                    null
            }
            ECommands.Guard -> {
                val unit = toAct2?.unit()
                val targetUnit = target2?.unit()

                if(unit != null && targetUnit != null)
                    CGuard(unit, targetUnit, false, null)
                else
                    null
            }
            ECommands.LineEffect -> {
                // effectName is checked before toAct2, so a missing name throws even when no
                // command would be built. The line runs from target2 to toAct2, and target2 may be
                // null here.
                val effectName = subCommandInfo.args!!["effectName"] ?: throw Exception("effectName of LineEffect command args is neccessary")
                if(toAct2 != null){

                    val from = target2
                    val c = CLineEffect(effectName, from, toAct2, Vector3(0F, 0F, 0F))

                    val fromTemp = subCommandInfo.args?.get("fromTemp")?.toBoolean() ?: false
                    if(fromTemp){
                        c.fromTemp = true
                    }

                    val lightColor = subCommandInfo.args!!["lightColor"]
                    if(lightColor != null && lightColor != "#NULL" && lightColor != "") {
                        c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), lightColor)
                    }

                    subCommandInfo.args!!["vertical"]?.let { c.vertical = it.toBoolean() }
                    subCommandInfo.args!!["offsetF"]?.let { c.offsetF = it.toFloat() }
                    subCommandInfo.args!!["offsetZ"]?.let { c.offset.z = it.toFloat() }
                    subCommandInfo.args!!["dZ"]?.let { c.dZ = it.toFloat() }
                    subCommandInfo.args!!["duration"]?.let { c.duration = it.toFloat() }
                    subCommandInfo.args!!["linearLight"]?.let { c.linearLight = it.toBoolean() }
                    subCommandInfo.args!!["headEffectName"]?.let { c.headVUName = it}
                    // durationRatio defaults to 1.
                    c.durationRatio = subCommandInfo.args!!["durationRatio"]?.toFloatOrNull() ?: 1F

                    c
                }
                else
                    null

            }

            ECommands.LongLineEffect -> {
                // Same arguments as LineEffect, but both ends are required.
                val effectName = subCommandInfo.args!!["effectName"] ?: throw Exception("effectName of LineEffect command args is neccessary")
                if(toAct2 != null && target2 != null){

                    val from = target2
                    val c = CLongLineEffect(effectName, from, toAct2, Vector3(0F, 0F, 0F))

                    val lightColor = subCommandInfo.args!!["lightColor"]
                    if(lightColor != null && lightColor != "#NULL" && lightColor != "") {
                        c.setLight(subCommandInfo.args!!["lightSize"]!!.toFloat(), lightColor)
                    }

                    subCommandInfo.args!!["vertical"]?.let { c.vertical = it.toBoolean() }
                    subCommandInfo.args!!["offsetF"]?.let { c.offsetF = it.toFloat() }
                    subCommandInfo.args!!["offsetZ"]?.let { c.offset.z = it.toFloat() }
                    subCommandInfo.args!!["dZ"]?.let { c.dZ = it.toFloat() }
                    subCommandInfo.args!!["duration"]?.let { c.duration = it.toFloat() }
                    subCommandInfo.args!!["linearLight"]?.let { c.linearLight = it.toBoolean() }
                    subCommandInfo.args!!["headEffectName"]?.let { c.headVUName = it}
                    c.durationRatio = subCommandInfo.args!!["durationRatio"]?.toFloatOrNull() ?: 1F

                    c
                }
                else
                    null

            }
            ECommands.ChangeVU -> {
                val unit = toAct2?.unit()

                if(unit != null)
                    // args bodyPart must name a BODY_PARTS value, and vuToChange is required.
                    CChangeVU(unit, UnitInventory.BODY_PARTS.valueOf(subCommandInfo.args!!["bodyPart"]!!),subCommandInfo.args!!["vuToChange"]!!)
                else
                    null

            }


            ECommands.Match -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CMatch(unit)
                else
                    null
            }

            // args slow=true sets the slow flag. LightOff reads the same arg.
            ECommands.LightOn -> {
                val c = CInitiateLighting()
                subCommandInfo.args?.let { if (it["slow"]?.toBoolean() == true) c.slow = true  }

                c
            }

            ECommands.LightOff -> {
                val c = CEndLighting()
                subCommandInfo.args?.let { if(it["slow"]?.toBoolean() == true) c.slow = true  }
                c
            }

            ECommands.PlaySound -> {
                CPlaySound(subCommandInfo.arg!!)
            }

            ECommands.ScreenShake -> {
                // Missing arg gives an amount of 0.
                val amount = subCommandInfo.arg?.toInt() ?: 0

                val c = CScreenShake()
                c.amount = amount
                c
            }

            ECommands.Wait -> {
                // Arg is required and parsed as a float.
                CWait(subCommandInfo.arg!!.toFloat())
            }

            ECommands.SetTerrain -> {
                // Arg must name an ETerrain. The floor comes from toAct, not toAct2.
                val terrain = CSetTerrain.ETerrain.valueOf(subCommandInfo.arg!!)
                val onTarget = toAct?.floor()

                if(onTarget != null)
                    CSetTerrain(onTarget, terrain)
                else
                    null
            }
            ECommands.SwapGears -> {
                val unit1 = toAct2?.unit()
                if(unit1 != null)
                    CSwapGears(unit1)
                else
                    null
            }
            ECommands.ReturnThrownWeapon -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CItem(CItem.EItemCommand.RETURN_THROWN, unit)
                else
                    null
            }

            // Built even when toAct2 has no unit, which is then passed as null.
            ECommands.IncreaseGrass -> {
                val unit = toAct2?.unit()
                CIncreaseGrass(unit)
            }


            ECommands.Persuade -> {
                val unit1 = toAct2?.unit()
                val unit2 = target2?.unit()
                if(unit1 != null && unit2 != null) {
                    // The target unit is passed first and the acting unit second. aiControlled,
                    // oneForSkill and noCount default to false.
                    val c =  CPersuade(unit2, unit1)

                    c.aiControlled = subCommandInfo.args?.get("aiControlled")?.toBoolean() ?: false
                    c.oneForSkill = subCommandInfo.args?.get("oneForSkill")?.toBoolean() ?: false
                    c.noCount = subCommandInfo.args?.get("noCount")?.toBoolean() ?: false
                    c
                }
                else
                    null

            }

            ECommands.Dead -> {
                val unit = toAct2?.unit()
                if(unit != null){
                    // The unit is marked for death while the command is built, before it is
                    // applied, and target2 is passed along.
                    unit.markToDeath()

                    CDead(unit, target2, true, true)

                } else{
                    null
                }
            }

            ECommands.Tremble -> {
                val floor = toAct2?.floor()
                if(floor != null)
                    CTremble(floor)
                else
                    null
            }

            ECommands.RideRobot -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CRideRobot(unit)
                else
                    null
            }

            ECommands.GetOffRobot -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CGetOffRobot(unit)
                else
                    null
            }

            ECommands.ZoomOut -> CZoomOut()
            ECommands.ZoomRestore -> CZoomRestore()

            // Unlike Dead, no other model is passed, the fourth argument is false, and the unit is
            // not marked in advance.
            ECommands.Kill -> {
                val unit = toAct2?.unit()
                if(unit != null)
                    CDead(unit, null, true, false)
                else
                    null
            }

            ECommands.Restore -> {

                // setRelativeHP defaults to false.
                val setRelativeHP = subCommandInfo.args?.get("setRelativeHP")?.toBoolean() ?: false
                val unit = toAct2?.unit()
                if(unit != null) {
                    val c = CRestore(unit)
                    c.setRelativeHP = setRelativeHP
                    c
                } else{
                    null
                }
            }

            ECommands.SetMarked -> {
                val unit = toAct2?.unit()
                val targetUnit = target2?.unit()

                if(unit != null && targetUnit != null)
                    CSetMarked(unit, targetUnit)
                else
                    null

            }

            ECommands.SetStrategy -> {
                val unit = toAct2?.unit()
                // An arg that is not an EStrategy name gives no command.
                val strategy = EStrategy.values().firstOrNull { it.name == subCommandInfo.arg }


                if(unit != null && strategy != null)
                    CSetStrategy(unit, strategy)
                else
                    null

            }

            ECommands.RemoveVFX -> CRemoveVFX()

            // Shortcuts are expanded in createCommandsFromInfo, so as a sub-command they build
            // nothing.
            ECommands.Shortcut -> {
                null


            }

            ECommands.RunAbility -> {
                val unit = toAct2?.unit()
                val abilityName = subCommandInfo.arg

                // Makes a fresh Ability from the named info. An unknown name, a missing unit or a
                // missing target gives null.
                val c =
                    if(unit != null && target2 != null && abilityName != null){
                        val abilityInfo = Global.assets.getAbilityInfo(abilityName)
                        val ability = abilityInfo?.let { Ability(it) }
                        if(ability != null) {
                            CRunAbility(ability, unit, target2)
                        } else{
                            null
                        }
                    } else{
                        null
                    }

                c
            }

            ECommands.ChangeClass -> {
                val unit = toAct2?.unit()
                val className = subCommandInfo.arg
                // A null arg is passed through as the class name.
                val c = if(unit != null) CChangeClass(unit, className) else null

                c
            }

            ECommands.Resurrect -> {

                val floor = toAct2?.floor()

                // Uses the acted floor and the original target. revive and multiple default to
                // false.
                val c =
                    if(toAct2 != null && floor != null){
                        CResurrect(floor, target).also {
                            it.revive = subCommandInfo.args?.get("revive")?.toBoolean() ?: false
                            it.multiple = subCommandInfo.args?.get("multiple")?.toBoolean() ?: false
                        }

                    } else{
                        null
                    }

                c
            }




            else -> {
                // Any ECommands value not matched above throws.
                throw Exception("Command not implemented")
            }
        }
    }


    /**
     * Creates commands from the given info and target and adds them to commandQueue.
     * This method will not try to set those or any commands to currCommand.
     */
    fun createDerivedCommandsFromInfo(target: Model, commandInfo: CommandInfo) {

        // Both sides are resolved against currentTargetData and the given model. Cast motions are
        // always kept here, and no command is applied.
        val toAct = commandInfo.toAct.getModel(this.currentTargetData, target)
        val tar = commandInfo.target.getModel(this.currentTargetData, target)

        for (subCommandInfo in commandInfo.commands) {
            val command = createCommandFromSubInfo(subCommandInfo, toAct, tar, false)

            if (command != null) {
                commandQueue.add(command)
            }
        }
    }

    /**
     * Pushes commands onto commandQueue.
     */
    fun createCommandsFromInfo(commandInfo: CommandInfo, skipCastMotion: Boolean = false) {

        // Cast-motion infos are dropped whole when the ability skips its cast motion.
        if (skipCastMotion && commandInfo.isCastMotion) {
            return
        }

        // A shortcut replaces this info with the named info from the asset map, expanded
        // recursively. An unknown name adds nothing, and this info's own commands are never used.
        if (commandInfo.shortcut != null) {

            val cInfo = Global.assets.getCommandInfoMap()[commandInfo.shortcut]

            if (cInfo != null) {
                this.createCommandsFromInfo(cInfo, skipCastMotion)
            }


            return
        }

        if (commandInfo.toAct.isMultiTarget()) {
//            It means we are actor, and the tiles we select will shift as actor

            var prevTileModel: Model? = null


            // Each tile from toAct's list acts in turn. InvSeq reverses the list, and the Near and
            // Far types sort it by dist1 from the caster, ascending or descending; without a
            // caster the order is kept.
            var tiles = commandInfo.toAct.getModels(this.currentTargetData!!)

            val res = ArrayList<Command>()

            if (commandInfo.executeType == ExecuteType.InvSeq) {
                tiles = tiles?.reversed()
            }

            if (commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst) {
                //                    Ascending, smallest arrive first
                if (this.currentTargetData?.caster != null) {

                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o1.model.dist1(
                                this.currentTargetData!!.caster!!
                            ), o2.model.dist1(this.currentTargetData!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                //Descending order largest first

                if (this.currentTargetData?.caster != null) {

                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o2.model.dist1(
                                this.currentTargetData!!.caster!!
                            ), o1.model.dist1(this.currentTargetData!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                // RandomParallelSeq keeps a shuffled subset. For example, 30 tiles give 18 random
                // ones, and 5 tiles give all 5 shuffled.
                val maxTiles = 18
                val size = tiles?.size ?: 0
                tiles =
                    tiles?.shuffled()?.subList(0, min(maxTiles, size))
            }

            // Each tile targets the previous tile in the list, so the first tile builds nothing. A
            // tile that is not isTarget builds nothing but still becomes the next tile's target.
            // For example, tiles A, B, C give B acting on A and C acting on B.
            if (commandInfo.target == ETargetType.TargetBefore) {

                if (tiles != null) {
                    for (tile in tiles) {

                        if (prevTileModel != null && tile.isTarget) {
                            for (cmdInfo in commandInfo.commands) {
                                val r = createCommandFromSubInfo(cmdInfo, tile.model, prevTileModel, skipCastMotion)

                                if (r != null) {
                                    res.add(r)
                                }
                            }
                        }
                        prevTileModel = tile.model
                    }
                }
            } else {
                val model = commandInfo.target.getModel(this.currentTargetData!!)

                if (tiles != null) {
                    for (tile in tiles) {

                        // ParallelSeq and RandomParallelSeq wrap each tile's commands in a
                        // CSequence, so one tile's commands stay in order as a unit.
                        if (commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                            val c2 = CSequence()


                            for (cmdInfo in commandInfo.commands) {
                                val r = createCommandFromSubInfo(cmdInfo, tile.model, model, skipCastMotion)

                                if (r != null) {
                                    c2.addCommand(r)
                                }
                            }

                            res.add(c2)

                        } else {
                            for (cmdInfo in commandInfo.commands) {
                                val r = createCommandFromSubInfo(cmdInfo, tile.model, model, skipCastMotion)

                                if (r != null) {
                                    res.add(r)
                                }
                            }
                        }
                    }
                }
            }

            // Parallel, ParallelSeq, Near and Far wrap all results in one CParallel with the
            // info's delay as motionDelay. In this branch RandomParallelSeq is not in that list,
            // so its per-tile sequences are queued one after another.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                val cParr = CParallel(res)
                cParr.motionDelay = commandInfo.delay
                this.commandQueue.add(cParr)
            } else if (commandInfo.executeType == ExecuteType.ParallelInverse) {

                // The result order is inverted before wrapping.
                res.reverse()
                val cParr = CParallel(res)
                cParr.motionDelay = commandInfo.delay

                this.commandQueue.add(cParr)
            } else {
                this.commandQueue.addAll(res)
            }
        } else if (commandInfo.target.isMultiTarget()) {
//            The actor is single, and each tile we select becomes a target


            val model = commandInfo.toAct.getModel(this.currentTargetData!!)

            // One actor, and each tile from target's list becomes a target. Ordering is the same
            // as above, but the random subset keeps at most 10 tiles.
            var tiles = commandInfo.target.getModels(this.currentTargetData!!)

            if (commandInfo.executeType == ExecuteType.InvSeq) {
                tiles = tiles?.reversed()
            }

            val res = ArrayList<Command>()

            if (commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst) {
//                    Ascending, smallest arrive first
                if (this.currentTargetData?.caster != null) {

                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o1.model.dist1(
                                this.currentTargetData!!.caster!!
                            ), o2.model.dist1(this.currentTargetData!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                //Descending order largest first

                if (this.currentTargetData?.caster != null) {

                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o2.model.dist1(
                                this.currentTargetData!!.caster!!
                            ), o1.model.dist1(this.currentTargetData!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                // For example, 30 tiles give 10 random ones.
                val maxTiles = 10
                val size = tiles?.size ?: 0
                tiles =
                    tiles?.shuffled()?.subList(0, min(maxTiles, size))
            }

            if (tiles != null) {
                for (tile in tiles) {
                    if (commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                        val c2 = CSequence()


                        for (cmdInfo in commandInfo.commands) {
                            val r = createCommandFromSubInfo(cmdInfo, model, tile.model, skipCastMotion)

                            if (r != null) {
                                c2.addCommand(r)
                            }
                        }

                        res.add(c2)

                    } else {
                        for (cmdInfo in commandInfo.commands) {
                            val r = createCommandFromSubInfo(cmdInfo, model, tile.model, skipCastMotion)

                            if (r != null) {
                                res.add(r)
                            }
                        }
                    }
                }
            }

            // Here RandomParallelSeq is also wrapped in a CParallel, unlike the multi-actor
            // branch.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.RandomParallelSeq
            ) {
                val cParr = CParallel(res)
                cParr.motionDelay = commandInfo.delay
                this.commandQueue.add(cParr)
            } else if (commandInfo.executeType == ExecuteType.ParallelInverse) {


                res.reverse()
                val cParr = CParallel(res)
                cParr.motionDelay = commandInfo.delay
                this.commandQueue.add(cParr)

            } else {
                this.commandQueue.addAll(res)
            }

        } else {
            val model = commandInfo.toAct.getModel(this.currentTargetData!!)
            val tar = commandInfo.target.getModel(this.currentTargetData!!)

            // One actor and one target: any parallel type, ParallelInverse and RandomParallelSeq
            // included, wraps the commands in a single CParallel without reordering. Other types
            // append them singly.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelInverse || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                val res = ArrayList<Command>()

                for (cmdInfo in commandInfo.commands) {

                    val r = createCommandFromSubInfo(cmdInfo, model, tar, skipCastMotion)


                    if (r != null) {
                        res.add(r)
                    }
                }

                val cParr = CParallel(res)
                cParr.motionDelay = commandInfo.delay
                this.commandQueue.add(cParr)
            } else {
                for (cmdInfo in commandInfo.commands) {

                    val r = createCommandFromSubInfo(cmdInfo, model, tar, skipCastMotion)


                    if (r != null) {
                        this.commandQueue.add(r)
                    }
                }
            }
        }
    }


    /**
     * Ignored unless the finished command is currCommand; a mismatch is only logged. The finished
     * command is pushed for undo. The next one comes from the derived queue, then the main queue.
     * When both are empty, commandBlockDone is raised and act finishes the block on a later frame.
     */
    fun onCommandDone(command: Command?) {

        if (command != null) {
            if (this.currCommand == command) {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                    Gdx.app.debug("DEBUG", "Command " + command.name + " Done.")
                }
                appliedCommandStack.push(command)


                var newCmd: Command? = null

                if (derivedCommandQueue.isNotEmpty()) {
                    newCmd = derivedCommandQueue.pollFirst()
                } else if (this.commandQueue.isEmpty()) {
                    this.commandBlockDone = true
                    return
                }

                newCmd = newCmd ?: this.commandQueue.pollFirst()

                if (newCmd != null) {
                    // Motionless commands call back into onCommandDone from applyCommand, so a run
                    // of them is applied recursively within this call.
                    this.applyCommand(newCmd)
                } else {
                    throw Exception("Have problem on command manager")
                }


            } else {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                    Gdx.app.debug("DEBUG", "curr:" + (currCommand?.name ?: "#NONE") + ", done called:" + command)
                }
            }
        }
    }

    /**
     * Queues the given command as a derived command and applies the first derived command immediately.
     */
    fun runDerivedCommand(command: Command? = null) {
        // Unlike the run methods it does not check cmRunning. Calling it while a command runs
        // replaces currCommand, and the derived head applied may be an older queued command rather
        // than the given one.
        var command = command
        if (command != null) {
            derivedCommandQueue.add(command)
        }

        if (!derivedCommandQueue.isEmpty()) {
            command = derivedCommandQueue.pollFirst()
        }

        if (command != null) {
            applyCommand(command)
        }
    }

    /**
     * Calls after every command block.
     */
    fun onCommandBlockDone() {

        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "A command block is done")
        }

        // With no next block, or one that needs a hit that did not happen, the cast winds down.
        // Its after-commands are queued once, guarded by afterCommandDone, or else onAbilityDone
        // runs. Either way the next pending cast is started.
        val nextBlock = this.currentTargetData?.nextBlock

        if (nextBlock == null || (this.hit == false && nextBlock.runOnlyWhenPrevHit)) {
            if (this.currentTargetData != null && this.currentTargetData!!.afterCommandDone == false) {
                currentTargetData?.afterCommandDone = true
                if (currentTargetData?.afterCommands != null) {
                    this.commandQueue.addAll(this.currentTargetData!!.afterCommands!!)
                }
            } else {
                this.onAbilityDone()
            }

            runNextTargetData()


        } else {
            // Otherwise the current cast moves on to its next block.
            this.currentTargetData?.setNextBlock()

        }
        this.hit = false

        // Builds commands for whatever block is now current: the new cast's first block after
        // runNextTargetData, or the advanced block.
        this.createCommandsFromCurrentBlock()

        for (effect in effects) {
            var m: ModelNode? = effect

            while (true) {
                m = if (m != null) {
                    m.parent
                } else {
                    break
                }
            }
        }

        // Per-block terrain and effect state is cleared before the next command is chosen.
        runningTerrains.clear()

        effects.clear()
        effectIndex = 0

        // Main queue first, then the after-queue. The pending end-of-lighting command is used only
        // when both are empty.
        var c = commandQueue.pollFirst()

        c = c ?: this.afterCommandQueue.pollFirst()

//        Change light if no more command
        if (c == null && Global.vc.brightnessValue < 0.5F && Global.vc.brightnessValue > 0.1F && !Global.vc.isFadeIn()) {
            c = endLightCommand
            endLightCommand = null
        }

        if (c != null) {
            this.applyCommand(c)

        } else {
            // Nothing left in any queue, so the whole cycle ends.
            this.onCycleDone()


        }
    }

    /**
     * Looks at each tile touched during the cycle once, using the first changed model found on it.
     * A unit standing on an item, other than a corpse, uses it when useOnPickup is set, picks it
     * up if a CHAR, or otherwise moves it to the first empty floor. The resulting commands are
     * only appended to commandQueue.
     */
    fun onAbilityDone() {
        val coordsUpdated = com.badlogic.gdx.utils.Array<Coord>()
        modelsChanged.forEach { model ->
            if (!coordsUpdated.contains(model.coord)) {
                coordsUpdated.add(model.coord)

                val floor = model.floor()
                val itemSlot = floor?.itemSlot
                val item = itemSlot?.itemModel

                //multiple things can be on a same tile. but we want the command to process once only.
                if (model is UnitModel) {
                    if (item != null && item !is CorpseModel) { //CorpseModel is exempt here.
                        if((item.name == "soul_crystal" || item.name == "exp_orb") && !model.isPlayerMember()){
                            //do nothing. Soul crystals and exp orbs cannot be picked up by non-player units.
                        }else{
                            if (itemSlot != null && itemSlot.itemModel?.useOnPickup == true) {
                                //item activates when touched.
                                if(item.name == "exp_orb" && model.summonedType != ESummonType.NotSummon){
                                    //summons cannot use exp orbs.
                                    return@forEach
                                }
                                val commandPickup = CItem(CItem.EItemCommand.USE, model, itemSlot)
                                commandPickup.soundName = "item.wav"
                                commandQueue.add(commandPickup)
                            } else {
                                if (model.unitType == EUnitType.CHAR) {
                                    val commandSet = CItem(CItem.EItemCommand.PICK_UP, model, itemSlot)
                                    commandQueue.add(commandSet)
                                } else {
                                    // Non-CHAR units move the item to the first floor from
                                    // getEmptyFloorsFrom for the tile, flagged isDropped. With no
                                    // empty floor the item stays.
                                    val emptyFloors = model.floor()
                                        ?.let { Global.mc.currentRoom?.getEmptyFloorsFrom(it.xx, it.yy) }
                                    if (!emptyFloors.isNullOrEmpty()) {
                                        val itemEmptySlot = emptyFloors[0]!!.itemSlot
                                        val commandSet = CItem(CItem.EItemCommand.SET, model, itemSlot, itemEmptySlot)
                                        commandSet.isDropped = true
                                        commandQueue.add(commandSet)
                                    }
                                }
                            }
                        }
                    }else if(item is CorpseModel && item.isScrap){
                        // A scrap corpse is consumed only by a CHAR unit that has a set_scrap
                        // ability. It adds one charge and the corpse is removed from the room at
                        // once, not through a command.
                        if(model.unitType == EUnitType.CHAR){
                            model.abilities.firstOrNull { it.name == "set_scrap" }?.let {
                                it.currentCharge += 1
                                item.removeFromRoom()
                                item.matchView()
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Ends a cycle. It calls match on the views of changed models, clears units' activated flags
     * and ends the running state. In battle it switches game state when BattleManager reports
     * survivors.
     */
    fun onCycleDone() {
        SoundManager.clearSoundsMap()

        modelsChanged?.forEach { model ->
            model.view?.match()
            if(model is UnitModel){
                model.activated = false
            }
        }

        modelsChanged.clear()
        elapsedTimeAfterCycleDone = 0f
        // Goes through the cmRunning setter, so the UI hidden during the run comes back.
        cmRunning = false
        currCommand = null

        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            val survivors = BattleManager.checkBattleOver()
            if (survivors != null) {
                //battle is over
                Global.mc.currentRoom?.battleCondition = null
                // Skirmish mode is checked first. Otherwise an annihilated player party gives game
                // over, and then the battle is won or lost by whether the player party is among
                // the survivors.
                if(Global.gameMode == Environment.EGameMode.Skirmish){
                    SkirmishEndState.playerWin = survivors.contains(Global.mc.playerParty)
                    Global.gsm?.currentState = SkirmishEndState
                }else if (Global.mc.playerParty?.isPlayerPartyAnnihilated() == true) {
                    Global.gsm?.currentState = GameOverState
                } else if (survivors.contains(Global.mc.playerParty)) {
                    BattleEndState.playerWin = true
                    Global.mc?.currentRoom?.primaryEnemyParty?.removeQuests()
                    Global.gsm?.currentState = BattleEndState
                } else {
                    BattleEndState.playerWin = false
                    Global.mc?.currentRoom?.primaryEnemyParty?.removeQuests()
                    Global.gsm?.currentState = BattleEndState
                }
            }
        }

        firstCaster = null
        // The state machine is notified last, after any state switch above.
        Global.gsm?.onCycleDone()
    }

    /**
     * Turns fast forward on through the setter, giving the 3x view multiplier. It stays on until
     * reset.
     */
    fun fastFoward() {
        fastForward = true
    }

    /**
     * Undoes the last undoable cast chain. This happens only when the tutorial, if running, allows
     * it, the stack is not empty, undoCounter is above zero and the top command is not a system
     * command. All queues and pending casts are dropped first.
     */
    fun undoAbility() {
        var canUndo = true
        if(TutorialManager.isRunning){
            canUndo = TutorialManager.onUndo()
        }

        if(canUndo){

            if (appliedCommandStack.isNotEmpty() && undoCounter > 0) {

                undoing = true

                commandQueue.clear()
                derivedCommandQueue.clear()
                afterCommandQueue.clear()


                // Peeks at the top of the stack without popping it.
                val firstCommand = (if (appliedCommandStack.size > 0) appliedCommandStack[appliedCommandStack.size - 1] else null)
                val caster = currentTargetData?.caster

                targetDatas.clear()
                currentTargetData = null

                // The running command's motion is ended before anything is reverted.
                currCommand?.endMotion()

                if(firstCommand?.systemCommand == false){
                    //the last applied command is not a system command.

                    if(Global.mc.metaState == Environment.EMetaState.Inspection){
                        // In inspection state the undo runs synchronously. undoImmediately starts
                        // as the running command's undo result, or true with no running command.
                        // While it is true, popped commands are not undone one by one. The loop
                        // stops after the firstAbilityCommand entry.
                        var undoImmediately = currCommand?.undo() ?: true

                        caster?.matchView()

                        while (appliedCommandStack.isNotEmpty()) {
                            val undoCommand = appliedCommandStack.pop()
                            if(!undoImmediately){
                                undoImmediately = undoCommand.undo()
                            }

                            if (undoCommand.firstAbilityCommand) {
                                // reached the command that started the ability.
                                break
                            }
                        }

                        Global.gsm?.onUndoComplete()
                        reset()
                        // Zeroed here, whereas the animated path lowers it by one.
                        undoCounter = 0

                        Global.gsm?.update()
                        undoing = false
                        Global.gsm?.currentState = ChooseCharState


                    }else{
                        // Outside inspection the undo runs in a coroutine on handler, so motions
                        // can play. Each undone command with motion is followed by a 7 ms delay,
                        // and the command flagged firstAbilityCommand is undone before stopping.
                        MessageManager.showMessage(I18NManager.getBundle("undo"))

                        //require animation to complete then pop off
                        KtxAsync.launch(handler) {
                            while (appliedCommandStack.isNotEmpty()) {
                                val undoCommand = appliedCommandStack.pop()
                                undoCommand.undo()
                                if (undoCommand.firstAbilityCommand) {
                                    // reached the command that started the ability.
                                    break
                                }
                                if (undoCommand.hasMotion) {
                                    delay(7)
                                }
                            }

                            Global.gsm?.onUndoComplete()
                            reset()

                            // One undo step is used, floored at 0. For example, a counter of 2
                            // becomes 1.
                            undoCounter -= 1
                            if (undoCounter < 0) {
                                undoCounter = 0
                            }
                            Global.gsm?.update()
                            undoing = false
                            // Switches to ChooseCharState once the state machine has updated.
                            Global.gsm?.currentState = ChooseCharState

                        }

                    }

                }
            }
        }
    }


    /**
     * Pops and undoes commands in a coroutine until a second CTurnInit has been undone. For
     * example, a stack ending T1, a, T2, b pops b, T2, a, T1 and stops. It neither clears the
     * queues nor changes undoCounter.
     */
    fun undoTurn() {
        var count = 0
        KtxAsync.launch(handler) {
            while (appliedCommandStack.isNotEmpty()) {
                val undoCommand = appliedCommandStack.pop()
                undoCommand.undo()
                if(undoCommand is CTurnInit){
                    count += 1
                }
                if(count > 1) break
                if (undoCommand.hasMotion) {
                    delay(7)
                }
            }

            Global.gsm?.onUndoTurnComplete()
        }
    }

    /**
     * Makes the command current and gives it a fresh timer with its own timeLimit. It applies
     * model changes, then starts the motion, whose end is expected to call onCommandDone, or
     * finishes a motionless command at once.
     */
    fun applyCommand(command: Command) {
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "A command " + command.name + " is applied")
        }
        cmRunning = true

        currCommand = command
        elapsedTimeOfCommand = 0f
        timeLimit = command.timeLimit
        // An invalidated command skips its model change but still goes through onCommandDone, so
        // it is pushed on the undo stack.
        if (!command.invalidated) {
            command.applyModelChange(Global.mc, this)
            if (command.hasMotion) {
                command.applyMotion(this)
            }else{
                onCommandDone(command)
            }
        } else {
            //complete immediately.
            onCommandDone(command)
        }
    }

    /**
     * Frame tick. A running command that exceeds timeLimit is forced done, for example after about
     * 300 frames at 60 fps with a 5 s limit.
     */
    fun act() {
        if (cmRunning) {
            elapsedTimeOfCommand += Gdx.graphics.deltaTime
            if (elapsedTimeOfCommand > timeLimit) {
                onCommandDone(currCommand)
            }
        }
        // After a block, once no units are still animating or 3 s have passed, the block is
        // finished.
        if(commandBlockDone){
            elapsedTimeAfterCycleDone += Gdx.graphics.deltaTime
            if(elapsedTimeAfterCycleDone > cycleTimeLimit || modelsAnimRunning.isEmpty()){
                commandBlockDone = false
                elapsedTimeAfterCycleDone = 0f
                // Leftover animating units are dropped from the list without clearing their
                // actions, unlike clearRunningAnims.
                if(modelsAnimRunning.isNotEmpty()) modelsAnimRunning.clear()
                onCommandBlockDone()
            }
        }
    }

}
