/*
 * Sets up the graveyard town building, which gets its window only when a unit activates it.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class GraveYard :BuildingModel(){
    init {
        name = "graveyard"
        animNames[EAnim.IDLE] = "town_grave_yard"
        unitType = EUnitType.BUILDING
        haveBlobShadow = false
        modelHeight = Height(0.5f)
        outlineable = true
        castShadowFromLight = false
    }

    override fun onActivated(activator: UnitModel?) {
        // Set before calling super, so the base activation already sees the graveyard window as
        // the presenter.
        buildingPresenter = Windows.graveYardWindow
        super.onActivated(activator)
    }
}
