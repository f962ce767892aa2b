/*
 * Opens the in-game log window from a clickable image and shows a fixed log tooltip at 160 wide
 * while hovered. Leaving releases the tooltip.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

internal class LogWindowListener(private val button: Image, private val headUpDisplay: HeadUpDisplay) : ClickListener() {
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        super.enter(event, x, y, pointer, fromActor)
        TooltipManager.setTooltip(button, I18NManager.getBundle("log"), null, I18NManager.getBundle("log_desc"), 160f, TooltipManager.EPosition.Upper)
    }
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        super.exit(event, x, y, pointer, toActor)
        TooltipManager.releaseTooltip()
    }
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // A locked HUD blocks the window from opening, though the touch is still consumed by
        // returning true.
        if (!headUpDisplay.lockInput) Windows.inGameLogWindow.open()
        return true
    }
}
