/*
 * Configures a mercenary shop for Human units, shown as a summoning square device with no shadow
 * or outline, with mercPrice 0 and mercSoulPrice 3.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import ktx.collections.set

class NoviceUnitShopModel : UnitMercShopModel("Human") {
    init {
        name = "novice_tavern"
        unitType = EUnitType.DEVICE
        vuName = "summoning_square"
        animNames[EAnim.IDLE] = "summoning_square"
        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = false
        mercPrice = 0
        mercSoulPrice = 3
    }

    override fun onActivated(activator: UnitModel?) {
        // Assigned on each activation, before delegating, so the presenter is in place when the
        // inherited activation runs.
        buildingPresenter = Windows.unitShopPresenter
        super.onActivated(activator)
    }
}
