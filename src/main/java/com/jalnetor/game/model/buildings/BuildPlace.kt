/*
 * An invisible, shadowless marker for an empty building lot. Activating it opens the
 * construct-building window and hands the window the value of floor(); since it has no
 * buildingPresenter, the inherited activation binds no window.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class BuildPlace : BuildingModel() {
    init {
        name = "build_place"
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "empty"
        vuName = "empty"
        modelHeight = Height(0f)
        haveBlobShadow = false
        outlineable = true
        castShadowFromLight = false
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Windows.constructBuildingWindow.open()
        Windows.constructBuildingWindow.floor = floor()
    }
}
