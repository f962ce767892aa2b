package com.jalnetor.game.abilities

import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.model.UnitModel

class CardAbility(cardName: String) : StaticAbility() {
    var card: CardGenerator.ActionCard?

    init {
        // card may be null; the name then becomes "_scroll" and the short name "???".
        card = CardGenerator.createCard(cardName)
        getInfo().setName((card?.getName() ?: "") + "_scroll")
        getInfo().setShortName(card?.getShortName() ?: "???")
        getInfo().setUsableOnPrepareBattle(true)
        getInfo().setApCost(0)
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        // Runs after the base execute; the card is applied with null.
        card?.apply(null)
    }
}
