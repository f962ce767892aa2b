/*
 * Opens the all-skills map window unless the button is disabled, and always reports the click as
 * handled.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.TextButton

internal class SkillMapButtonAction(private val thisButton: TextButton) : () -> Boolean {
    override operator fun invoke(): Boolean {
        if (!thisButton.isDisabled)
            Windows.allSkillsMap2.open()
        return true
    }
}
