package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import ktx.actors.KtxInputListener

/**
 * Opens the member selection window on any touch and always consumes the touch.
 */
class MemberCompositionButtonTouchListener(private val actor: Actor): KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        Windows.memberSelectionWindow.open()
        return true
    }
}
