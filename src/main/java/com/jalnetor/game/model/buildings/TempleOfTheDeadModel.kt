/*
 * Configures a Skeleton mercenary shop device that lowers the party's alignment by 1 each time it
 * is built.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party

class TempleOfTheDeadModel : UnitMercShopModel("Skeleton") {
    /**
     * Counts builds, and onDestruct adds this count back to the alignment. Example: two builds
     * give -2, and destruction then gives +2.
     */
    var alignDec = 0
    init {
        name = "temple_of_the_dead"
        unitType = EUnitType.DEVICE
        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = false
    }

    override fun onBuilt(party: Party?) {
        super.onBuilt(party)
        party?.addAlignment(-1)
        alignDec += 1
    }

    override fun onDestruct(party: Party?) {
        party?.addAlignment(alignDec)
    }
}
