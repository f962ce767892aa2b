/*
 * Models a destructible potion shop with 18 shop slots that it owns. updateBuilding fills only
 * empty slots: healing potions go in the low slots, with their count taken from the building
 * level, and special potions go in six slots at the end. createViews builds a view for every
 * stocked item.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel

class PotionShopModel() : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.potionShopPresenter
    override var destructible = true
    var itemSlots = Array<Slot>(18) {
        Slot().apply {
            slotType = UnitInventory.EInventorySlots.SHOP
            owner = this@PotionShopModel
        }
    }

    init {
        name = "potion_shop"
        unitType = EUnitType.BUILDING
    }

    constructor(info: Dungeon.DungeonInfo?, level: Int) : this() {
    }

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)

        // Example: buildingLevel 1 stocks slots 0 to 2, and level 3 stocks slots 0 to 6.
        val numberOfBasicPotions = buildingLevel * 2 + 1

        for (i in 0 until numberOfBasicPotions) {
            // Occupied slots are left as they are, so only emptied slots are restocked.
            if ((itemSlots[i].itemModel == null)) {
                val item = (Global.assets.itemTemplateMap["healing_potion"] as ItemModel.ItemTemplate).createItem(1)
                if (item != null) {
                    // The healing potion in slot 0 costs 0; every other one costs 20.
                    if (i == 0) item.price = 0 else item.price = 20

                    Global.vc.createView(item)
                    itemSlots[i].itemModel = item
                }
            }
        }

        val specialItemNames = arrayOf("resurrection_potion", "protection_potion", "magic_protection_potion", "dark_protection_potion", "ap_potion", "thawing_potion", "antidote_potion", "dispel_potion")

        //special potions
        val firstSpecialSlot = maxOf(itemSlots.size - 6, 8)
        // With 18 slots the first special slot is max(12, 8) = 12, so slots 12 to 17 are filled.
        // Here d runs from 0 to 5 and picks the potion name, while i is the slot index.
        for ((d, i) in (firstSpecialSlot until firstSpecialSlot + 6).withIndex()) {
            if (itemSlots[i].itemModel == null) {
                val item = (Global.assets.itemTemplateMap[specialItemNames[d]] as ItemModel.ItemTemplate).createItem(1)
                if (item != null) {
                    itemSlots.getOrNull(i)?.let {
                        Global.vc.createView(item)
                        it.itemModel = item
                    }
                }
            }
        }
    }

    override fun createViews() {
        for (slot in itemSlots) {
            slot.itemModel?.let {
                Global.vc.createView(it)
            }
        }
    }
}
