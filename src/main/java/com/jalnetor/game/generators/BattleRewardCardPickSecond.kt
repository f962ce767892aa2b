/*
 * Second card roll with the same steps as BattleRewardCardPick: it picks a card id for the dungeon
 * level and writes a CardModel into the item reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardCardPickSecond(private val dungeonLevel: Int, private val item: Ref.ObjectRef<ItemModel?>) : () -> Unit {
    override fun invoke() {
        CardGenerator.cardsForLevel?.run {
            val id = pickOneLevelOf(dungeonLevel)
            if (id == null) {
                return
            }
            // The created card is only checked against null, and the stored model holds just the
            // id.
            if (CardGenerator.createCard(id) != null) {
                item.element = CardModel(id)
            }
        }
    }
}
