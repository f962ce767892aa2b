/*
 * Sets a unit's state and remembers the previous one so undo can restore it; there is no
 * animation.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel

class CUnitStateChange(unit: UnitModel, state: EUnitState) : Command() {
    /**
     * Filled in applyModelChange; calling undo before that throws because the property is
     * lateinit.
     */
    lateinit var stateBefore: EUnitState
    var unit: UnitModel = unit
    var state: EUnitState = state

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        stateBefore = unit.state
        unit.state = state
    }

    override var name = "Unit Stat change"
    override var hasMotion: Boolean = false

    override fun undo(): Boolean {
        super.undo()
        unit.state = stateBefore
        return false
    }

    override fun reset() {
    }
}
