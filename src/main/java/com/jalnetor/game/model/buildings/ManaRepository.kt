/*
 * Models a destructible mana repository building; while it stands, the party's maximum mana is
 * raised by 2.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import ktx.collections.set

class ManaRepository : BuildingModel() {
    override var destructible = true

    init {
        name = "mana_repo"
        animNames[EAnim.DEAD] = "empty"
        drawRipple = false
        unitType = EUnitType.BUILDING
        modelHeight = Height(3f)
        animNames[EAnim.IDLE] = "town_mana_repo"
        useBuilding(false)
    }

    override fun onBuilt(party: Party?) {
        super.onBuilt(party)
        party?.addMaxMana(2)
    }

    override fun onDestruct(party: Party?) {
        super.onDestruct(party)
        // Undoes the +2 from onBuilt, so building and then destroying leaves max mana unchanged;
        // with a null party nothing changes.
        party?.addMaxMana(-2)
    }
}
