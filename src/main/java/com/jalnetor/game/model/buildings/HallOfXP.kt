/*
 * Declares the hall of XP town building, a destructible, outlined building of height 1.5 that uses
 * the XP shop window as its presenter.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height

class HallOfXP : BuildingModel() {

    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.xPShopWindow

    init {
        name = "hall_of_xp"
        destructible = true
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "town_hall_of_xp"
        haveBlobShadow = false
        modelHeight = Height(1.5f)
        outlineable = true
    }
}
