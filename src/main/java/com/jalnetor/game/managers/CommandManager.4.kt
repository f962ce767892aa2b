package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.CommandInfo
import com.jalnetor.game.abilities.ETargetType
import com.jalnetor.game.abilities.ExecuteType
import com.jalnetor.game.abilities.getModel
import com.jalnetor.game.abilities.getModels
import com.jalnetor.game.abilities.isMultiTarget
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import java.util.LinkedList
import java.util.Stack
import kotlin.math.min

// This file holds one section of the CommandManager class: the logic that turns command infos
// into queued commands, the handlers for finished commands and command blocks, and the
// shared state those handlers use. The rest of the class lives in other sections.
//
// Members used here but declared elsewhere:
//   fun getCurrentTargetData(): TargetData?
//   fun runNextTargetData()
//   fun createCommandsFromCurrentBlock(): Boolean
//   fun createCommandFromSubInfo(subCommandInfo: SubCommandInfo, toAct: Model, target: Model, skipCastMotion: Boolean): Command?
//   fun onAbilityDone()
//   fun onCycleDone()
//   fun applyCommand(command: Command)
class CommandManager {
    private var currentTargetData: TargetData? = null
    @Transient
    private var currCommand: Command? = null
    @Transient
    var effectIndex: Int = 0
    @Transient
    private var hit: Boolean = false

    @Transient
    private var endLightCommand: Command? = null
    @Transient
    private val commandQueue: LinkedList<Command> = LinkedList()

    @Transient
    private val derivedCommandQueue: LinkedList<Command> = LinkedList()
    @Transient
    private val afterCommandQueue: LinkedList<Command?> = LinkedList()
    val appliedCommandStack: Stack<Command> = Stack()
    @Transient
    val effects: LinkedList<ModelNode?> = LinkedList()
    @Transient
    private val runningTerrains: LinkedList<FloorModel> = LinkedList()


    /**
     * Creates commands from the given info and target and adds them to commandQueue.
     * This method will not try to set those or any commands to currCommand.
     */
    fun createDerivedCommandsFromInfo(target: Model, commandInfo: CommandInfo) {

        // target is handed to getModel as well, and currentTargetData may be null here.
        val toAct = getModel(commandInfo.toAct, this.currentTargetData, target)
        val tar = getModel(commandInfo.target, this.currentTargetData, target)

        for (subCommandInfo in commandInfo.commands) {
            // Cast motion is never skipped here, and results go to commandQueue, not
            // derivedCommandQueue.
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

        // When skipCastMotion is set, a cast-motion info adds no commands at all.
        if (skipCastMotion && commandInfo.isCastMotion) {
            return
        }

        // A shortcut info is replaced by the mapped info and its own commands are never used. An
        // unknown key adds nothing.
        if (commandInfo.shortcut != null) {

            val cInfo = Global.assets.getCommandInfoMap()[commandInfo.shortcut]

            if (cInfo != null) {
                this.createCommandsFromInfo(cInfo, skipCastMotion)
            }


            return
        }

        // toAct is checked first, so when both toAct and target are multi-target, the tiles act
        // and the target is a single model.
        if (commandInfo.toAct.isMultiTarget()) {
//            It means we are actor, and the tiles we select will shift as actor

            var prevTileModel: Model? = null


            // This path requires currentTargetData to be non-null, unlike
            // createDerivedCommandsFromInfo.
            var tiles = getModels(commandInfo.toAct, this.currentTargetData!!)

            val res = ArrayList<Command>()

            if (commandInfo.executeType == ExecuteType.InvSeq) {
                tiles = tiles?.reversed()
            }

            if (commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst) {
                //                    Ascending, smallest arrive first
                if (this.currentTargetData?.caster != null) {

                    // Tiles are sorted by dist1 to the caster, nearest first. sortedWith is
                    // stable, so tiles at equal distance keep their order. Without a caster, the
                    // original order is kept.
                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o1.model.dist1(
                                this.getCurrentTargetData()!!.caster!!
                            ), o2.model.dist1(this.getCurrentTargetData()!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                //Descending order largest first

                if (this.currentTargetData?.caster != null) {

                    // Same as above with the operands swapped, so the farthest tiles come first.
                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o2.model.dist1(
                                this.getCurrentTargetData()!!.caster!!
                            ), o1.model.dist1(this.getCurrentTargetData()!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                // Keeps a random subset of at most 18 tiles. For example, 25 tiles give 18, and 5
                // tiles give all 5 shuffled.
                val b = 18
                val size = tiles?.size ?: 0
                tiles =
                    tiles?.shuffled()?.subList(0, min(b, size))
            }

            // Each target tile acts on the previous tile's model. The first tile yields nothing,
            // and prevTileModel moves on every tile, so a non-target tile can still be the target
            // of the next one.
            if (commandInfo.target == ETargetType.TargetBefore) {

                if (tiles != null) {
                    for (tile in tiles) {

                        if (prevTileModel != null && tile.isTarget) {
                            for (cmdInfo in commandInfo.commands) {
                                val m1 = tile.model
                                val m2 = prevTileModel
                                val r = createCommandFromSubInfo(cmdInfo, m1, m2, skipCastMotion)

                                if (r != null) {
                                    res.add(r)
                                }
                            }
                        }
                        prevTileModel = tile.model
                    }
                }
            } else {
                val model = getModel(commandInfo.target, this.currentTargetData!!)

                if (tiles != null) {
                    for (tile in tiles) {

                        // Each tile's subcommands are grouped in one CSequence, so one tile's
                        // steps run in order. The group is added even when every subcommand is
                        // null.
                        if (commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                            val c2 = CSequence()


                            for (cmdInfo in commandInfo.commands) {
                                val m1 = tile.model
                                val m2 = model
                                val r = createCommandFromSubInfo(cmdInfo, m1, m2, skipCastMotion)

                                if (r != null) {
                                    c2.addCommand(r)
                                }
                            }

                            res.add(c2)

                        } else {
                            for (cmdInfo in commandInfo.commands) {
                                val m1 = tile.model
                                val m2 = model
                                val r = createCommandFromSubInfo(cmdInfo, m1, m2, skipCastMotion)

                                if (r != null) {
                                    res.add(r)
                                }
                            }
                        }
                    }
                }
            }

            // RandomParallelSeq is not in this list, so its per-tile sequences are queued one
            // after another.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                val cParr = CParallel(res)
                cParr.setMotionDelay(commandInfo.delay)
                this.commandQueue.add(cParr)
            } else if (commandInfo.executeType == ExecuteType.ParallelInverse) {

                // The command list is reversed before wrapping, so the last-built command comes
                // first in the CParallel.
                res.reverse()
                val cParr = CParallel(res)
                cParr.setMotionDelay(commandInfo.delay)

                this.commandQueue.add(cParr)
            } else {
                // Other execute types queue each command separately, keeping tile order.
                this.commandQueue.addAll(res)
            }
        } else if (commandInfo.target.isMultiTarget()) {
//            The actor is single, and each tile we select becomes a target


            val model = getModel(commandInfo.toAct, this.currentTargetData!!)

            var tiles = getModels(commandInfo.target, this.currentTargetData!!)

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
                                this.getCurrentTargetData()!!.caster!!
                            ), o2.model.dist1(this.getCurrentTargetData()!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst) {
                //Descending order largest first

                if (this.currentTargetData?.caster != null) {

                    tiles = tiles?.sortedWith { o1, o2 ->
                        compareValues(
                            o2.model.dist1(
                                this.getCurrentTargetData()!!.caster!!
                            ), o1.model.dist1(this.getCurrentTargetData()!!.caster!!)
                        )
                    }
                }
            } else if (commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                // Keeps a random subset of at most 10 tiles. For example, 25 tiles give 10.
                val b = 10
                val size = tiles?.size ?: 0
                tiles =
                    tiles?.shuffled()?.subList(0, min(b, size))
            }

            if (tiles != null) {
                for (tile in tiles) {
                    if (commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                        val c2 = CSequence()


                        for (cmdInfo in commandInfo.commands) {
                            val m1 = model
                            // Here the single model acts and each tile is the target, the reverse
                            // of the branch above.
                            val m2 = tile.model
                            val r = createCommandFromSubInfo(cmdInfo, m1, m2, skipCastMotion)

                            if (r != null) {
                                c2.addCommand(r)
                            }
                        }

                        res.add(c2)

                    } else {
                        for (cmdInfo in commandInfo.commands) {
                            val m1 = model
                            val m2 = tile.model
                            val r = createCommandFromSubInfo(cmdInfo, m1, m2, skipCastMotion)

                            if (r != null) {
                                res.add(r)
                            }
                        }
                    }
                }
            }

            // In this branch RandomParallelSeq is wrapped too, so its per-tile sequences start
            // together.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.RandomParallelSeq
            ) {
                val cParr = CParallel(res)
                cParr.setMotionDelay(commandInfo.delay)
                this.commandQueue.add(cParr)
            } else if (commandInfo.executeType == ExecuteType.ParallelInverse) {


                res.reverse()
                val cParr = CParallel(res)
                cParr.setMotionDelay(commandInfo.delay)
                this.commandQueue.add(cParr)

            } else {
                this.commandQueue.addAll(res)
            }

        } else {
            val model = getModel(commandInfo.toAct, this.currentTargetData!!)
            val tar = getModel(commandInfo.target, this.currentTargetData!!)

            // Every parallel kind, including ParallelInverse, gives one unreversed CParallel of
            // the subcommands for the single actor and target.
            if (commandInfo.executeType == ExecuteType.Parallel || commandInfo.executeType == ExecuteType.ParallelSeq || commandInfo.executeType == ExecuteType.ParallelNearFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelFarFromCasterFirst || commandInfo.executeType == ExecuteType.ParallelInverse || commandInfo.executeType == ExecuteType.RandomParallelSeq) {

                val res = ArrayList<Command>()

                for (cmdInfo in commandInfo.commands) {

                    val r = createCommandFromSubInfo(cmdInfo, model, tar, skipCastMotion)


                    if (r != null) {
                        res.add(r)
                    }
                }

                val cParr = CParallel(res)
                cParr.setMotionDelay(commandInfo.delay)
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


    fun onCommandDone(command: Command?) {

        if (command != null) {
            // A done call for any command other than currCommand is only logged and advances
            // nothing.
            if (this.currCommand == command) {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                    Gdx.app.debug("DEBUG", "Command " + command.name + " Done.")
                }
                // Commands are pushed as they finish, so the top of appliedCommandStack is the
                // most recently finished one.
                appliedCommandStack.push(command)


                var newCmd: Command? = null

                if (derivedCommandQueue.isNotEmpty()) {
                    newCmd = derivedCommandQueue.pollFirst()
                } else if (this.commandQueue.isEmpty()) {
                    // The block ends when both queues are empty: the flag is set and nothing new
                    // is applied here.
                    this.commandBlockDone = true
                    return
                }

                // Derived commands always run before queued ones. When the derived queue was
                // empty, the main queue is known to be non-empty at this point, so pollFirst
                // returns a command.
                newCmd = newCmd ?: this.commandQueue.pollFirst()

                if (newCmd != null) {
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
        // The passed command is appended at the tail, but the head of the derived queue is
        // applied. That head may be an earlier command rather than this one.
        var command = command
        if (command != null) {
            derivedCommandQueue.add(command)
        }

        if (!derivedCommandQueue.isEmpty()) {
            command = derivedCommandQueue.pollFirst()
        }

        // With a null argument and an empty derived queue, nothing is applied.
        if (command != null) {
            applyCommand(command)
        }
    }

    @Transient
    private var commandBlockDone: Boolean = false

    /**
     * Calls after every command block.
     */
    fun onCommandBlockDone() {

        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "A command block is done")
        }

        val nextBlock = this.currentTargetData?.nextBlock

        // A block that needs a previous hit is treated like a missing next block when hit is
        // false. The first time, afterCommands are queued and afterCommandDone is set, so a later
        // pass reaches onAbilityDone instead. runNextTargetData is called in both cases.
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
            this.currentTargetData?.setNextBlock()

        }
        // Reset before the next block is built, so every block starts with hit false.
        this.hit = false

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

        runningTerrains.clear()

        effects.clear()
        effectIndex = 0

        // The main queue is tried first, then afterCommandQueue, then endLightCommand.
        var c = commandQueue.pollFirst()

        c = c ?: this.afterCommandQueue.pollFirst()

//        Change light if no more command
        if (c == null && Global.vc.brightnessValue < 0.5F && Global.vc.brightnessValue > 0.1F && !Global.vc.isFadeIn) {
            c = endLightCommand
            // Cleared after being taken, so the light command runs at most once.
            endLightCommand = null
        }

        if (c != null) {
            this.applyCommand(c)

        } else {
            // Reached only when no command of any kind is left to run.
            this.onCycleDone()


        }
    }

}
