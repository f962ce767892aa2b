/*
 * Holds one item, or a stack of same-named stackable items, for an owner that may be a unit, a
 * party, a floor tile or a building. Assigning itemModel is the central path: the setter stacks or
 * replaces the item, recomputes buy and sell prices, logs the change, moves the item to its owner
 * and, for unit and party owners, runs unequip and equip hooks. The other methods mostly go
 * through that setter to buy, sell, throw or use the item through party resources and the command
 * and ability state on Global. Since replacing resets the stack count, callers that move stacks
 * write n back afterwards.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.UseItemAbility
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.LogManager.ELogType
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.UnitInventory.BODY_PARTS
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_MAIN_HAND
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_OFF_HAND
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat

class Slot(var owner: Model? = null, var slotType: EInventorySlots? = null, itemModel: ItemModel? = null) {

    var itemModel: ItemModel? = null
        set(item) {
            val oldItem = field
            val owner = owner
            // Emptying zeroes the count and prices first; the replace branch below then recomputes
            // them from null.
            if (item == null) {
                n = 0
                price = 0
                sellPrice = 0
                soulPrice = 0
                sellSoulPrice = 0
            }

            // Unit owners log an equip event for the new item, or for the removed one when
            // emptying; floor owners log only non-corpse items being placed.
            val isUnit = owner is UnitModel
            if (isUnit) {
                if (item != null)
                    LogManager.addLog(ELogType.LOG_Equip, owner, item, slotType)
                else if (oldItem != null)
                    LogManager.addLog(ELogType.LOG_Equip, owner, oldItem, slotType)
            } else if (owner is FloorModel) {
                if (item != null && item !is CorpseModel)
                    LogManager.addLog(ELogType.LOG_ItemSet, item, owner)
            }

            // a stackable item with the same name only increases the stack
            var combined = false
            if (item != null && item.stackable) {
                // Inside the setter this reads the stored item, so adding a second potion to a
                // slot holding a potion gives n = 2 and keeps the first instance; reassigning the
                // same instance, as update() does, leaves n unchanged.
                if (this.itemModel?.name == item.name) {
                    if (oldItem !== item)
                        n++
                    item.onRoom = false
                    item.price = Math.max(item.price, price)
                    item.matchView()
                    combined = true
                }
            }
            // Replacing sets the count to 1 and takes prices from the new item, with sell prices
            // from EconomyManager.
            if (!combined) {
                field = item
                price = item?.price ?: 0
                soulPrice = item?.soulPrice ?: 0
                sellPrice = EconomyManager.gtItemSellGoldPrice(item)
                sellSoulPrice = EconomyManager.gtItemSellSoulPrice(item)
                n = 1
                if (item != null) {
                    val owner = this.owner
                    if (InputManager.inGame && owner is FloorModel) {
                        InGameTipManager.onItemSetOnFloor(item, owner)
                    }
                }
            }

            // The paired slot is marked as taken by the second hand while a two-handed item sits
            // here, and released otherwise.
            if (item != null && item.isTwoHanded)
                coupleSlot?.secondSlot = true
            else
                coupleSlot?.secondSlot = false

            updateItemPosition()

            // HP is read before the hooks and set back afterwards, so gear whose mods change stats
            // does not alter current HP; a unit at 30 HP is set back to 30 after the swap.
            if (isUnit && owner !is BuildingModel) {
                if (slotType != null) {
                    (owner as UnitModel).inventory?.update(slotType!!)
                }
                val unit = owner as UnitModel
                val hp = unit.get(EStat.HP)

                // Unequip runs before equip so the old item's mods are gone before the new ones
                // apply.
                oldItem?.onUnEquip(this)
                item?.onEquip(this)

                if (slotType == GEAR_MAIN_HAND) {
                    unit.inventory?.getSlot(GEAR_OFF_HAND)?.updateEquipMods()
                } else if (slotType == GEAR_OFF_HAND) {
                    unit.inventory?.getSlot(GEAR_MAIN_HAND)?.updateEquipMods()
                }
                unit.setHP(hp)

            } else if (owner is Party) {
                // Party inventory slots only log; other party slots run the hooks, and only when
                // the item instance actually changes.
                if (partyInventorySlot) {
                    if (item != null)
                        LogManager.addLog(ELogType.LOG_InventoryEquip, item)
                    else if (oldItem != null)
                        LogManager.addLog(ELogType.LOG_InventoryUnEquip, oldItem)
                }
                if (!partyInventorySlot && oldItem != item) {
                    oldItem?.onUnEquip(this)
                    item?.onEquip(this)
                }
            }

            if (owner is Party && partyInventorySlot)
                Global.hud?.setQuickSlots(owner)
        }

    /**
     * Stack size; only stackable items go above 1.
     */
    var n = 0
    var partyInventorySlot = false
    var soulPrice: Int = 0
    /**
     * Set by the coupled slot while it holds a two-handed item.
     */
    var secondSlot = false
    var sellPrice: Int = 0
    var sellSoulPrice: Int = 0
    var price: Int = 0
    /**
     * The other slot of a pair, whose secondSlot flag this slot's setter maintains.
     */
    var coupleSlot: Slot? = null
    /**
     * Marked transient on the JVM, so Java serialization skips it.
     */
    @Transient
    var weight = 0

    fun getName(): String {
        return itemModel?.name ?: ""
    }

    fun getStackable(): Boolean {
        return itemModel?.stackable ?: false
    }

    /**
     * Removing before adding keeps the mods from being applied twice.
     */
    fun updateEquipMods() {
        itemModel?.removeEquipMods()
        itemModel?.addEquipMods(this)
    }

    /**
     * Re-runs the setter with the current item to refresh prices, position, logs and hooks; a
     * non-stackable item's count returns to 1.
     */
    fun update() {
        itemModel = itemModel
    }

    /**
     * Both setters reset the counts, so they are saved first and written back crosswise after the
     * swap.
     */
    fun exchangeItem(otherSlot: Slot) {
        val oldItem = itemModel
        val oldCount = n
        val otherCount = otherSlot.n
        itemModel = otherSlot.itemModel
        otherSlot.itemModel = oldItem
        otherSlot.n = oldCount
        n = otherCount
    }

    /**
     * Takes one item off a stack, or empties the slot after notifying the last item; returns false
     * only when the slot was already empty.
     */
    fun removeItem(): Boolean {
        if (itemModel != null) {
            if (n > 1) {
                n--
            } else {
                itemModel?.onRemoved()
                itemModel?.matchView()
                itemModel = null
            }
            return true
        }
        return false
    }

    /**
     * Only party-owned slots sell; sellPrice is copied before removeItem because emptying the slot
     * reruns the setter, which recomputes the price fields.
     */
    fun sellItem(): Boolean {
        val owner = owner
        return if (itemModel != null && owner is Party) {
            val sellPrice = sellPrice
            removeItem()
            owner.addGold(sellPrice)
            true
        } else false
    }

    /**
     * The setter leaves n at 1 even when given null, so the count is zeroed afterwards.
     */
    fun clearItem() {
        itemModel = null
        n = 0
    }

    /**
     * Each resource passes when the item is free in it, when spendResource is false, or when the
     * party can afford it; a 50-gold item with 40 gold fails unless spendResource is false.
     */
    fun buyItem(party: Party, showMessage: Boolean = false, spendResource: Boolean = true): Boolean {
        val itemModel = itemModel
        if (itemModel != null
                && (itemModel.price == 0 || !spendResource || itemModel.price <= party.gold)
                && (itemModel.soulPrice == 0 || !spendResource || itemModel.soulPrice <= party.soul)) {
            // Use-on-pickup items go to the leader or first member; gold and soul are spent and
            // the slot cleared only if the use succeeds.
            if (itemModel.useOnPickup) {
                val unitModel = party.leader ?: party.members?.getOrNull(0)
                if (itemModel.useItem(unitModel, null)) {
                    if (spendResource) {
                        party.gold -= itemModel.price
                        party.soul -= itemModel.soulPrice
                    }
                    this.itemModel = null
                }
            } else {
                // set returns the slot the item landed in, or null when the inventory is full.
                val slot = party.inventory.set(this)
                if (slot == null) {
                    if (showMessage)
                        MessageManager.showBigMessage(I18NManager.getBundle("inventory_is_full_message"), 2.2f)
                    return false
                } else {
                    if (spendResource) {
                        party.gold -= itemModel.price
                        party.soul -= itemModel.soulPrice
                    }
                }
            }

            val owner = owner
            if(owner is BuildingModel){
                owner.useBuilding()
            }

            return true
        }
        // A gold shortage is reported in preference to a soul shortage.
        if (showMessage) {
            if ((itemModel?.price ?: 0) > party.gold)
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 2.2f)
            else if ((itemModel?.soulPrice ?: 0) > party.soul)
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 2.2f)
        }
        return false
    }

    /**
     * Needs throw data; during PrePareBattle the item must also be flagged usableOnPrepareBattle.
     */
    fun isThrowable(): Boolean
            = (itemModel?.throwStatInfo != null || itemModel?.throwStatInfos != null)
            && (Global.mc.metaState != EMetaState.PrePareBattle || itemModel?.usableOnPrepareBattle == true)


    /**
     * Uses UseItemAbility directly, so the unit needs no throw ability; tempSlot tells later
     * commands which slot the item came from, and non-instant items start targeting through
     * setSkill.
     */
    fun throwNearItem(unit: UnitModel): Boolean {
        val itemModel = itemModel
        if (itemModel != null) {
            val ability = UseItemAbility

            Global.cm.tempSlot = this
            ability.itemModel = itemModel
            if (itemModel.instantUse)
                ChooseAbilityState.setInstantUseAbilityAndApply(ability)
            else
                ability.setSkill(unit)
            return true
        }
        return false
    }

    fun throwItem(unit: UnitModel?): Boolean {
        val itemModel = itemModel
        if (itemModel != null) {
            // Only works if the unit has an active ability named throw_item; a null unit or one
            // without it returns false.
            val ability = unit?.getActiveAbilities()?.find { it.name == "throw_item" }

            if (ability != null) {
                Global.cm.tempSlot = this
                ability.itemModel = itemModel
                if (itemModel.instantUse)
                    ChooseAbilityState.setInstantUseAbilityAndApply(ability)
                else
                    ability.setSkill(unit)
                return true
            }
        }
        return false
    }

    /**
     * Since && binds tighter than ||, useStatInfo alone suffices; an ability item fails only
     * outside Battle when its ability is delayed and the unit has DelayedCaster.
     */
    fun isUsable(unitToUse: UnitModel?): Boolean
            = (itemModel?.useStatInfo != null || itemModel?.useAbility != null
            && (Global.mc.metaState == EMetaState.Battle || itemModel?.useAbility?.info?.delayed != true || unitToUse?.hasPerk("DelayedCaster") != true))
            && (Global.mc.metaState != EMetaState.PrePareBattle || itemModel?.usableOnPrepareBattle == true)

    fun use(unit: UnitModel): Boolean {
        if (itemModel != null) {
            Global.cm.tempSlot = this

            // Ability items go through player skill selection; others run a CItem USE command at
            // once.
            if (itemModel!!.useAbility != null) {
                itemModel?.useAbility?.setPlayerSkill()
            } else {
                Global.cm.runCommands(CItem(CItem.EItemCommand.USE, unit, this))
            }
            return true
        }
        return false
    }

    /**
     * onRoom is true only for floor owners; with no owner the item's position is left as is.
     */
    fun updateItemPosition() {
        val owner = owner
        if (owner != null) {
            itemModel?.updatePositionFromContainer(owner)
            itemModel?.onRoom = owner is FloorModel
        } else {
            itemModel?.onRoom = false
        }
    }

    /**
     * Writes into arrays indexed by body part; a slot type with no body part for this item writes
     * nothing, and any modelColor other than white, null included, replaces the item's colour.
     */
    fun updateViewUnit(viewUnits: Array<ViewUnit?>, colors: Array<Color?>, modelColor: Color?) {

        val model = itemModel
        if (model != null) {

            val vuName = model.vuName
            val part = slotType?.toBodyParts(model)
            val color = model.color

            val hasColor = modelColor != Color.WHITE

            if (part != null) {
                viewUnits[part.v] = Global.assets.getVUOrNull(vuName)
                if (hasColor)
                    colors[part.v] = modelColor
                else
                    colors[part.v] = color

                // Entries 0, 1 and 2 fill the main arm, off arm and collar parts, and get the same
                // colour choice.
                if (model.vuNames != null) {
                    val asset1 = model.vuNames?.getOrNull(0)
                    val asset2 = model.vuNames?.getOrNull(1)
                    val asset3 = model.vuNames?.getOrNull(2)

                    viewUnits[BODY_PARTS.GEAR_ARM_MAIN.v] = Global.assets.getVUOrNull(asset1)
                    viewUnits[BODY_PARTS.GEAR_ARM_OFF.v] = Global.assets.getVUOrNull(asset2)
                    viewUnits[BODY_PARTS.GEAR_BODY_COLLAR.v] = Global.assets.getVUOrNull(asset3)

                    if (!hasColor) {
                        colors[BODY_PARTS.GEAR_BODY_COLLAR.v] = color
                        colors[BODY_PARTS.GEAR_ARM_MAIN.v] = color
                        colors[BODY_PARTS.GEAR_ARM_OFF.v] = color
                    } else {
                        colors[BODY_PARTS.GEAR_BODY_COLLAR.v] = modelColor
                        colors[BODY_PARTS.GEAR_ARM_MAIN.v] = modelColor
                        colors[BODY_PARTS.GEAR_ARM_OFF.v] = modelColor
                    }
                }
            }
        }
    }

    /**
     * Placed after the field declarations so their initializers run first and do not overwrite
     * what the setter sets for the constructor item.
     */
    init {
        this.itemModel = itemModel
    }
}
