/*
 * Explains the equipments label with a tooltip. Entering the label builds the tooltip from the
 * equipments_status and equipments_status_desc bundle strings, with null as its second text, a
 * 150f size and placement to the label's right. Exiting the label releases that tooltip.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

/** [label] is the label to which the listener is applied.  */
class EquipmentsLabelListener(private val label: BaseWindow.UnderlinedLabel): InputListener() {

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setTooltip(label, I18NManager.getBundle("equipments_status"), null, I18NManager.getBundle("equipments_status_desc"), 150f, TooltipManager.EPosition.Right)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
