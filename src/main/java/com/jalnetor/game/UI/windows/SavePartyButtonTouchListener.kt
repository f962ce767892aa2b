/*
 * Saves the window's custom party, but first asks for confirmation when a custom party save
 * already exists for the current mode.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.Environment
import com.jalnetor.game.save.SaveManager

import ktx.actors.KtxInputListener

/** Handles the touch/click event.
 */
class SavePartyButtonTouchListener(private val actor: Actor, private val window: PartySelectionWindow) : KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        val saveButton = actor as TextButton
        // The existence check passes true only in Quest game mode. When a save exists,
        // saveCustomParty runs only if the confirm window calls the passed reference.
        if (SaveManager.customPartySaveExists(window.gameMode == Environment.EGameMode.Quest)) {
            Windows.confirmWindow.setAndOpenWindow(null, bundle("custom_save_already_exist_message"), window::saveCustomParty)
        } else {
            window.saveCustomParty()
        }
        return true
    }
}
