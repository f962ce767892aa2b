/*
 * Floor perk that lowers a floor by hDiff steps on attach and raises it by the same hDiff on
 * detach. Each change is queued as a derived height-change command and run at once.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.CChangeFloorHeight
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk

class LowerFloor(var hDiff: Int = 3): Perk() {
    override var perkType: EPerkType = EPerkType.Env

    init {
        name = "DecreaseFloor"
        targetType = ETargetType.EFloorTarget
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)

        (model as? FloorModel)?.let {
            // never lower the floor below the first step
            if (model.modelHeight.hStep - hDiff < 1)
                // The clamped value is stored back into hDiff, so detaching raises by the clamped
                // amount; e.g. hStep 2 with hDiff 3 makes hDiff 1, and the floor lands on step 1.
                hDiff = model.modelHeight.hStep - 1

            Global.cm.addDerivedCommand(CChangeFloorHeight(it, -hDiff, true))
            Global.cm.runDerivedCommand()
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)

        (modelAttached as? FloorModel)?.let {
            Global.cm.addDerivedCommand(CChangeFloorHeight(it, hDiff, true))
            Global.cm.runDerivedCommand()
        }
    }
}
