/*
 * Opens the unit info window for an unlocked member button's class and hands it the selection
 * window's party.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.MemberSelectButton
import com.jalnetor.game.UI.PartyMemberButton

import ktx.actors.KtxInputListener

/** Handles the touch/click event.
 */
class MemberSelectButtonsTouchListener(private val actor: Actor, private val memberButton: MemberSelectButton, private val window: PartySelectionWindow) : KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        val actor1 = actor as PartyMemberButton
        if (memberButton.unlocked) {
            Windows.startUnitInfoWindow.unit = memberButton.classUnit
            Windows.startUnitInfoWindow.party = window.party
            // Unlike the leader listener, this shows the remove button only while custom party
            // editing is on, and sets it before open is called.
            Windows.startUnitInfoWindow.removeButton.isVisible = window.customParty
            Windows.startUnitInfoWindow.open()
        }
        return true
    }
}
