/*
 * Floor perk that raises a floor by hDiff steps on attach and lowers it by the same hDiff on
 * detach. Each change goes through a derived height-change command that is queued and then run at
 * once.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.CChangeFloorHeight
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk

/**
 * Unlike LowerFloor, hDiff is not clamped here, so the raise is applied as given.
 */
class RaiseFloor(var hDiff: Int = 3 ): Perk() {
    override var perkType = EPerkType.Env
        // the perk type of this perk is fixed
        set(value) {}

    init {
        name = "RaiseFloor"
        targetType = ETargetType.EFloorTarget
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)

        (model as? FloorModel)?.let {

            Global.cm.addDerivedCommand(CChangeFloorHeight(it, hDiff, true))
            Global.cm.runDerivedCommand()
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)

        (modelAttached as? FloorModel)?.let {
            Global.cm.addDerivedCommand(CChangeFloorHeight(it, -hDiff, true))
            Global.cm.runDerivedCommand()
        }
    }
}
