/*
 * A tavern variant of the unit shop that restocks mercenaries of one race. It keeps the base
 * shop's slot and named-flag handling. It asks the assets for class names filtered by raceName and
 * builds each unit from the race-prefixed template name.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import kotlin.math.max

open class UnitMercShopModel(raceName: String) : UnitShopModel() {

    init {
        name = "tavern"
        unitType = EUnitType.DEVICE
        vuName = "summoning_square"
        animNames[EAnim.IDLE] = "summoning_square"
        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = false
        this.raceName = raceName
    }

    override fun onActivated(activator: UnitModel?) {
        // The presenter is assigned before the base activation runs, so the shared unit shop
        // window is used whatever was stored earlier.
        this.buildingPresenter = Windows.unitShopPresenter
        super.onActivated(activator)
    }

    override fun updateBuilding(party: Party?) {
        itemToSells.clear()
        removeUnits()
        if(this.iconType == PathComputer.EIconType.Named)
            this.iconType = null
        val modelView = view as? UnitView
        modelView?.setIcon()
        if (Global.gameMode == Environment.EGameMode.Quest) {
            mercLevel = max(1, (buildingLevel - 3) + (Global.mc.world?.worldDifficulty ?: 1) * 2 / 3)
        } else {
            Global.mc.currentDungeon?.dungeonDifficulty
            mercLevel = max(1, (buildingLevel - 3) + (party?.leader?.get(EStat.LVL) ?: 1))
        }
        // The 4 is passed as the count argument to the race-filtered lookup, and a null result
        // leaves the stock empty.
        val units = Global.assets.getTownMercClassNamesForLevel(mercLevel, 4, raceName)
        var i = 0
        units?.forEach {
            // Templates are looked up as race and class joined by a slash, so raceName R and class
            // C give "R/C". Each unit's level is mercLevel shifted by a random offset and kept at
            // least 1.
            val model = UnitModel.UnitTemplate.createUnit(raceName+"/"+it, max(1, mercLevel + Randomizer.static.nextInt(-1, 1)))
            if (model != null) {
                model.markDefaultWeaponsAndSkills()
                itemToSells.add(model)
                if(isNamed != null && i >= 0 && i < isNamed!!.size)
                    isNamed!![i] = false
            }
            ++i
        }
        createViews()
    }
}
