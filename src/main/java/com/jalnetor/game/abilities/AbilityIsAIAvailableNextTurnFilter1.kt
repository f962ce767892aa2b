package com.jalnetor.game.abilities

import com.jalnetor.game.perks.DelayedCaster
import com.jalnetor.game.perks.Perk

/**
 * Perk filter for [Ability]'s isAIAvailableNextTurn: matches [DelayedCaster]
 */
internal object AbilityIsAIAvailableNextTurnFilter1 : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of DelayedCaster match as well.
     */
    override fun invoke(perk: Perk) = perk is DelayedCaster
}
