/*
 * Models a destructible magic library that sells up to three spell books from slots it owns.
 * updateBuilding chooses a spell for each slot from a level built from the building level and the
 * dungeon difficulty. createViews then builds a view for every book in those slots.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.BookModel
import ktx.collections.set

open class MagicLibraryModel : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.magicLibraryWindow
    override var destructible = true

    /**
     * Each slot records this library as its owner and is marked as a shop slot.
     */
    var itemSlots = Array<Slot>(3) {
        Slot().apply {
            slotType = UnitInventory.EInventorySlots.SHOP
            owner = this@MagicLibraryModel
        }
    }

    init {
        name = "magic_library"
        vuName = "town_magic_library"
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "town_magic_library"
        haveBlobShadow = false
        modelHeight = Height(3.0f)
        outlineable = true
    }

    override fun updateBuilding(party: Party?) {
        val difficultyNumber = Global.mc.currentDungeon?.dungeonDifficulty?: 1 //town
        // Example: buildingLevel 3 in town, where difficulty falls back to 1, gives 3 - 2 + 1 = 2.
        val dl = buildingLevel - 2 + difficultyNumber
        for (i in 0 until 3) {
            val spell = Global.assets.getSpellNameForDifficultyLevel(dl, Global.mc.playerParty)
            if (spell != null) {
                if (Global.assets.getAbilityInfo(spell) != null) {
                    // When no spell or no ability info is found, the slot keeps whatever book it
                    // already held.
                    itemSlots[i].itemModel = BookModel(spell)
                }
            }
        }
    }

    /**
     * Views are made only for slots that hold a book; empty slots are skipped.
     */
    override fun createViews() {
        for (slot in itemSlots) {
            slot.itemModel?.let {
                Global.vc.createView(it)
            }
        }
    }
}
