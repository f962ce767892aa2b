/*
 * A destructible town building whose activation opens the class change window through the
 * presenter wiring inherited from BuildingModel; it uses the "empty" animation when dead.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height

class AltarOfPromotion : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.classChangeWindow
    init {
        name = "altar_of_promotion"
        destructible = true
        animNames[EAnim.DEAD] = "empty"
        animNames[EAnim.IDLE] = "town_change_class"
        drawRipple = false
        unitType = EUnitType.BUILDING
        modelHeight = Height(1.5f)
    }
}
