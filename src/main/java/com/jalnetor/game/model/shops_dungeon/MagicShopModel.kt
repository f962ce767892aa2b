/*
 * Stocks spell books instead of skill books and relabels the shared skill shop window. The
 * constructor calls the no-arg setup, so the three slots and createViews come from SkillShopModel.
 * It then draws three spell names for the level and player party, leaving a slot empty when no
 * name or ability info is found.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel

class MagicShopModel() : SkillShopModel() {

    /**
     * This runs after the SkillShopModel init, so this name replaces the base one.
     */
    init {
        name = "dungeon_magic_shop_device"
    }

    constructor(info: Dungeon.DungeonInfo?, level: Int) : this() {
        for (i in 0..2) {
            // Should these skills force unit to not exceed max skill?
            val spellName = Global.assets.getSpellNameForDifficultyLevel(level, Global.mc.playerParty)
            if (spellName != null && Global.assets.getAbilityInfo(spellName) != null)
                itemSlots[i].itemModel = BookModel(spellName)
        }
    }

    override fun onActivated(activator: UnitModel?) {
        // The window is already open at this point, and these labels overwrite the skill shop text
        // the base call set.
        super.onActivated(activator)
        Windows.skillShopWindow.nameLabel.setText(I18NManager.getObjName("magic_shop"))
        Windows.skillShopWindow.descLabel.setText(I18NManager.getObjDesc("magic_shop"))
    }
}
