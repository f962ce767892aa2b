/*
 * Flips the symmetric-room checkbox, has the skirmish window rebuild its room and reports the
 * action as handled.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

class SymmRoomToggle(private val checkBox: ControllerCheckBox, private val window: SkirmishWindow) : () -> Boolean {
   override fun invoke(): Boolean {
      checkBox.boxChecked = !checkBox.boxChecked
      window.updateRoom()
      return true
   }
}
