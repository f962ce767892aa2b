/*
 * Runs child commands one after another: each child's model change is applied and, if it has
 * motion, its animation is played, and the next child starts only when onChildCommandDone is
 * called for the current one. index tracks the running child, and once it passes the last child
 * the sequence itself reports done. Invalidated children get no model change, and undo walks the
 * children backwards.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class CSequence : Command {
    override var name = "Sequence"

    var index = 0

    val commands: ArrayList<Command>

    val commandsRunning : List<Command> = mutableListOf()

    var running = false

    constructor(commands: ArrayList<Command>) {
        this.commands = commands
        for(command in commands){
            command.parentCommand = this
        }
    }

    fun addCommand(command: Command?){
        if(command != null) {
            this.commands.add(command)
            command.parentCommand = this
        }
    }

    constructor(vararg commands: Command) {
        // On the JVM, toMutableList yields an ArrayList, so this cast holds.
        this.commands = commands.toMutableList() as ArrayList<Command>
        for(command in commands){
            command.parentCommand = this
        }
    }

    override var hasMotion: Boolean = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        running = true

        // Only the first child is changed here; later children are changed one at a time in
        // onChildCommandDone as index advances.
        if(commands.size > 0 && !commands[0].invalidated) {
            commands[0].applyModelChange(mc, cm)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        if(commands.size <= 0) {
            onCommandDone()
        } else if(commands[0].hasMotion && !commands[0].invalidated) {
            commands[0].applyMotion(Global.cm)
        } else {
            // A first child that is invalidated or has no motion counts as already done, which
            // moves index on to 1.
            onChildCommandDone(commands[0])
        }
    }

    override fun undo(): Boolean {
        super.undo()

        // undo the list in reverse order
        for(i in commands.indices.reversed()){
            commands[i].undo()
        }

        // Returns false whatever the children's undo calls return.
        return false
    }

    override fun onChildCommandDone(command: Command) {
        super.onChildCommandDone(command)

        index++
        if(index >= commands.size){
            onCommandDone()
        }else{
            val newCommand = commands[index]
            if(newCommand.hasMotion && !newCommand.invalidated){
                commands[index].applyModelChange(Global.mc, Global.cm)
                commands[index].applyMotion(Global.cm)
            }else{
                if(!newCommand.invalidated){
                    newCommand.applyModelChange(Global.mc, Global.cm)
                }
                // Children without motion finish synchronously through recursion: with three such
                // children, applyMotion passes the first here, index goes to 1, then 2, then 3,
                // and at 3 the sequence calls onCommandDone.
                onChildCommandDone(newCommand)
            }
        }
    }


    override fun reset() {
    }
}
