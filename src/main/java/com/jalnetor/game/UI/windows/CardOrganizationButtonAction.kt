/*
 * Opens the card organization window, assigning the player's party before open so the window shows
 * it.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global

internal object CardOrganizationButtonAction: () -> Boolean {

    override fun invoke(): Boolean {
        Windows.cardOrganizationWindow.party = Global.mc.playerParty
        Windows.cardOrganizationWindow.open()
        return true
    }

}
