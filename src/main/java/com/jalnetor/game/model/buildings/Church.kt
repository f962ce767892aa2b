/*
 * Defines the town church building, with its animations, height and presenter window, and a table
 * of heal percentages chosen by building level.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party

class Church : BuildingModel() {

    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.churchWindow

    init {
        name = "church"
        animNames[EAnim.IDLE] = "town_church"
        animNames[EAnim.DEAD] = "empty"
        drawRipple = false
        unitType = EUnitType.BUILDING
        modelHeight = Height(2.0f)
    }

    override var destructible = true
    /**
     * Indexed by buildingLevel, so level 0 gives 25 and level 3 gives 100. Because getOrNull is
     * used, getHealRatio returns null for a level of 4 or more or a negative level.
     */
    var healRatios = arrayOf(25, 40, 75, 100)

    fun getHealRatio(): Int? {
        return healRatios.getOrNull(buildingLevel)
    }

    override fun onTownTurnInit(party: Party?) {
        super.onTownTurnInit(party)
        val healPercent = healRatios.getOrNull(buildingLevel) ?: return
    }

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)
    }
}
