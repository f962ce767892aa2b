/*
 * Picks a skill name for the dungeon level and the player's party, and stores a BookModel for it
 * when that name has ability info.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardSkillBook(private val dungeonLevel: Int, private val item: Ref.ObjectRef<ItemModel?>) :
    () -> Unit {
    override fun invoke() {
        val skillNameForDungeonDifficulty =
            Global.assets.getSkillNameForDungeonDifficulty(dungeonLevel, Global.mc.playerParty)
        // Otherwise the item reference keeps its earlier value.
        if (Global.assets.getAbilityInfo(skillNameForDungeonDifficulty) != null)
            item.element = BookModel(skillNameForDungeonDifficulty)
    }
}
