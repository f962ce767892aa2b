package com.jalnetor.game.managers

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

class CommandManager {

    @Transient
    var cmRunning = false
    var currentTargetData: TargetData? = null

    @Transient
    private val derivedCommandQueue = LinkedList<Command>()

    /** run the ability against a certain target from the caster at once
     * do nothing if not runnable
     * @return true if successful  */
    fun runAbilityIfRunnable(
        ability: Ability,
        caster: UnitModel?,
        target: FloorModel?,
        derived: Boolean,
        ignoreDead: Boolean,
        computeRangeAgain: Boolean,
        showMessage: Boolean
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
        if (primaryTarget == null) {
            // The message is shown only when a target was given but is out of range.
            if (showMessage && target != null) {
                caster?.showMessage(bundle("not_in_range"))
            }
            return false
        }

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
        // Derived runs cost no mana, AP, arrows or cooldown.
        targetData.manaCost = 0
        targetData.apCost = 0
        targetData.coolingTime = 0
        targetData.arrowFree = true //no cost
        targetData.applyOnlyIfCasterIsAlive = !ignoreDead
        targetData.computeRangeAgain = computeRangeAgain
        addTargetData(targetData)
        runTargetData()

        return true
    }

    /**
     * Each command is queued as its own step, in order, and nothing is started here.
     */
    fun addDerivedCommandSeq(vararg commands: Command) {
        derivedCommandQueue.addAll(commands)
    }

    fun addDerivedCommand(vararg commands: Command) {
        val lastCMs = if (derivedCommandQueue.isNotEmpty()) derivedCommandQueue.last else null
        val cParallel = if (lastCMs is CParallel) lastCMs else null

        // A CParallel that has already started cannot take more commands, so a new group is
        // queued; otherwise the commands join the last idle group and run together with it.
        if (cParallel == null || cParallel.running) {
            derivedCommandQueue.add(CParallel(*commands))
        } else {
            for (i in commands) {
                cParallel.addCommand(i)
            }
        }
        // Starts the head of the queue only while no command is running; otherwise the queue
        // waits.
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
        // False when there is no current target data.
        val skipCastMotion = currentTargetData?.ability?.skipCastMotion == true

        currentTargetData?.primaryTarget?.floor()

        val currBlock = currentTargetData?.currBlock
        if (currBlock != null) {
            currBlock.commandInfos.forEach { i -> createCommandsFromInfo(i, skipCastMotion) }
            return true
        } else {
            return false
        }
    }

}
