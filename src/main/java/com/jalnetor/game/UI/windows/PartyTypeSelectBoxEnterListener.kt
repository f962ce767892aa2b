/*
 * Shows a tooltip for the party type chosen in the select box while the pointer is over it, and
 * releases the tooltip when the pointer leaves.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.managers.TooltipManager

class PartyTypeSelectBoxEnterListener(private val selectBox: ControllerSelectBox<*>) : InputListener() {
   override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
      TooltipManager.releaseTooltip()
   }
   override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
      // The selected index is looked up in SkirmishWindow.PartySelectType, so the box order must
      // match it. The type's name and description fill the tooltip, and the third argument stays
      // null.
      val type = SkirmishWindow.PartySelectType.get(selectBox.selectedIndex)
      TooltipManager.setTooltip(selectBox, type.getName(), null, type.getDesc())
   }
}
