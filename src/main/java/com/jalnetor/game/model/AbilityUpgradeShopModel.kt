/*
 * A device unit that, on activation, runs the base handling and then opens the skill upgrade
 * window for whoever activated it.
 */
package com.jalnetor.game.model

import com.jalnetor.game.UI.windows.Windows
import ktx.collections.set

class AbilityUpgradeShopModel : UnitModel() {
    init {
        vuName = "temp_shopper"
        animNames[EAnim.IDLE] = "temp_shopper"
        unitType = EUnitType.DEVICE
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // The window gets its unit before open() is called; a null activator is passed on as is.
        Windows.skillUpgradeWindow.unit = activator
        Windows.skillUpgradeWindow.open()
    }
}
