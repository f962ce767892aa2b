/*
 * Loads the saved custom party into the party selection window each time the load button is
 * pressed.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

import ktx.actors.KtxInputListener

/** Handles the touch/click event.
 */
class LoadPartyButtonTouchListener(private val actor: Actor, private val window: PartySelectionWindow) : KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // The actor must be a TextButton, or this cast throws a ClassCastException.
        val loadButton = actor as TextButton
        window.loadCustomParty()
        return true
    }
}
