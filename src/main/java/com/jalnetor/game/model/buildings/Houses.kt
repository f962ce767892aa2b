/*
 * Town houses give the building's party four hire points when built and take the same four back
 * when destroyed. One build and destroy cycle therefore leaves the count unchanged.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party

class Houses : BuildingModel() {
    init {
        name = "houses"
        animNames[EAnim.IDLE] = "town_house"
        animNames[EAnim.DEAD] = "empty"
        drawRipple = false
        unitType = EUnitType.BUILDING
        modelHeight = Height(3.0f)
    }

    override var destructible = true

    override fun onBuilt(party: Party?) {
        super.onBuilt(party)
        // Nothing is added when party is null.
        party?.addHirePoint(4)
    }

    override fun onDestruct(party: Party?) {
        super.onDestruct(party)
        party?.addHirePoint(-4)
    }
}
