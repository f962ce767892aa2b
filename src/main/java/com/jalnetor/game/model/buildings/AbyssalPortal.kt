/*
 * A building that stays hidden and inert until openPortal is called. Activation is ignored while
 * it is closed; once opened, it binds the abyssal gate entrance window to itself and to the acting
 * unit, then shows the window.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class AbyssalPortal : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.abyssalGateEntranceWindow
    init {
        name = "abyssal_portal"
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "empty"
        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = true
    }

    /**
     * Gate checked by onActivated; it starts false and only openPortal sets it.
     */
    var opened = false
    fun openPortal() {
        animNames[EAnim.IDLE] = "town_abyssal_portal"
        modelHeight = Height(1f)
        opened = true
        // Refreshes the view so the new idle animation and height take effect.
        matchView()
    }
    override fun onActivated(activator: UnitModel?) {
        if (!opened) return
        super.onActivated(activator)
        buildingPresenter?.building = this
        buildingPresenter?.unit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0)
        buildingPresenter?.update()
        buildingPresenter?.open()
    }
}
