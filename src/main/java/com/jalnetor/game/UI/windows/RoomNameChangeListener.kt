/*
 * Rebuilds the skirmish room when the room-name select box changes.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.ControllerSelectBox

class RoomNameChangeListener(private val selectBox: ControllerSelectBox<String>, private val window: SkirmishWindow) : ChangeListener() {
   override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
      // A change with no selection is skipped, so updateRoom runs only once a room name is chosen.
      if (selectBox.selected != null) window.updateRoom()
   }
}
