/*
 * A device unit drawn only as a summoning square, with no shadow, height or outline, that opens
 * the skill upgrade window when activated.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import ktx.collections.set

class UpgradeMagicModel : UnitModel() {
  init {
        unitType = EUnitType.DEVICE
        vuName = "summoning_square"
        animNames[EAnim.IDLE] = "summoning_square"
        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = false
  }

  override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // The window targets the globally selected model rather than the activator, and the unit
        // is set before update and open run.
        Windows.skillUpgradeWindow.unit = Global.mc.selectedModel
        Windows.skillUpgradeWindow.update()
        Windows.skillUpgradeWindow.open()
  }
}
