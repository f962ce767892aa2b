/*
 * Runs a group of child commands as one command. Model changes are applied to each non-invalidated
 * child in list order. Child motions then start either all at once or spaced out by motionDelay.
 * commandsRunning and running together decide when the group reports done, so applyModelChange
 * must run before applyMotion.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class CParallel : Command {
    val commands: ArrayList<Command>
    /**
     * Holds the children whose motion has started but has not yet been reported done through
     * onChildCommandDone.
     */
    val commandsRunning: MutableList<Command> = mutableListOf()
    /**
     * Stays true from applyModelChange until applyMotion has started every motion. While it is
     * true, onChildCommandDone cannot finish the group.
     */
    var running = false
    /**
     * Gives the seconds between starting one child's motion and the next. Values at or below
     * 0.0001 start all motions at once.
     */
    var motionDelay = 0f
    override fun applyModelChange(mc: ModelController, cm : CommandManager) {
        super.applyModelChange(mc, cm)
        running = true
        commands.forEach {
            if(!it.invalidated)
                it.applyModelChange(mc, cm)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // An empty group finishes at once. The check at the end of this method is then skipped,
        // because that check needs a non-empty list.
        if (commands.size <= 0) {
            onCommandDone()
        } else {
            var delay: Long
            if(motionDelay > 0.0001f) {
                commands.forEach {
                    if (it.hasMotion && !it.invalidated)
                        commandsRunning.add(it)
                }
                // Start child motions one after another, spaced by motionDelay seconds
                KtxAsync.launch(handler){
                    commands.forEach {
                        if (it.hasMotion && !it.invalidated) {
                            it.applyMotion(cm)
                            // For example, a motionDelay of 0.25 with ffModInv of 2 gives a 500 ms
                            // wait.
                            delay = (motionDelay * 1000 * ViewController.ffModInv).toLong()
                            delay(delay)
                        }
                    }
                }
            } else {
                // All qualifying children are registered before any motion starts. A child that
                // finishes inside its own applyMotion therefore cannot empty the list while its
                // siblings are still unstarted.
                commands.forEach {
                    if (it.hasMotion && !it.invalidated)
                        commandsRunning.add(it)
                }
                commands.forEach {
                    if (it.hasMotion && !it.invalidated)
                        it.applyMotion(cm)
                }
            }

        }
        // If every child finished during startup, or no child has motion, onChildCommandDone was
        // held back by running, so completion is signalled here instead.
        running = false
        if(commands.size > 0 && commandsRunning.isEmpty()) {
            onCommandDone()
        }
    }

    override fun undo(): Boolean {
        super.undo()
        // Children are undone in the reverse of the order applyModelChange used.
        for(i in commands.size - 1 downTo 0){
            commands[i].undo()
        }

        return false
    }

    override var name = "Parallel"
    override val hasMotion = true
    override fun reset() {}
    constructor(vararg commands: Command) {
        this.commands = commands.toMutableList() as ArrayList<Command>
        this.commands.forEach {
            it.parentCommand = this
        }
    }

    constructor(commands: ArrayList<Command>) {
        this.commands = commands
        this.commands.forEach {
            it.parentCommand = this
        }
    }

    fun addCommand(command: Command) {
        commands.add(command)
        command.parentCommand = this
    }

    override fun onChildCommandDone(command: Command) {
        super.onChildCommandDone(command)
        commandsRunning.remove(command)
        if(Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG","Command " + command + " in parallel command is done , " + commandsRunning.size + " left.")
        }
        if(Gdx.app.logLevel >= Application.LOG_DEBUG) {
            var s = ":"
            commandsRunning.forEach{
                s += (it.name + ",")
            }
            Gdx.app.debug("DEBUG","Commands left: "+s)
        }
        // The group finishes only after the last tracked child is removed and applyMotion has
        // finished. Until then, the check at the end of applyMotion handles completion.
        if(commandsRunning.isEmpty() && !running) {
            onCommandDone()
        }
    }

}
