/*
 * Models a destructible rage repository; while it stands, the party has 100 more maximum rage and
 * 50 more rage charge.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import ktx.collections.set

class RageRepository : BuildingModel() {
    override var destructible = true
    init {
        name = "rage_repo"
        animNames[EAnim.DEAD] = "empty"
        drawRipple = false
        unitType = EUnitType.BUILDING
        modelHeight = Height(3f)
        animNames[EAnim.IDLE] = "town_rage_repo"
        useBuilding(false)

    }

    override fun onBuilt(party: Party?) {
        super.onBuilt(party)
        party?.addMaxRage(100)
        party?.addRageCharge(50)
    }

    override fun onDestruct(party: Party?) {
        super.onDestruct(party)
        // Reverses both amounts from onBuilt, so building and then destroying nets zero; with a
        // null party nothing changes.
        party?.addMaxRage(-100)
        party?.addRageCharge(-50)
    }
}
