/*
 * A device that opens the skill upgrade window for the activator, or for the selected model when
 * there is none, and then titles the window with the skill upgrade shop's name and description.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class DungeonSkillUpgradeModel : Model() {


  init {
    name = "dungeon_skill_upgrade_device"
  }

  override fun onActivated(activator: UnitModel?) {
    super.onActivated(activator)

    val window = Windows.skillUpgradeWindow
    window.unit = activator ?: Global.mc.selectedModel
    window.open()
    window.nameLabel.setText(I18NManager.getObjName("skill_upgrade_shop"))
    window.descLabel.setText(I18NManager.getObjDesc("skill_upgrade_shop"))
  }

}
