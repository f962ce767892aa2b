/*
 * Declares the druid temple town object, which sets its name, idle animation, unit type and
 * display flags and binds it to the druid temple presenter.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height

class DruidTemple : BuildingModel() {

    /**
     * Marked transient so the window reference stays out of the model's serialized state.
     */
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.druidTemplePresenter

    init {
        name = "druid_temple"
        animNames[EAnim.IDLE] = "town_druid_temple"
        destructible = true
        unitType = EUnitType.OBS_INDEST
        haveBlobShadow = false
        modelHeight = Height(1.0f)
        outlineable = false
    }
}
