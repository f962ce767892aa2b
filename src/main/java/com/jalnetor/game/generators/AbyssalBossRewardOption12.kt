/*
 * Grants a CardModel around a new card from CardGenerator.createCard on every call.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.CardModel

internal object AbyssalBossRewardOption12 : () -> Reward {
    override fun invoke()   = Reward(CardModel(CardGenerator.createCard()))
}
