/*
 * Holds a thief, a target and a maximum amount but applies no change of its own. The model change
 * goes straight to the base Command, and the motion calls onCommandDone right after the base
 * motion.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitModel

class CStealMoney (
    var thief: UnitModel,
    var toSteal: UnitModel,
    var maxAmount: Int): Command() {
    override var name = "Steal Money"
    override val hasMotion = true

    override fun reset() {

    }

    // No model changes beyond the base command
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        onCommandDone()
    }
}
