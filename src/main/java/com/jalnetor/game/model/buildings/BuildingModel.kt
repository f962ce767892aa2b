/*
 * Base class for town buildings: it tracks use counts, level and prices, routes activation to an
 * optional presenter window, and offers empty hooks for subclasses. One of these hooks is
 * updateBuilding, which upgradeBuilding calls after raising the level.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

open class BuildingModel : UnitModel() {
    @Transient
    open var buildingPresenter: BuildingWindow? = null
    open var destructible = false
    open var usedOnThisWeek = 0
    var reRollPrice = 1
    open var buildingLevel = 1
    var soulSpent = 3
    /**
     * Counts one use in both used and usedOnThisWeek and clears iconType; pass match = false to
     * skip refreshing the icon on the view.
     */
    fun useBuilding(match: Boolean = true) {
        used++
        usedOnThisWeek++
        iconType = null
        if (match) (view as? UnitView)?.setIcon()
    }

    fun upgradeBuilding() {
        // the demo only allows upgrading from the first level
        if (Global.mc.town.isUpgradable(this) && (Global.productType != PROD_TYPE.DEMO || buildingLevel <= 1)) {
            buildingLevel++
            updateBuilding(Global.mc.playerParty)
        }
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)

        // Building and unit are assigned before update so that update works on current data before
        // open shows the window.
        buildingPresenter?.building = this
        buildingPresenter?.unit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0)
        buildingPresenter?.update()
        buildingPresenter?.open()
    }

    override fun matchView() {
        super.matchView()
    }

    open fun updateBuilding(party: Party?) {

    }

    open fun onBuilt(party: Party?) {

    }

    open fun onDestruct(party: Party?) {

    }

    open fun onTownTurnInit(party: Party?) {

    }

    open fun onBuildingTurnInit(party: Party?) {

    }
}
