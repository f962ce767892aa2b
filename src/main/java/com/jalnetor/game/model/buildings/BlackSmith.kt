/*
 * A town building drawn with the blacksmith animation at height 2 and with no blob shadow or
 * outline; its activation opens the item upgrade window through the presenter wiring in
 * BuildingModel.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height

class BlackSmith : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.itemUpgradeWindow

    init {
        name = "blacksmith"
        destructible = true
        unitType = EUnitType.OBS_INDEST
        animNames[EAnim.IDLE] = "town_blacksmith"
        modelHeight = Height(2f)
        haveBlobShadow = false
        outlineable = false
    }
}
