/*
 * Picks a spell name for the level held in the IntRef and the player party, and stores a BookModel
 * only when the name is non-null and has ability info.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class DungeonRewardSpellBook(private val dungeonLevel: Ref.IntRef, private val item: Ref.ObjectRef<ItemModel?>) :
    () -> Unit {
    override fun invoke() {
        val t = Global.assets.getSpellNameForDifficultyLevel(dungeonLevel.element, Global.mc.playerParty)
        if (t != null && Global.assets.getAbilityInfo(t) != null)
            item.element = BookModel(t)
    }
}
