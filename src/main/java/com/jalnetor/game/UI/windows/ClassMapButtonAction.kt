/*
 * Click handler that, unless its button is disabled, plays a click sound and opens the class map
 * that matches the CrawlPedia window's current mode, then reports the click as handled.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.managers.SoundManager

internal class ClassMapButtonAction(private val thisButton: TextButton,
                                    private val window: CrawlPediaWindow) : () -> Boolean {
    override operator fun invoke(): Boolean {
        if (!thisButton.isDisabled) {
            SoundManager.playSound("button_click2.wav")
            if (window.uiType == CrawlPediaWindow.UIType.EClass)
                Windows.classMapWindow.open()
            else
                Windows.enemyClassMap.open()
        }
        return true
    }
}
