/*
 * Runs as a no-argument callback that shows one unit's details in the window's right inner table
 * and then moves focus back to the member button that was pressed.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class PartyLeaderButtonAction : (() -> Boolean) {

    var party:Party
    var unit:UnitModel
    var window:PlayerInformationWindow
    var button: PartyMemberButton
    constructor(party:Party, unit: UnitModel, window:PlayerInformationWindow, button:PartyMemberButton){
        this.party = party
        this.unit = unit
        this.window = window
        this.button = button
    }
    override fun invoke(): Boolean {
        // Units of the player's own party get the full stats pane, grown to fill its cell. A unit
        // from any other party gets only the info window's left table, at its natural size. In
        // both cases the focusable actors are gathered again after the swap, and the result is
        // whatever setFocusedActor returns.
        if(party == Global.mc.playerParty)
        {
            Windows.unitStatsWindow.unit = unit
            window.rightInnerTable.clear()
            window.rightInnerTable.add(Windows.unitStatsWindow.pane).grow()
            window.addFocusableActors()
            return Global.ui_stage.setFocusedActor(button)
        }
        else
        {
            Windows.unitInfoWindow.unit = unit
            window.rightInnerTable.clear()
            window.rightInnerTable.add(Windows.unitInfoWindow.leftTable)
            window.addFocusableActors()
            return Global.ui_stage.setFocusedActor(button)
        }
    }
}
