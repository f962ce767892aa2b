/*
 * Stores a party's items in fixed-size slots and five relic slots, with up to ten quick entries
 * that reference Slot objects inside slots. The set overloads add a stackable item to the first
 * slot holding an item with the same name, and otherwise use the first empty slot. setQuickSlots
 * fills vacant quick entries automatically, while setQuickSlot places or swaps one chosen slot.
 * sort rewrites each slot's weight and reorders slots in place, so indices change while quick
 * entries keep pointing at the same objects.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.view.View

class PartyInventory constructor(var ownerParty: Party?, size: Int = 18){

    var relicSlots = Array(5){ Slot().apply { this.owner = ownerParty } }

    val slots = Array(size){ Slot().apply {
        this.owner = ownerParty
        partyInventorySlot = true} }

    var quickSlotSize = 6
    /**
     * Ten entries exist, but only indices below quickSlotSize are assigned; the cleanup in
     * setQuickSlots walks all ten.
     */
    var quickSlots: Array<Slot?>? = arrayOfNulls(10)

    fun initQuickSlots()
    {
        if (quickSlots == null) quickSlots = arrayOfNulls(10)
        if (quickSlotSize <= 0) quickSlotSize = 6
    }

    fun setQuickSlots()
    {
        initQuickSlots()
        quickSlots?.let { quickSlots ->
            var slotIndex = 0
            // slotIndex persists across quick indices, so each main slot is offered at most once,
            // and the loop stops once every main slot has been scanned.
            for (i in 0 until quickSlotSize)
            {
                var slot = quickSlots[i]
                if (slot?.itemModel == null) slot = null
                if (slot == null)
                {
                    while(slotIndex < slots.size)
                    {
                        val currentSlot = slots[slotIndex++]
                        // The contains check keeps one main slot from filling two quick entries.
                        if (!quickSlots.contains(currentSlot) && (currentSlot.isUsable(null) || currentSlot.isThrowable()))
                        {
                            quickSlots[i] = currentSlot
                            break
                        }
                    }
                }
                if (slotIndex >= slots.size) break
            }
            // clean up quickslot to unoccupied
            for (i in 0 until 10)
            {
                val slot = quickSlots[i]
                if (slot?.itemModel == null)
                    quickSlots[i] = null
            }
        }
    }

    /**
     * Out-of-range indices are ignored, with no sound played. If slot already sits at another
     * quick index, the two entries swap: with [A, B], setQuickSlot(0, B) gives [B, A]. A null slot
     * just clears the index.
     */
    fun setQuickSlot(quickIndex: Int, slot: Slot?, playSound: Boolean = true)
    {
        initQuickSlots()
        quickSlots?.let { quickSlots ->
            if (quickIndex in 0 until quickSlotSize) {

                if (playSound) SoundManager.playSound("select_char.wav")
                if (slot != null) {
                    val oldSlotItem = quickSlots[quickIndex]

                    val oldIndex = quickSlots.indexOf(slot)
                    if (oldIndex >= 0) quickSlots[oldIndex] = oldSlotItem
                }
                quickSlots[quickIndex] = slot
            }
        }
    }

    fun isQuickSlot(slot: Slot): Boolean
    {
        return quickSlots?.contains(slot) ?: false
    }


    /**
     * Does nothing if slot is already a quick entry or the array is null. Otherwise it takes the
     * first null index below quickSlotSize, or silently replaces index 0 and drops that entry's
     * old slot.
     */
    fun setQuickSlot(slot: Slot)
    {
        if (isQuickSlot(slot)) return

        quickSlots?.let { quickSlots ->
            for (i in 0 until quickSlotSize)
            {
                if (quickSlots[i] == null)
                {
                    quickSlots[i] = slot
                    return
                }
            }
            // otherwise put slot in quickslot index 0
            setQuickSlot(0, slot, false)
        }
    }

    fun removeQuickSlot(quickIndex: Int)
    {
        setQuickSlot(quickIndex, null, false)
    }

    fun get(index: Int): ItemModel?
    {
        return slots.getOrNull(index)?.itemModel
    }

    fun sort()
    {
        for (slot in slots)
        {
            val itemModel = slot.itemModel

            // first part of number is make all non-quickslots appear in the end, then sort per type of item
            // but keep order of quickslots · is sorted, so just add index to number.

            var quickSlotIndex = quickSlots?.indexOf(slot) ?: -1
            // Non-quick slots use the array size, 10. With quickSlotSize 6, the next term gives
            // index 0 the value -245,760,000, index 5 the value -40,960,000 and a non-quick slot
            // +163,840,000, so quick slots lead in their quick order.
            if (quickSlotIndex < 0) quickSlotIndex = quickSlots?.size ?: 0
            // this number * positive so non-quickslot appears in end.
            val ksNum = -(quickSlotSize - quickSlotIndex) * (10 * 4096 * 1000)

            val itemNum =
                if (itemModel != null) {
                    // Example: sortN 1, both ordinals 0 and name dagger gives 4096 * 625 =
                    // 2,560,000, plus 'd' (100) - 97 = 3, for 2,560,003. As a non-quick slot, its
                    // weight is 166,400,003. Empty slots get the fixed 655,360,000 instead.
                    val num = (itemModel.itemType.sortN * 4096 + itemModel.weaponType.ordinal * 256 + itemModel.weaponGrade.ordinal * 16) * 625

                    val specificNum =
                        when(itemModel)
                        {
                            is ScrollModel ->
                            {
                                (itemModel.useAbility?.name?.getOrNull(0) ?: 'a').code.toByte() + 3
                            }
                            is BookModel ->
                            {
                                if (itemModel.stat != null)
                                {
                                    (itemModel.stat?.name?.getOrNull(0) ?: 'a').code.toByte() - 22
                                }
                                else (itemModel.useAbility?.name?.getOrNull(0) ?: 'a').code.toByte() - 47
                            }

                            else ->
                            {
                                // healing_potion (-50) and large_healing_potion (-25) sort ahead
                                // of same-group names that start with a lowercase letter, which
                                // add their first character's code minus 97.
                                when(itemModel.name)
                                {
                                    "large_healing_potion" ->   -25
                                    "healing_potion" ->         -50
                                    else -> (itemModel.name.getOrNull(0) ?: 'a').code.toByte() - 97
                                }
                            }
                        }

                    num + specificNum
                } else 655360000

            slot.weight = ksNum + itemNum
        }

        if (slots.size <= 1) return

        // sortBy is stable, so equal weights keep their previous order; after this, indices passed
        // to get and set(index, ...) refer to reordered slots.
        slots.sortBy { it.weight }
    }

    fun getSlot(itemName: String): Slot?
    {
        return slots.firstOrNull { it.itemModel?.name == itemName }
    }

    fun getSlot(itemModel: ItemModel?): Slot?
    {
        if (itemModel == null) return null
        return slots.firstOrNull { it.itemModel == itemModel }
    }

    fun getEmptySlot(): Slot?
    {
        return slots.firstOrNull { it.itemModel == null }
    }

    fun set(index: Int, itemModel: ItemModel?)
    {
        slots[index].itemModel = itemModel
        slotChanged()
    }

    /**
     * Returns false for null or when nothing fits. A stackable model is assigned n times to the
     * first slot whose item has the same name; otherwise it goes once into the first empty slot
     * and n is ignored.
     */
    fun set(itemModel: ItemModel?, n: Int = 1): Boolean
    {
        if (itemModel == null) return false

        if (itemModel.stackable)
        {
            for (slot in slots)
            {
                if (slot.itemModel?.name == itemModel.name) {
                    repeat(n)
                    {
                        slot.itemModel = itemModel
                    }
                    return true
                }
            }
        }

        for (slot in slots)
        {
            if (slot.itemModel == null) {
                slot.itemModel = itemModel
                return true
            }
        }
        return false
    }

    /**
     * Returns the receiving slot. A stackable item adds its count to the first slot holding an
     * item with the same name, then has onRoom cleared and its model removed from itemSlot;
     * otherwise itemSlot is exchanged with the first empty slot. With no room it returns null and
     * leaves itemSlot as it was.
     */
    fun set(itemSlot: Slot): Slot?
    {
        val slottedItemModel = itemSlot.itemModel

        if (slottedItemModel?.stackable == true)
        {
            for (slot in slots)
            {
                if (slot.itemModel?.name == slottedItemModel.name)
                {
                    slot.n += itemSlot.n
                    itemSlot.itemModel
                    itemSlot.itemModel?.onRoom = false
                    itemSlot.itemModel = null
                    return slot
                }
            }
        }

        for (slot in slots)
        {
            if (slot.itemModel == null) {
                slot.exchangeItem(itemSlot)
                return slot
            }
        }
        return null
    }

    fun createViews()
    {
        for (slot in slots)
        {
            val itemModel = slot.itemModel
            val view = slot.itemModel?.view
            if (itemModel != null && view == null)
            {
                itemModel.view = Global.vc.createView(itemModel) as View
            }
        }
    }

    fun slotChanged()
    {

    }

    fun getHealingPotionN(): Int
    {
        for (slot in slots)
        {
            val itemModel = slot.itemModel
            if (itemModel?.name == "healing_potion")
                return slot.n
        }
        return 0
    }

    /**
     * Each healing_potion slot loses up to removeAmount items, with the bound fixed before removal
     * starts; zero or negative removes nothing.
     */
    fun removeHealingPotions(removeAmount: Int)
    {
        for (slot in slots)
        {
            val itemModel = slot.itemModel
            if (itemModel?.name == "healing_potion")
            {
                for (i in 0 until kotlin.math.min(removeAmount, slot.n))
                {
                    slot.removeItem()
                }
            }
        }
    }
}
