/*
 * Names a command, its sub-target and optional string arguments.
 */
package com.jalnetor.game.abilities

import com.badlogic.gdx.utils.OrderedMap

class SubCommandInfo {
    lateinit var command: ECommands
    var toAct = ESubTarget.ToAct
    var arg: String? = null
    var args: OrderedMap<String, String>? = null
    var derivedCommand: CommandInfo? = null
    var isCastMotion = false

    /**
     * Copies references from other; isCastMotion is not copied, so this instance keeps its own
     * value.
     */
    fun shallowCopy(other: SubCommandInfo) {
        command = other.command
        toAct = other.toAct
        args = other.args
        arg = other.arg
        derivedCommand = other.derivedCommand
    }
}
