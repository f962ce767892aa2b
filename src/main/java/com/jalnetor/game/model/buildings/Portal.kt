/*
 * Models a portal building whose name and activation depend on the global game mode. In Quest mode
 * it is named quest_portal and opens the quest portal window. In any other mode it keeps the name
 * portal and opens the world map.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import ktx.collections.set

class Portal : BuildingModel() {
    init {
        name = "portal"
        if (Global.gameMode == Environment.EGameMode.Quest) {
            name = "quest_portal"
        } else {
            name = "portal"
        }
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "town_portal"
        haveBlobShadow = false
        modelHeight = Height(1f)
        outlineable = true
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)

        if (Global.gameMode == Environment.EGameMode.Quest) {
            // Each window is given its data (this portal, or the current world) before open() is
            // called.
            Windows.questPortalWindow.building = this
            Windows.questPortalWindow.open()
        } else {
            Windows.worldMapWindow.world = Global.mc.world
            Windows.worldMapWindow.open()
        }
    }
}
