/*
 * Sells up to three ability books. The level constructor draws one ability name per slot for the
 * dungeon level and player party, and leaves the slot empty when no name or ability info comes
 * back. createViews builds views only for filled slots. onActivated binds this shop and the
 * selected model to the skill shop window, then refreshes it, labels it and opens it.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.SkillShopWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel

open class SkillShopModel() : Model() {

    var itemSlots : Array<Slot>

    init {
        itemSlots = Array(3) { Slot().apply { slotType = UnitInventory.EInventorySlots.SHOP} }
        name = "dungeon_skill_shop_device"
    }

    constructor(info: Dungeon.DungeonInfo?, level: Int) : this() {
        for (i in 0..2) {
            // Should these skills force unit to not exceed max skill?
            val abilityName = Global.assets.getSkillNameForDungeonDifficulty(level, Global.mc.playerParty)
            if (abilityName != null && Global.assets.getAbilityInfo(abilityName) != null)
                itemSlots[i].itemModel = BookModel(abilityName)
        }
    }

    override fun createViews() {
        itemSlots.forEach { it.itemModel?.let { Global.vc.createView(it) } }
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // The shop and unit are assigned before update runs, so the refresh works from this shop's
        // slots and the selected model.
        val window: SkillShopWindow = Windows.skillShopWindow
        window.skillShop = this
        window.unit = Global.mc.selectedModel
        window.update()
        window.nameLabel.setText(I18NManager.getObjName("skill_shop"))
        window.descLabel.setText(I18NManager.getObjDesc("skill_shop"))
        window.open()

    }
}
