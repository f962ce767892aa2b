/*
 * Moves the party selection window on to the next party each time the next button is pressed.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.UnitButton

import ktx.actors.KtxInputListener

/** Handles the touch/click event.
 */
class NextButtonTouchListener(private val actor: Actor, private val window: PartySelectionWindow) : KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // The actor must be a UnitButton, or this cast throws.
        val button = actor as UnitButton
        window.nextParty()
        return true
    }
}
