/*
 * Explains the mastery label with a tooltip. Entering the label builds the tooltip from the
 * masteries and masteries_desc bundle strings, with null as its second text, a 150f size and
 * placement to the right. Exiting releases it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

class MasteryLabelListener(private val label: BaseWindow.UnderlinedLabel): InputListener() {

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setTooltip(label, I18NManager.getBundle("masteries"), null, I18NManager.getBundle("masteries_desc"), 150f, TooltipManager.EPosition.Right)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
