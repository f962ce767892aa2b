/*
 * Models a destructible scroll shop with 16 shop slots that it owns. updateBuilding draws scrolls
 * for slots 0 to 11 from a difficulty level and the town's dungeon info. It then calls
 * updateEnrolledScrolls, which places the scrolls named in enrolledSkillNames into slots 12 to 15.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ScrollModel

class ScrollShopModel() : BuildingModel() {
    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.scrollShopPresenter
    override var destructible = true

    var scrollSlots = Array<Slot>(16) {
        Slot().apply {
            slotType = UnitInventory.EInventorySlots.SHOP
            owner = this@ScrollShopModel
        }
    }

    /**
     * Entry k names the scroll for slot 12 + k; a null entry leaves that slot as it is.
     */
    var enrolledSkillNames: Array<String?> = arrayOfNulls(4)

    constructor(info: Dungeon.DungeonInfo?, level: Int): this()

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)

        var dl = buildingLevel
        val difficultyNumber = Global.mc.currentDungeon?.dungeonDifficulty?: 1 //town
        dl -= 2
        // Example: buildingLevel 1 in town, where difficulty falls back to 1, gives 1 - 2 + 1 = 0.
        dl += difficultyNumber

        //TODO: rotate when reenter level?
        val dungeonInfo = Global.mc.town.dungeonInfo

        for (i in 0 until 12) {
            val scrollInfo = Global.assets.getScrollInfoForDifficultyLevel(dl, dungeonInfo)
            val spell = scrollInfo?.name

            if (spell != null) {
                if (Global.assets.getAbilityInfo(spell) != null) {
                    // Unlike the enrolled slots, these slots are overwritten on every update
                    // whenever a scroll is found.
                    val slot = scrollSlots[i]
                    val scroll = ScrollModel(spell)
                    Global.vc.createView(scroll)
                    slot.itemModel = scroll
                }
            }
        }

        updateEnrolledScrolls()
    }

    fun updateEnrolledScrolls() {
        var i = 12
        for (s in enrolledSkillNames) {
            if (s != null) {
                // getOrNull skips any index past the last slot.
                scrollSlots.getOrNull(i)?.let {
                    val scroll = ScrollModel(s)
                    Global.vc.createView(scroll)
                    it.itemModel = scroll
                }
            }
            i += 1
        }
    }

    /**
     * Builds a view for each slot that holds a scroll.
     */
    override fun createViews() {
        for (slot in scrollSlots) {
            slot.itemModel?.let {
                Global.vc.createView(it)
            }
        }
    }
}
