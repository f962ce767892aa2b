/*
 * Flags the pending movement commands of one unit by setting their invalidated flag, and does this
 * during the model-change phase because it has no motion of its own. It scans the command
 * manager's three queues and checks each CWalkMove, CPush or CSetDir against the model's unit. It
 * also looks inside CParallel and CSequence groups.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class CInvalidateMove(var model: Model) : Command() {
    override var name: String = "InvalidateMove"
    override fun reset() {}
    lateinit var unit: UnitModel
    var applied: Boolean = false
    var caster: Model? = null

    override val hasMotion: Boolean = false
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // If the model has no unit, nothing is flagged and the unit field stays uninitialised.
        unit = model.unit() ?: return
        cm.commandQueue.forEach { invalidateIfMoveCommand(it, unit) }
        cm.afterCommandQueue.forEach { invalidateIfMoveCommand(it, unit) }
        cm.derivedCommandQueue.forEach { invalidateIfMoveCommand(it, unit) }
    }

    /**
     * Matches by equality with the command's own model and leaves other command types alone;
     * nested groups are followed recursively to any depth.
     */
    fun invalidateIfMoveCommand(command: Command, unitModel: UnitModel) {
        when (command) {
            is CWalkMove -> {
                if (command.model == unitModel)
                    command.invalidated = true
            }
            is CPush -> {
                if (command.model == unitModel)
                    command.invalidated = true
            }
            is CSetDir -> {
                if (command.model == unitModel)
                    command.invalidated = true
            }
            is CParallel -> {
                command.commands.forEach { invalidateIfMoveCommand(it, unitModel) }
            }
            is CSequence -> {
                command.commands.forEach { invalidateIfMoveCommand(it, unitModel) }
            }
        }
    }

}
