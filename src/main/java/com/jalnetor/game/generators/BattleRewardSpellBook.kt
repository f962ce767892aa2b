/*
 * Picks a spell name for the dungeon level and the player party, then stores a BookModel in the
 * item reference when the name has ability info.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardSpellBook(private val dungeonLevel: Int, private val item: Ref.ObjectRef<ItemModel?>) :
    () -> Unit {
    override fun invoke() {
        val spellNameForDifficultyLevel =
            Global.assets.getSpellNameForDifficultyLevel(dungeonLevel, Global.mc.playerParty)
        // A name without ability info leaves the item as it was.
        if (Global.assets.getAbilityInfo(spellNameForDifficultyLevel) != null)
            item.element = BookModel(spellNameForDifficultyLevel)
    }
}
