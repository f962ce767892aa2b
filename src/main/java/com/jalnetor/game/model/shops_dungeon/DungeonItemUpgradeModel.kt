/*
 * A device that opens the item upgrade window for the unit that activated it, or for the selected
 * model when no activator is given.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class DungeonItemUpgradeModel : Model() {


  init {
    name = "dungeon_item_upgrade_device"
  }

  override fun onActivated(activator: UnitModel?) {
    super.onActivated(activator)

    Windows.itemUpgradeWindow.unit = activator ?: Global.mc.selectedModel
    Windows.itemUpgradeWindow.open()
  }

}
