/*
 * Opens the unit info window for the leader's class when its member button is unlocked. A locked
 * button still claims the press but does nothing.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.MemberSelectButton
import com.jalnetor.game.UI.PartyMemberButton

import ktx.actors.KtxInputListener

/** Handles the touch/click event.
 */
class LeaderButtonTouchListener(private val actor: Actor, private val memberButton: MemberSelectButton) : KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        val leaderButton = actor as PartyMemberButton
        // If the button is unlocked
        if (memberButton.unlocked) {
            Windows.startUnitInfoWindow.unit = memberButton.classUnit
            // The remove button is hidden after open is called, so for the leader this overrides
            // any visibility that open sets.
            Windows.startUnitInfoWindow.open()
            // Leader button cannot be removed
            Windows.startUnitInfoWindow.removeButton.isVisible = false
        }
        return true
    }
}
