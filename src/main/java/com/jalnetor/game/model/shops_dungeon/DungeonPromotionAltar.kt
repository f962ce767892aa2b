package com.jalnetor.game.model.shops_dungeon

import ktx.collections.set
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.buildings.BuildingModel

open class DungeonPromotionAltar : BuildingModel() {


  /**
   * Transient, so the window reference is not serialized with the altar. It starts as the class
   * change window, and may be set to null.
   */
  @Transient
  override var buildingPresenter: BuildingWindow? = Windows.classChangeWindow

  init {
    name= "dungeon_promotion_altar"
    vuName = "promotion_statue"
    animNames[EAnim.IDLE] = "promotion_statue"
    unitType =  EUnitType.DEVICE
    haveBlobShadow =  false
    modelHeight = Height(2f)
    outlineable = true
  }
}
