/*
 * Rolls a card battle reward: it picks a card id for the dungeon level and stores a CardModel for
 * that id in the shared item reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardCardPick(private val dungeonLevel: Int, private val item: Ref.ObjectRef<ItemModel?>) : () -> Unit {
    override fun invoke() {
        // When no card table exists, the item reference is left untouched.
        CardGenerator.cardsForLevel?.run {
            val id = pickOneLevelOf(dungeonLevel)
            if (id == null) {
                return
            }
            if (CardGenerator.createCard(id) != null) {
                item.element = CardModel(id)
            }
        }
    }
}
