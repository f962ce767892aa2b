/*
 * Shows the symmetric-room description as a tooltip while the pointer is over the checkbox, and
 * releases it when the pointer leaves.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager

class SymmRoomEnterListener(private val checkBox: ControllerCheckBox) : InputListener() {
   override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
      TooltipManager.releaseTooltip()
   }
   override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
      // A disabled checkbox gets no tooltip. Exit always releases the tooltip, even for a disabled
      // box, so a stale tooltip cannot stay up.
      if (!checkBox.isDisabled) TooltipManager.setTooltip(checkBox, null, null, bundle("sym_room_desc"))
   }
}
