package com.jalnetor.game.abilities

/**
 * One command: which sub-commands run, who acts, the target and a delay.
 */
class CommandInfo {
    lateinit var commands: Array<SubCommandInfo>
    var toAct = ETargetType.Caster
    var target = ETargetType.PrimaryTarget
    var executeType = ExecuteType.Unit
    var delay = 0f
    var shortcut: String? = null
    var name: String? = null
    var isCastMotion = false
}
