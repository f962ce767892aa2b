/*
 * Runs a merchant with limited counts of mana, food and potions plus two rows of five shop slots.
 * The no-arg init puts healing potions in the first three item slots. When given non-null info,
 * the dungeon constructor fills every equipment slot with level gear and the last two item slots
 * with Magic-grade gear. sell and sellPotion trade gold for stock only when both stock and gold
 * suffice, and autoInteract lets a unit buy and equip a needed item on its own.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat

class ItemShopModel() : Model() {

    /**
     * Each count drops by one per successful sale and cannot go below zero through sell or
     * sellPotion, because both check for stock first.
     */
    var mana = 5
    var manaPrice = 20

    var food = 6
    var foodPrice = 24

    var potion = 5
    var potionPrice = 30

    var equipSlots : Array<Slot>
    var itemSlots : Array<Slot>

    init {
        equipSlots = Array(5) { Slot().apply { slotType = UnitInventory.EInventorySlots.SHOP} }
        itemSlots = Array(5) { Slot().apply { slotType = UnitInventory.EInventorySlots.SHOP } }
        name = "merchant_cat"

        itemSlots[0].itemModel = (Global.assets.itemTemplateMap["healing_potion"] as ItemModel.ItemTemplate).createItem()
        itemSlots[1].itemModel = (Global.assets.itemTemplateMap["healing_potion"] as ItemModel.ItemTemplate).createItem()
        itemSlots[2].itemModel = (Global.assets.itemTemplateMap["healing_potion"] as ItemModel.ItemTemplate).createItem()
    }


    /**
     * With null info, only the three potions from init are stocked.
     */
    constructor(info: Dungeon.DungeonInfo?, level: Int) : this() {
        if (info != null) {

            for (i in 0..4) equipSlots[i].itemModel = Global.assets.getGearForDungeonLevel(level)
            itemSlots[3].itemModel = Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Magic)
            itemSlots[4].itemModel = Global.assets.getGearForDungeonLevel(level, ItemModel.EWeaponGrade.Magic)
        }
    }

    override fun createViews() {
        equipSlots.forEach { it.itemModel?.let { Global.vc.createView(it) } }
        itemSlots.forEach { it.itemModel?.let { Global.vc.createView(it) } }
    }

    /**
     * With mana 5, manaPrice 20 and 45 party gold, the first call leaves mana 4 and gold 25, the
     * second leaves gold 5, and the third fails on gold. Other stats and failed checks return
     * false with nothing changed.
     */
    fun sell(stat: EStat, party: Party) : Boolean {
        when (stat) {
            EStat.Mana -> {
                if (mana > 0 && party.gold >= manaPrice) {
                    mana--
                    party.mana++
                    party.gold -= manaPrice
                    return true
                }
            }
            EStat.Food -> {
                if (food > 0 && party.gold >= foodPrice ) {
                    food--
                    party.food++
                    party.gold -= foodPrice
                    return true
                }
            }
            else -> {}
        }

        return false
    }

    /**
     * Follows the same rule as sell, but the purchase is a fresh healing potion set into the party
     * inventory instead of a counter.
     */
    fun sellPotion(party: Party) : Boolean {
        if (potion > 0 && party.gold >= potionPrice ) {
            potion--
            party.inventory.set((Global.assets.itemTemplateMap["healing_potion"] as ItemModel.ItemTemplate).createItem())
            party.gold -= potionPrice
            return true
        }
        return false
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Windows.itemShopPresenter.itemShop = this
        Windows.itemShopPresenter.update()
        Windows.itemShopPresenter.open()
    }

    /**
     * Only itemSlots are searched, not equipSlots. Needed items are tried from the highest item
     * score down. The first one that beats the unit's comparison weapon, is bought, and is then
     * found in the party inventory gets equipped, and the method returns after that single equip.
     */
    override fun autoInteract(unit: UnitModel?, spendResource: Boolean) {
        val party = unit?.party

        if(unit != null && party != null) {
            val slots = this@ItemShopModel.itemSlots

            val itemsToBuy = ArrayList<Slot>()
            slots.forEach { if (it.itemModel != null && it.itemModel!!.isNeededBy(unit)) itemsToBuy.add(
                it
            )}
            // check for best item
            itemsToBuy.sortedByDescending { it.itemModel?.getItemScore(unit) }.forEach{
                val itemModel = it.itemModel
                val weaponToCompare = itemModel?.getEquippedWeaponToCompare(unit)
                if (itemModel != null && itemModel.isBetterThan(weaponToCompare, unit)) {
                    if (it.buyItem(party, spendResource = spendResource)) {
                        val slot = party.inventory.getSlot(itemModel)
                        if (slot != null) {
                            unit.inventory?.equip(slot)
                            return
                        }
                    }
                }
            }

        }
    }

}
