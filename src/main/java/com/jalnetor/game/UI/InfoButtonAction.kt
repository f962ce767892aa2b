package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx

/**
 * Returns true as handled; does nothing when no input processor is set.
 */
internal object InfoButtonAction : () -> Boolean {
    override fun invoke(): Boolean {
        // Simulates the key press that toggles the info mode
        Gdx.input.inputProcessor?.keyDown(75)
        return true
    }

}
