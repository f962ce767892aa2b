package com.jalnetor.game.abilities

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PlayingCardDeck

/**
 * Perk filter for [Ability]'s openWindow: matches [PlayingCardDeck]
 */
internal object AbilityOpenWindowCardDeckFilter : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of PlayingCardDeck match as well.
     */
    override fun invoke(perk: Perk) = perk is PlayingCardDeck
}
