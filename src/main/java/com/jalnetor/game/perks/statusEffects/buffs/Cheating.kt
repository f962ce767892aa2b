/*
 * Rigs the holder's card deck when the perk is attached. If the unit has a PlayingCardDeck and
 * none of its drawn slots already holds an item named "joker", one drawn slot picked at random
 * gets a freshly created joker item. At most one joker is placed for each attach.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PlayingCardDeck

class Cheating : Perk() {
    override var name = "Cheating"
    override var perkType = EPerkType.StatusEffect
    override var iconName = "lucky"

    override fun onAttached(model: Model) {
        super.onAttached(model)
        (model as? UnitModel)?.let {
            it.findPerk { tit ->
                tit is PlayingCardDeck
            }?.let { it ->
                (it as? PlayingCardDeck)?.let { deck ->
                    if (deck.drawnCards.firstOrNull { it.itemModel?.name == "joker" } == null) {
                        // With no drawn cards there is no slot to pick, so no random index is
                        // requested.
                        if (deck.drawnCards.size > 0) {
                            val slot = deck.drawnCards[Randomizer.static.nextIntUntil(deck.drawnCards.size)]
                            slot?.let {
                                // When no "joker" template is found, the slot's item is set to
                                // null.
                                val jokerItem = Global.assets.getItemTemplate("joker")?.createItem()
                                it.itemModel = jokerItem
                            }
                        }
                    }
                }
            }
        }
    }

    var diceRoll = -1

}
