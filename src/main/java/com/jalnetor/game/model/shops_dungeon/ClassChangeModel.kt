/*
 * A flat summoning-square device unit, drawn without shadow or outline, that opens the class
 * change window when activated.
 */
package com.jalnetor.game.model.shops_dungeon

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class ClassChangeModel : UnitModel() {


  init {
    unitType =  EUnitType.DEVICE
    vuName = "summoning_square"
    animNames[EAnim.IDLE] = "summoning_square"
    haveBlobShadow =  false
    modelHeight = Height(0f)
    outlineable = false
  }

  override fun onActivated(activator: UnitModel?) {
    super.onActivated(activator)
    val window = Windows.classChangeWindow
    // The window edits the currently selected model, not the activator, and update runs only after
    // that unit is set.
    window.unit = Global.mc.selectedModel
    window.update()
    window.open()
  }

}
