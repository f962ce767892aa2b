/*
 * Shows a grid of sample units from one class tier. When one is picked, unitToChange is replaced
 * in its party by a newly generated unit of that class. The three tier lists are built once at
 * construction as level 1, 4 and 7 Human units, and changeRace and changeSex restyle every sample
 * in place. setUnits fills the shared PartyMemberButton array from the list that classTier
 * selects. addFocusableActors then relies on which buttons setUnits placed in the table. classTier
 * is read on each update(), while unitToChange and parentWindow are read only when a sample is
 * picked.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class UnitSelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {

    var unitToChange: UnitModel? = null

    val unitTable = Table()

    var parentWindow: BaseWindow? = null

    var classTier = SkirmishWindow.EClassTier.Low
    var lowLevel = true

    var lowerUnitList: ArrayList<UnitModel?>
    var upperUnitList: ArrayList<UnitModel?>
    var topUnitList: ArrayList<UnitModel?>

    var unitButtons: Array<PartyMemberButton>

    /**
     * A null race leaves the samples unchanged. Otherwise every non-null unit in all three lists
     * gets the race, then matchView() refreshes its look.
     */
    fun changeRace(unitRace: UnitModel.Race?) {
        unitRace?.also { race ->
            lowerUnitList.forEach { unit ->
                unit?.also {
                    race.changeRace(it)
                    unit.matchView()
                }
            }
            upperUnitList.forEach { unit ->
                unit?.also {
                    race.changeRace(it)
                    unit.matchView()
                }
            }
            topUnitList.forEach { unit ->
                unit?.also {
                    race.changeRace(it)
                    unit.matchView()
                }
            }
        }
    }

    /**
     * Same walk as changeRace, applying the sex to each sample and refreshing its look.
     */
    fun changeSex(sex: ESex?) {
        sex?.also { changeSex ->
            lowerUnitList.forEach { unit ->
                unit?.also {
                    it.changeSex(changeSex)
                    unit.matchView()
                }
            }
            upperUnitList.forEach { unit ->
                unit?.also {
                    it.changeSex(changeSex)
                    unit.matchView()
                }
            }
            topUnitList.forEach { unit ->
                unit?.also {
                    it.changeSex(changeSex)
                    unit.matchView()
                }
            }
        }
    }

    // replaces unitToChange in its party with a fresh unit of the chosen class at the old unit's level
    fun exchangeUnits(inputUnit: UnitModel?) {
        inputUnit?.also { unit ->
            val party: Party? = unitToChange?.party
            // The spec string is race/class/level/sex. For example, with unitToChange at level 5,
            // a sample whose raceName is R and className is C yields R/C/5/ followed by the
            // sample's sex. With no unitToChange, the sample's own level is used.
            val exchangeUnit: UnitModel? = UnitGenerator.createUnit(unit.raceName + "/"
                    + unit.className + "/" + (unitToChange ?: unit).get(EStat.LVL)
                    + "/" + unit.sex)
            // When unitToChange is null, party is null too, so nothing is exchanged, but
            // parentWindow is still updated.
            party?.exchangeMember(unitToChange, exchangeUnit)

            this.parentWindow?.update()
        }
    }

    fun setUnits() {
        unitTable.clearChildren()

        val units: ArrayList<UnitModel?> = when(classTier) {
            SkirmishWindow.EClassTier.Low -> lowerUnitList
            SkirmishWindow.EClassTier.Middle -> upperUnitList
            SkirmishWindow.EClassTier.High -> topUnitList
        }

        var nr = 0

        units.forEach { unit ->
            unit?.also { u ->
                val btn = unitButtons.getOrNull(nr)
                btn?.also { button ->
                    if(isChangeableClass(u.unitRace, u.unitClass, u.sex)) {
                        // The third argument is the unlock state, which is false when Global.mpm
                        // is null.
                        button.setUnit(null, u, Global.mpm?.isClassUnlocked(u.className) ?: false)

                        nr++

                        unitTable.add(button).size(70f)
                        // The row breaks after every eighth placed button, so 17 units fill rows
                        // of 8, 8 and 1.
                        if(nr % 8 == 0) {
                            unitTable.row()
                        }
                    }
                }
            }
        }
    }

    override fun update() {
        super.update()

        setUnits()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        var first: Actor? = null

        unitButtons.forEach { btn ->
            if(btn.parent != null) {
                btn.addFocusableActor()
                if(first == null) first = btn
            }
        }

        this.setFirstFocuseActor(first)
    }

    init {
        lowerUnitList = arrayListOf()
        Global.assets.lowLevelClassNames.forEach { className ->
            if(Global.assets.unitClassMap.containsKey(className))
                // Only class names present in unitClassMap become samples, so the list sizes can
                // differ from the asset name lists.
                lowerUnitList.add(UnitGenerator.createUnit("Human/$className", 1))
        }
        upperUnitList = arrayListOf()
        Global.assets.highLevelClassNames.forEach { className ->
            if(Global.assets.unitClassMap.containsKey(className))
                upperUnitList.add(UnitGenerator.createUnit("Human/$className", 4))
        }
        topUnitList = arrayListOf()
        Global.assets.topLevelClassNames.forEach { className ->
            if(Global.assets.unitClassMap.containsKey(className))
                topUnitList.add(UnitGenerator.createUnit("Human/$className", 7))
        }

        // One button per entry of the longest list covers any tier. Shorter tiers leave the
        // remaining buttons unplaced.
        val maxUnits = Math.max(lowerUnitList.size, Math.max(upperUnitList.size, topUnitList.size))

        unitButtons = Array(maxUnits) {
            PartyMemberButton().also { pmb ->
                pmb.potrait.showLevel = false
                pmb.onTouchDown {
                    // Without Global.mpm, or with a locked class, the pick only shows the unlock
                    // message. Otherwise the exchange runs and the window hides.
                    Global.mpm?.also { mpm ->
                        if(mpm.isClassUnlocked(pmb.unitModel?.className)) {
                            exchangeUnits(pmb.unitModel)
                            this.hideTable()
                        } else {
                            MessageManager.showBigMessage(bundle("need_unlock_message"))
                        }
                    } ?: MessageManager.showBigMessage(bundle("need_unlock_message"))

                    true
                }
            }
        }

        this.table.add(unitTable).pad(10f).grow()
    }
}
