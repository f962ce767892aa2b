/*
 * Models a skill upgrade building that offers up to three spell books for sale. Construction sets
 * its name, visuals and height. Each updateBuilding call derives a level from the building level
 * and the current dungeon difficulty, then places books in three shop slots.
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

open class MagicLabModel : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.skillUpgradeWindow

    /**
     * Three shop slots, one per book offer; indexes 0 to 2 match the loop in updateBuilding.
     */
    var itemSlots = Array<Slot>(3) {
        Slot().apply {
            slotType = UnitInventory.EInventorySlots.SHOP
        }
    }

    init {
        name = "upgrade_skill_building"
        vuName = "town_skill_upgrade"
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "town_skill_upgrade"
        haveBlobShadow = false
        modelHeight = Height(3.0f)
        outlineable = true
    }

    override fun updateBuilding(party: Party?) {
        val difficultyNumber = Global.mc.currentDungeon?.dungeonDifficulty?: 1 // town
        // Example: buildingLevel 2 in a dungeon of difficulty 3 gives 2 - 2 + 3 = 3; in town the
        // difficulty falls back to 1, so level 2 gives 1.
        val dl = buildingLevel - 2 + difficultyNumber
        for (i in 0 until 3) {
            val spell = Global.assets.getSpellNameForDifficultyLevel(dl, Global.mc.playerParty)
            if (spell != null) {
                if (Global.assets.getAbilityInfo(spell) != null) {
                    itemSlots[i].itemModel = BookModel(spell)
                }
            }
        }
    }
}
