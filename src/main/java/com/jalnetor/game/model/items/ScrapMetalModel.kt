/*
 * Lies as an item in place of a unit it takes off the room; moving the item moves the unit along,
 * and removing the item settles a dead unit's perks and gear.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel

class ScrapMetalModel(unitModel: UnitModel) : ItemModel() {

  var unit:UnitModel = unitModel
  init {
    name = "scrap_metal"
    noShadow = true
    unitModel.onRoom =  false
    modelHeight = Height(0f)
  }

  override fun onRemoved(){
    if(unit.state == EUnitState.DEAD){
      unit.removeTemporalAndStatusEffectPerks()
      // Summons and units that were never in the player party drop nothing.
      if (unit.summonedType != ESummonType.Summon && unit.isOrWasPlayerPartyMember()) unit.dropMostExpensiveWeapons()
    }
    super.onRemoved()
  }

  override fun updateContentPosition() {
    unit.updatePositionFromContainer(this)
    unit.computeTopHeight()
    unit.updateContentPosition()
  }
}
