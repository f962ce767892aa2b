/*
 * Ends a unit's turn by setting its AP to zero and marking it DONE, unless it ignores state. A
 * null selection does nothing.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel

object Wait: StaticAbility() {
    init {
        info.name = "Wait"
        info.iconName = "wait"
        info.shortName = "Wait"
    }

    override fun execute(selectedModel: UnitModel?) {
        selectedModel ?: return
        selectedModel.setAP(0)
        if(!selectedModel.ignoreState())
            selectedModel.state = EUnitState.DONE
    }
}
