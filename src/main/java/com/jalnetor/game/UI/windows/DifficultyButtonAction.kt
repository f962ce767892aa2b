/*
 * A difficulty button action that only refreshes the skirmish window.
 */
package com.jalnetor.game.UI.windows

class DifficultyButtonAction(private val window: SkirmishWindow) : () -> Unit {
  override fun invoke() {
    window.update()
  }
}
