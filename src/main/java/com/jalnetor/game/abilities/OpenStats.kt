package com.jalnetor.game.abilities

import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability, usable while preparing a battle, that opens the player information window on
 * the status view for the selected unit, with no party and the enemy flag set.
 */
object OpenStats : StaticAbility() {
    init {
        info.run {
            name = "open_obj_info"
            iconName = "info"
            usableOnPrepareBattle = true
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        val open: PlayerInformationWindow = Windows.playerInformationWindow
        // Clears any party left by OpenInventory, which shares this window.
        Windows.playerInformationWindow.party = null
        Windows.playerInformationWindow.unit = selectedModel
        Windows.playerInformationWindow.enemy = true
        open.open()
        // The status view is chosen after open(), whereas OpenInventory sets its view before
        // opening.
        open.windowType = PlayerInformationWindow.UIType.EStatus
    }
}
