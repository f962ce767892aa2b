package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability, usable while preparing a battle, that opens the shared player information
 * window on the equipment view for the selected unit.
 */
object OpenInventory : StaticAbility() {
    init {
        info.run {
            name = "Inven"
            iconName = "inventory"
            shortName = "Inven"
            usableOnPrepareBattle = true
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        val open: PlayerInformationWindow = Windows.playerInformationWindow
        // When no unit is selected, the party falls back to the current party and the unit to that
        // party's active unit.
        Windows.playerInformationWindow.party = selectedModel?.party ?: Global.mc.currentParty
        Windows.playerInformationWindow.unit = selectedModel ?: Global.mc.currentParty?.activeUnit
        // The equipment view is set before the window opens.
        open.setEquipWindow()
        open.open()
    }
}
