/*
 * Shows party info on touch. partyUnlocked is fixed when the listener is created, so unlocking
 * later has no effect here; touches are always consumed.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import ktx.actors.KtxInputListener

class SetPartyWindowTouchListener(private val actor: Actor, private val partyUnlocked: Boolean,
                                  private val window: SkirmishPartyCompositionWindow): KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (partyUnlocked)
            window.setPartyInfo()
        return true
    }
}
