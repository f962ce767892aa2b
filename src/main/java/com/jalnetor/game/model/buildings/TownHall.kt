/*
 * Sets up the town hall building, which opens the player information window in warehouse mode for
 * the player's party when it is activated.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class TownHall : BuildingModel() {
	init {
		name = "town_hall"
		animNames[EAnim.DEAD] = "empty"
		drawRipple = false
		unitType = EUnitType.BUILDING
		name = "town_hall"
		animNames[EAnim.IDLE] = "town_town_hall"
		modelHeight = Height(1.5f)

	}

	override fun onActivated(activator: UnitModel?) {
		super.onActivated(activator)
		// Shows the selected unit, or else the first party member, or null when there is no party
		// or no member. The window's fields are filled before open is called.
		Windows.playerInformationWindow.unit = Global.mc.selectedModel
			?: Global.mc.playerParty?.members?.getOrNull(0)
		Windows.playerInformationWindow.party = Global.mc.playerParty
		Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EWareHouse
		Windows.playerInformationWindow.open()
	}
}
