/*
 * When the HUD is touch-only, a change event opens the tooltip window with the stored title, type
 * and description; otherwise the event does nothing. With cancelPane set, every
 * MyControllerScrollPane above actor is also cancelled.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.windows.Windows

class TooltipChangeListener(
    private val thisOnChange: Actor,
    private val title: String?,
    private val type: String?,
    private val description: String,
    private val openSmallWindow: Boolean,
    private val cancelPane: Boolean,
    private val actor: Actor,
) :
    ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        if (Global.isTouchOnlyHUD()) {
            Windows.tooltipWindow.open(title, type, description, openSmallWindow)
            if (cancelPane) {
                // Stop any enclosing scroll panes from consuming the touch
                var parent: Group? = this.actor.parent
                while (parent != null) {
                    if (parent is MyControllerScrollPane) {
                        parent.cancel()
                    }
                    parent = parent.parent
                }
            }
        }
    }
}
