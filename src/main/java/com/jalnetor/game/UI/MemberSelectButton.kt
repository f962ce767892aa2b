/*
 * Builds a party-member slot: a portrait button on top spanning two columns, with a sex toggle and
 * a replace button side by side beneath it. Both buttons act on classUnit, so setUnit should run
 * before either is pressed. The replace button loads the shared unit selection window with the
 * unit, a tier taken from its level, its race, its sex and the parent window, then opens it. The
 * sex toggle changes the unit only when the race, the class and the race-class pair all allow the
 * other sex.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.SkirmishWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class MemberSelectButton(var parentWindow: BaseWindow?) : Table(){
    var partyMemberButton: PartyMemberButton
    var changeButton: UnitButton
    var changeSexButton: UnitButton
    var party: Party? = null
    var leaderButton = false
    var classUnit: UnitModel? = null
    val debugMode: Boolean
        get() = party?.hasParam("DebugMode") == true
    var unlocked: Boolean = false
    var potraitOuterTable: Table

    /**
     * Clears the portrait cell before adding the button again, so it is never added twice; types
     * below 2 get a 30-unit row and all others a 60-unit row, the same height init uses.
     */
    fun setButtonSize(type:Int){
        potraitOuterTable.clearChildren()
        partyMemberButton.setButtonSize(type)
        if(type < 2) {
            potraitOuterTable.add(partyMemberButton).height(30f)
        }
        else{
            potraitOuterTable.add(partyMemberButton).height(60f)
        }
    }

    init{
        partyMemberButton = PartyMemberButton()
        partyMemberButton.potrait.labelDZ = 8f
        changeButton = UnitButton(iconName = "button_change", style = "simple", gameInput = GameInput.NONE, pos = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        changeButton.onTouchDown {
            Windows.unitSelectionWindow.unitToChange = classUnit
            // The tier offered for replacement follows the current unit's level
            val level = classUnit?.get(EStat.LVL) ?: 1
            Windows.unitSelectionWindow.classTier = when {
                level < 4 -> SkirmishWindow.EClassTier.Low
                level < 8 -> SkirmishWindow.EClassTier.Middle
                else -> SkirmishWindow.EClassTier.High
            }
            Windows.unitSelectionWindow.changeRace(classUnit?.unitRace)
            Windows.unitSelectionWindow.changeSex(classUnit?.sex)
            Windows.unitSelectionWindow.parentWindow = parentWindow
            Windows.unitSelectionWindow.open()
            true
        }

        changeSexButton = UnitButton(iconName = "button_male", style = "simple", gameInput = GameInput.NONE, pos = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        changeSexButton.onTouchDown {
            // Any sex other than Male, including a missing unit, toggles to Male.
            val newSex = if(classUnit?.sex == ESex.Male) ESex.Female else ESex.Male
            // The checks run in order: race, then class, then the race-class pair. Only the first
            // one that fails shows its message, and the unit stays unchanged.
            if(!hasSex(classUnit?.unitRace, newSex)){
                MessageManager.showBigMessage(bundle("race_cannot_change_sex_message"), 2f, type = MessageManager.EMessageType.Negative)
            } else if (!hasSex(classUnit?.unitClass, newSex)){
                MessageManager.showBigMessage(bundle("class_cannot_change_sex_message"), 2f, type = MessageManager.EMessageType.Negative)
            }
            else if (!isChangeableClass(classUnit?.unitRace, classUnit?.unitClass, newSex))
            {
                MessageManager.showBigMessage(bundle("cannot_change_sex_message"), 2f, type = MessageManager.EMessageType.Negative)
            }
            else {
                classUnit?.changeSex()
                changeSexButton.setImage(when (classUnit?.sex) {ESex.Male -> "button_male"; ESex.Female -> "button_female"; else -> "button_undefined"})
                classUnit?.matchView()
            }
            true
        }
        unlocked = true
        potraitOuterTable = Table()
        // The portrait table spans both columns of the first row, so the two small buttons added
        // next share the row beneath it.
        add(potraitOuterTable).colspan(2).row()
        potraitOuterTable.add(partyMemberButton).height(60f)
        add(changeSexButton).size(20f)
        add(changeButton).size(20f)
    }

    fun setUnit(unit: UnitModel, unlocked: Boolean){
        classUnit = unit
        this.unlocked = unlocked
        partyMemberButton.setUnit(null, unit, unlocked)
        // Sets the toggle icon to match the new unit; a sex other than Male or Female shows the
        // undefined icon.
        changeSexButton.setImage(when (classUnit?.sex) {ESex.Male -> "button_male"; ESex.Female -> "button_female"; else -> "button_undefined"})
    }

    fun hideButtons(hide: Boolean){
        // Only the replace button is hidden; the sex toggle keeps its visibility.
        changeButton.isVisible = !hide
    }

    fun addFocusableActors() {
        partyMemberButton.addFocusableActor()
        changeButton.addFocusableActor()
        changeSexButton.addFocusableActor()
    }
}
