/*
 * Wraps the action card built from a card name as a free ability that can be used while preparing
 * a battle.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.model.UnitModel

class CardAbility(cardName: String) : StaticAbility() {
    var card: CardGenerator.ActionCard?

    init {
        card = CardGenerator.createCard(cardName)
        // Without a card, the name becomes "_scroll" and the short name "???".
        info.name = (card?.name ?: "") + "_scroll"
        info.shortName = card?.shortName ?: "???"
        info.usableOnPrepareBattle = true
        info.apCost = 0
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        card?.apply(null)
    }
}
