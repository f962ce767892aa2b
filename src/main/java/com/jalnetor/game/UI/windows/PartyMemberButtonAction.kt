/*
 * Click action for a party member button in the player information window. A unit from the
 * player's own party shows its stats pane in the right panel, and a unit from any other party
 * shows its info table there. In both cases the panel is cleared first, the focusables are
 * rebuilt, and focus returns to the clicked button.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class PartyMemberButtonAction : (() -> Boolean) {

    var party:Party
    var unit:UnitModel
    var window:PlayerInformationWindow
    var button:PartyMemberButton
    constructor(party:Party, unit: UnitModel, window:PlayerInformationWindow, button:PartyMemberButton){
        this.party = party
        this.unit = unit
        this.window = window
        this.button = button
    }
    override fun invoke(): Boolean {
        if(party == Global.mc.playerParty)
        {
            Windows.unitStatsWindow.unit = unit
            window.rightInnerTable.clear()
            window.rightInnerTable.add(Windows.unitStatsWindow.pane).grow()
            window.addFocusableActors()
            Global.ui_stage.setFocusedActor(button)
        }
        else
        {
            Windows.unitInfoWindow.unit = unit
            window.rightInnerTable.clear()
            window.rightInnerTable.add(Windows.unitInfoWindow.leftTable)
            window.addFocusableActors()
            Global.ui_stage.setFocusedActor(button)
        }
        return true
    }
}
