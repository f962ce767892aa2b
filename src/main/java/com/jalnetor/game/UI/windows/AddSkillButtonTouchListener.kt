/*
 * On touch, it hands the window's current party to the leader skill info window and then opens it,
 * so the window opens already holding that party; the touch is always consumed.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import ktx.actors.KtxInputListener

class AddSkillButtonTouchListener(private val actor: Actor, private val window: SkirmishPartyCompositionWindow):
    KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        Windows.leaderSkillInfoWindow.setParty(window.party)
        Windows.leaderSkillInfoWindow.open()
        return true
    }
}
