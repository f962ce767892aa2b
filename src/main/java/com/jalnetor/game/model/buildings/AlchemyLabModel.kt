/*
 * A shop-like building with eighteen shop slots. updateBuilding stocks the first five with one
 * minor elixir each when they are empty, priced only in souls. The soul price is usedOnThisWeek
 * times 3 plus 6, so two uses this week give 12. updatePrice reapplies that formula to every
 * stocked slot, and createViews rebuilds item views for the filled slots.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel

class AlchemyLabModel : BuildingModel {
    override var destructible = true
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.alchemyLabPresenter

    var itemSlots = Array(18) { Slot().also { it.slotType =  UnitInventory.EInventorySlots.SHOP; it.owner = this } }
    init {
        name = "alchemy_lab"
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] ="town_alchemy_lab"
        modelHeight = Height(1.5f)
        haveBlobShadow = false
        outlineable = false
    }

    constructor()
    constructor(info: Dungeon.DungeonInfo, level: Int): this()

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)

        val level = buildingLevel
        val keyArr = arrayOf("minor_elixir_of_str", "minor_elixir_of_dex", "minor_elixir_of_int", "minor_elixir_of_agi", "minor_elixir_of_con")
        // Slot i gets keyArr[i]; occupied slots keep their item, so unsold potions are neither
        // replaced nor repriced here.
        for (i in 0 until 5) {
            if (itemSlots[i].itemModel == null) {
                // The cast throws if the key is missing or maps to something other than an
                // ItemTemplate.
                val template = Global.assets.itemTemplateMap[keyArr[i]] as ItemModel.ItemTemplate
                val potion = template.createItem(1)
                // A null from createItem leaves the slot empty.
                potion?.let {
                    it.price = 0
                    it.soulPrice = usedOnThisWeek * 3 + 6
                    itemSlots.getOrNull(i)?.let { slot ->
                        Global.vc.createView(it)
                        slot.itemModel = it
                    }
                }
            }
        }
    }

    fun updatePrice() {
        itemSlots.forEach { slot ->
            slot.itemModel?.let {
                it.soulPrice = usedOnThisWeek * 3 + 6
                // re-assign the item so the slot picks up the new price
                slot.itemModel = null
                slot.itemModel = it
            }
        }
    }

    override fun createViews() {
        itemSlots.forEach {
            it.itemModel?.let { Global.vc.createView(it) }
        }
    }
}
