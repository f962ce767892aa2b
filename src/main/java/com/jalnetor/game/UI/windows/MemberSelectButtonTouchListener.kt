/*
 * Opens the start unit info window for a member button, but only if that button is unlocked. The
 * unit and party are set before opening.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.MemberSelectButton
import ktx.actors.KtxInputListener

class MemberSelectButtonTouchListener(private val actor: Actor,
                                      private val memberSelectButton: MemberSelectButton, private val window: SkirmishPartyCompositionWindow
): KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (memberSelectButton.unlocked) {
            Windows.startUnitInfoWindow.unit = memberSelectButton.classUnit
            Windows.startUnitInfoWindow.party = window.party
            // The remove button is shown only for a custom party. Touches are consumed even on
            // locked buttons.
            Windows.startUnitInfoWindow.removeButton.isVisible = window.customParty
            Windows.startUnitInfoWindow.open()
        }
        return true
    }
}
