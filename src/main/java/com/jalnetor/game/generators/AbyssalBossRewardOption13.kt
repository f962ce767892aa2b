/*
 * Same outcome as AbyssalBossRewardOption12: a CardModel around a new card from
 * CardGenerator.createCard.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.CardModel

internal object AbyssalBossRewardOption13 : () -> Reward {
    override fun invoke()   = Reward(CardModel(CardGenerator.createCard()))
}
