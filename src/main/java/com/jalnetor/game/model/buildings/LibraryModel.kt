/*
 * Defines a destructible library building that is named and typed as a building at construction
 * and uses the library window as its presenter.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitType

class LibraryModel(): BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.libraryWindow
    override var destructible = true

    init {
        name = "library"
        unitType = EUnitType.BUILDING
    }

    /**
     * Returns the library's buildingLevel as the level for the given school.
     */
    fun getSchoolLevel(school: SchoolOfAbility?): Int {
        Global.mc.town
        return buildingLevel
    }

    constructor(info: Dungeon.DungeonInfo?, level: Int) : this(){
    }
}
