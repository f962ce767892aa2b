/*
 * Sets a unit's strategy in the model phase and refreshes its view in the motion phase before
 * completing.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.UnitModel

class CSetStrategy :Command {
    override var name ="Set Strategy"
    var strategy: EStrategy

    override val hasMotion: Boolean = true

    constructor(unit: UnitModel, strategy: EStrategy) : super() {
        this.unit = unit
        this.strategy = strategy
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        unit.strategy = strategy
        // Both fields take the value, so the new strategy also becomes the one stored as the
        // unit's default.
        unit.defaultStrategy = strategy
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        unit.matchView()
        onCommandDone()
    }

    override fun reset()
    {
    }

    var unit: UnitModel
}
