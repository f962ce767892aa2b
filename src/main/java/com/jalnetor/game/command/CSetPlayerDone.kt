/*
 * A command with no motion whose applyMotion only defers to Command; the given unit is not stored.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.UnitModel

class CSetPlayerDone(unit: UnitModel):Command() {
    override val hasMotion = false
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
    }

    override var name="Set player done"
    override fun reset() {
    }
}
