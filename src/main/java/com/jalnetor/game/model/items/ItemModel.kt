package com.jalnetor.game.model.items

import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel.EItemType
import com.jalnetor.game.model.items.ItemModel.EWeaponType

/**
 * Returns null for a null item and for every item type with no gear slot (anything outside the
 * listed types).
 */
fun ItemModel?.getEquipPosition(): UnitInventory.EInventorySlots? {
  return when(this?.itemType){
    EItemType.HELM -> UnitInventory.EInventorySlots.GEAR_HEAD
    EItemType.ARMOR -> UnitInventory.EInventorySlots.GEAR_BODY
    EItemType.ONE_HAND_MELEE -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.TWO_HAND_MELEE -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.SHIELD -> UnitInventory.EInventorySlots.GEAR_OFF_HAND
    // Bows take the off-hand slot. Every other two-handed ranged weapon takes the main hand.
    EItemType.TWO_HAND_RANGED -> if(this?.weaponType==EWeaponType.Bow) UnitInventory.EInventorySlots.GEAR_OFF_HAND else UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.ONE_HAND_RANGED -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.ACCESSORY -> UnitInventory.EInventorySlots.ACC
    else -> null
  }
}
