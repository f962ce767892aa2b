/*
 * A destructible town building with six shop slots, shown through the barrack window.
 * updateBuilding asks the asset store for skill names for slots 0 to 2 and spell names for slots 3
 * to 5, each chosen by building level and player party, and places a BookModel for each name that
 * has ability info. getBuildingInfo formats a per-level summary string, and createViews rebuilds
 * views for stocked slots.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.BookModel

open class BarracksModel : BuildingModel() {

    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.barrackWindow
    override var destructible = true

    var itemSlots = Array(6) { Slot().also { it.slotType = UnitInventory.EInventorySlots.SHOP; it.owner = this } }

    init {
        name = "barracks"
        vuName = "town_academy"
        animNames[EAnim.IDLE] = "town_academy"
        unitType = EUnitType.BUILDING
        modelHeight = Height(2f)
        haveBlobShadow = false
        outlineable = true
    }

    fun getBuildingInfo(buildingLevel: Int): String {
        // Levels above 6 get the not-upgradable text instead of a table.
        if (buildingLevel > 6) return bundle("not_upgradable_message")

        val besspokeStrings = arrayOf(1, 3, 12, 35, 10)
        val strArr = mutableListOf<String>()
        for (i in 0 until 5) {
            // Lists levels from buildingLevel - 3 to buildingLevel + 1, skipping any below 1, and
            // wraps the buildingLevel entry in a yellow colour tag; with buildingLevel 2 the
            // result is "1 -> 12 / [YELLOW]2 -> 35[] / 3 -> 10".
            val lv = buildingLevel - 3 + i
            if (lv > 0) {
                if (i == 3) strArr.add("[YELLOW]${lv} -> ${besspokeStrings[i]}[]")
                else strArr.add("${lv} -> ${besspokeStrings[i]}")
            }
        }
        return strArr.joinToString(" / ")
    }

    override fun updateBuilding(party: Party?) {
        val baseLevel = buildingLevel
        val dungeonLevel = Global.mc.currentDungeon?.dungeonDifficulty ?: 0

        for (i in 0 until 3) {
            val skillName = Global.assets.getSkillNameForSkillLevel(baseLevel, Global.mc.playerParty)
            // A slot is only overwritten when a name comes back and has ability info; otherwise it
            // keeps its previous book.
            skillName?.let { skillName ->
                Global.assets.getAbilityInfo(skillName)?.let {
                    itemSlots[i].itemModel = BookModel(skillName)
                }
            }
        }

        for (i in 3 until 6) {
            val spellName = Global.assets.getSpellNameForSkillLevel(baseLevel, Global.mc.playerParty)
            spellName?.let { spellName ->
                Global.assets.getAbilityInfo(spellName)?.let {
                    itemSlots[i].itemModel = BookModel(spellName)
                }
            }
        }
    }

    override fun createViews() {
        itemSlots.forEach {
            it.itemModel?.let { Global.vc.createView(it) }
        }
    }

}
