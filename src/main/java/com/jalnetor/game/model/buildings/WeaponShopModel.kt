/*
 * Models a town shop that stocks one gear family, picked by GearShopType, in a row of shop slots
 * that it owns. The init block sets the name, idle animation and allowed item types for each type.
 * updateBuilding restocks the slots by grade and makes a view for each new item, and createViews
 * rebuilds views without restocking. autoInteract lets a unit buy and equip the best upgrade on
 * offer.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel

class WeaponShopModel(type : GearShopType) : BuildingModel() {
    @Transient override var buildingPresenter: BuildingWindow? = Windows.weaponShopPresenter
    override var destructible = true
    var shopType: GearShopType = type
    var itemSlots: Array<Slot>
    /**
     * This is only a default: every GearShopType branch below sets it to 10 before itemSlots is
     * built. Changing it later does not resize itemSlots.
     */
    var slotSize = 8
    var itemLevel: Int = 1
    /**
     * Passed to the gear lookup so that the shop only rolls its own family, such as one- and
     * two-handed melee for Weapon.
     */
    var typeArray: Array<ItemModel.EItemType>? = null

    init {
        buildingPresenter = Windows.weaponShopPresenter

        when (type) {
            GearShopType.Weapon -> {
                name = "weapon_shop"
                animNames[EAnim.IDLE] = "town_weapon_shop"
                typeArray = arrayOf(ItemModel.EItemType.ONE_HAND_MELEE, ItemModel.EItemType.TWO_HAND_MELEE)
                slotSize = 10
            }
            GearShopType.RangedWeapon -> {
                name = "ranged_weapon_shop"
                animNames[EAnim.IDLE] = "town_ranged_shop"
                typeArray = arrayOf(ItemModel.EItemType.ONE_HAND_RANGED, ItemModel.EItemType.TWO_HAND_RANGED)
                slotSize = 10
            }
            GearShopType.Armor -> {
                name = "armor_shop"
                animNames[EAnim.IDLE] = "town_armor_shop"
                typeArray = arrayOf(ItemModel.EItemType.ARMOR, ItemModel.EItemType.SHIELD)
                slotSize = 10
            }
            GearShopType.Acc -> {
                name = "acc_shop"
                animNames[EAnim.IDLE] = "town_acc_shop"
                typeArray = arrayOf(ItemModel.EItemType.ACCESSORY)
                slotSize = 10
            }
        }

        itemSlots = Array(slotSize) {
            Slot()
        }
        // Each slot is marked as a shop slot and points back to this building as its owner.
        itemSlots.forEach {
            it.slotType = UnitInventory.EInventorySlots.SHOP
            it.owner = this
        }
        unitType = EUnitType.BUILDING
    }

    constructor() : this(GearShopType.Weapon) {

    }

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)

        // Uses difficulty 1 when no dungeon is current.
        val difficulty = Global.mc.currentDungeon?.dungeonDifficulty ?: 1

        itemLevel = buildingLevel - 1 + EconomyManager.getItemLevel(difficulty)

        // The grade split grows with buildingLevel. Of 10 slots, level 1 gives 1 magic, 0 rare and
        // 9 normal, and level 4 or higher gives 3 magic, 2 rare and 5 normal.
        val magicCount = (buildingLevel).coerceIn(1, 3)
        val rareCount = (buildingLevel - 2).coerceIn(0, 2)
        val normalCount = itemSlots.size - magicCount - rareCount


        // Slots fill in order, normal first, then magic, then rare at the end. A slot whose lookup
        // returns null keeps its earlier item.
        for (i in 0 until normalCount) {
            val gear = Global.assets.getGearForItemLevel(
                itemLevel,
                ItemModel.EWeaponGrade.Normal,
                typeArray
            )
            if (gear != null) {
                itemSlots[i].itemModel = gear
                Global.vc.createView(gear)
            }
        }

        for (i in normalCount until itemSlots.size - rareCount) {
            val gear = Global.assets.getGearForItemLevel(
                itemLevel,
                ItemModel.EWeaponGrade.Magic,
                typeArray
            )
            if (gear != null) {
                itemSlots[i].itemModel = gear
                Global.vc.createView(gear)
            }
        }

        for (i in itemSlots.size - rareCount until itemSlots.size) {
            val gear = Global.assets.getGearForItemLevel(
                itemLevel,
                ItemModel.EWeaponGrade.Rare,
                typeArray
            )
            if (gear != null) {
                itemSlots[i].itemModel = gear
                Global.vc.createView(gear)
            }
        }
    }

    override fun autoInteract(unit: UnitModel?, spendResource: Boolean) {
        val party = unit?.party ?: return
        if (unit == null) return
        // Only items the unit needs are tried, starting from the highest item score for this unit.
        val neededGear  = itemSlots.filter { it.itemModel?.isNeededBy(unit) == true }
        val sortedGear = neededGear.sortedByDescending { it.itemModel?.getItemScore(unit) }
        sortedGear.forEach {
            val item = it.itemModel
            val compareGear = item?.getEquippedWeaponToCompare(unit)
            // An item is bought only when it beats the gear it would replace. The method returns
            // after the first buy and equip, so at most one item is equipped per call. If the
            // bought item is missing from the party inventory, the loop moves on to the next slot.
            if (item?.isBetterThan(compareGear, unit) == true) {
                val bought = it.buyItem(party, spendResource = spendResource)
                if (bought) {
                    val invSlot = party.inventory.getSlot(item) ?: return@forEach
                    unit.inventory?.equip(invSlot)
                    return
                }
            }
        }
    }

    override fun createViews() {
        itemSlots.forEach {
            // Empty slots are skipped.
            val itemModel = it.itemModel ?: return@forEach
            Global.vc.createView(itemModel)
        }
    }

    enum class GearShopType {
        Weapon,
        RangedWeapon,
        Armor,
        Acc,
    }
}
