/*
 * Flips the AI-opponent checkbox and returns true. While it is checked, every controller-select
 * button is disabled and the window's input infos are cleared; unchecking rebuilds them.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

class AiOpponentToggle(private val checkBox: ControllerCheckBox, private val window: SkirmishWindow) : () -> Boolean {
  override fun invoke(): Boolean {
    checkBox.boxChecked = !checkBox.boxChecked
    for (button in window.controllerSelectButtons) {
      button.isDisabled = checkBox.boxChecked
      if (checkBox.boxChecked) window.inputInfos = null
      else window.createInputInfos()
      window.updateControl()
    }
    return true
  }
}
