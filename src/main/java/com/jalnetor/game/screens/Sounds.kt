package com.jalnetor.game.screens

import com.jalnetor.game.managers.SoundManager

/**
 * Sounds of the menu screens.
 */
object Sounds {
    fun playSelectSound() {
        SoundManager.playSound("button_click.wav")
    }
}
