package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.command.CAbilityDone
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import java.util.LinkedList
import java.util.Stack

class CommandManager {
    @Transient
    val commandQueue = LinkedList<Command>()
    @Transient
    val derivedCommandQueue = LinkedList<Command>()
    @Transient
    val afterCommandQueue = LinkedList<Command>()
    val appliedCommandStack = Stack<Command>()
    @Transient
    private val targetDatas = LinkedList<TargetData>()
    @Transient
    var currCommand: Command? = null
    @Transient
    private var commandBlockDone = false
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
    var undoCounter = 0
    @Transient
    var hit = false
    @Transient
    var tempSlot: Slot? = null
    @Transient
    var tempUnit: UnitModel? = null

    @Transient
    var cmRunning = false
        /**
         * Acts only on a real change. While commands run, the selection UI, quick slots and
         * tooltip are hidden. When they stop, the UI is shown again.
         */
        private set(v) {
            if (field != v) {
                field = v

                if (!Global.hideUI) {
                    Global.vc.charUIGroup?.isVisible = !cmRunning
                    Global.vc.selectedMarker.isVisible = !cmRunning
                    RoomView.drawHidden = !v
                    Global.hud?.cmNotRunningTable?.isVisible = !v
                    if (Global.mc.currentParty?.partyType == Party.EPartyType.Player) {
                        Global.hud?.updateQuickSlots(Global.mc.currentParty)
                    } else
                        Global.hud?.updateQuickSlots(null)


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
            // Fast forward runs at 3x. Otherwise the user's setting applies, or 1x if there is
            // none.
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

    fun clearRunningAnims(){
        modelsAnimRunning.forEach {
            (it.view as? UnitView)?.clearActions()
            it.matchView()
        }

        modelsAnimRunning.clear()
    }

    fun reset(){
        SoundManager.clearSoundsMap()
        LightingManager.clearLights()

        // Going through the setter also shows the hidden UI again.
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


        // Changed models are redrawn from their model state, and units are set back to not
        // activated.
        modelsChanged.forEach {
            it.view?.match()
            if (it is UnitModel){
                it.activated = false
            }
        }
        modelsChanged.clear()
    }

    fun clearUndoData() {
        appliedCommandStack.clear()
        undoing = false
        undoCounter = 0
    }

    fun runTargetData() {
        // Starts processing only when idle. A running block picks up the queued entries when it
        // finishes.
        if (targetDatas.isNotEmpty() && !cmRunning)
            onCommandBlockDone()
    }

    fun addTargetData(targetData: TargetData) {
        // Marks the first entry of a chain, that is, the one queued while nothing else is pending
        // or current.
        if (currentTargetData == null && targetDatas.isEmpty())
            targetData.initial = true

        // Kill and damage tallies are cleared so they count only this run.
        targetData.ability.killed = 0
        targetData.ability.damagedUnits?.clear()

        targetDatas.add(targetData)
    }

    fun runTargetData(vararg targetData: TargetData) {
        targetData.forEach {
            addTargetData(it)
        }
        runTargetData()
    }

    fun runNextTargetData() {
        // find the next target data, skipping those whose caster is dead or that are not available
        while (true) {
            currentTargetData = targetDatas.pollFirst()
            if (currentTargetData == null)
                break

            if (currentTargetData?.applyOnlyIfCasterIsAlive == true) {
                val temp = currentTargetData?.caster as? UnitModel
                if (temp?.isDead == true)
                    continue
            }

            if (currentTargetData?.isAvailable == true)
                break
        }

        currentTargetData?.apply {
            if (computeRangeAgain) {
                // When the range must be recomputed and the primary target has left it, the
                // in-range model nearest to the old target (by dist1) becomes the new target and
                // the splash is recomputed. With no old target every distance is 999999, so any
                // in-range model may be picked.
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

            val ability = ability
            // Move and gear-swap abilities keep the undo history, and each one that starts a chain
            // adds one to undoCounter. Any other ability wipes the history.
            if (ability?.info?.abilityType != EAbilityType.Move && ability !is SwapGearsAP && ability !is SwapGears)
                clearUndoData()
            else if (initial)
                undoCounter++

            afterCommandQueue.add(CAbilityDone(this))

            val caster = caster as? UnitModel
            // A 0.25 s pause comes before the cast unless the cast motion is skipped, the ability
            // is a player member's own move ability, or it is named "activate".
            val offset = if (currentTargetData?.ability?.skipCastMotion == false &&
                (caster == null || !caster.isPlayerMember || caster.moveAbility != currentTargetData?.ability) &&
                currentTargetData?.ability?.info?.name != "activate")
                0.25f else 0f


            if (!currentTargetData!!.ability.skipCastMotion && currentTargetData?.ability?.info?.spawnType != ESpawnType.System) {
                val caster = currentTargetData?.caster as? UnitModel
                if (caster?.moveAbility != ability && currentTargetData?.ability?.info?.name != "activate") {
                    (currentTargetData?.caster?.view as? UnitView)?.showMessage(currentTargetData?.ability?.nameToShow
                            ?: "")
                }
            }

            // Goes to the front, so the pause runs before the ability's other queued commands.
            commandQueue.addFirst(CWait(offset).apply { if (initial) firstAbilityCommand = true })
            ability.decreaseHP(currentTargetData?.caster as? UnitModel?)

            setNextBlock()

            if (endLightCommand == null)
                endLightCommand = CEndLighting()
        }
    }

    fun runCommand(command: Command) {
        commandQueue.add(command)
        // While a command runs, the new one just waits in the queue.
        if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    fun runAfter(command: Command) {
        afterCommandQueue.add(command)
        if (!cmRunning)
            onCommandBlockDone()
    }

    fun runBefore(command: Command) {
        commandQueue.addFirst(command)
        if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    fun runCommands(vararg commands: Command?) {
        commands.forEach { command ->
            command?.let {
                commandQueue.add(it)
            }
        }

        // If nothing non-null is queued, the cycle ends at once.
        if (commandQueue.isEmpty()) {
            Global.gsm?.onCycleDone()
        } else if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    fun runCommands(commands: List<Command>) {
        commandQueue.addAll(commands)

        if (commandQueue.isEmpty()) {
            Global.gsm?.onCycleDone()
        } else if (!cmRunning) {
            val c = commandQueue.poll()
            applyCommand(c)
        }
    }

    fun runCommands() {
        if (commandQueue.isEmpty()) {
            // The after-queue is drained only once the main queue is empty.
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

    fun runAbility(ability: Ability, caster: UnitModel?, target: FloorModel, derived: Boolean = false, apFree: Boolean = true, manaFree: Boolean = true, arrowFree: Boolean = true, castOnlyWhenCasterLive: Boolean = true) {
        // A dead caster casts nothing unless castOnlyWhenCasterLive is false.
        if (caster != null && castOnlyWhenCasterLive && caster.isDead)
            return

        val floor = caster?.floor()
        val td = TargetData(ability)
        td.caster = caster
        td.primaryTarget = target
        // Without a caster or its floor there is no range, only the splash targets.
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

}
