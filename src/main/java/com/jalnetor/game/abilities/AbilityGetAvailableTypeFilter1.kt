package com.jalnetor.game.abilities

import com.jalnetor.game.perks.DelayedCaster
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SoulboundChanneling

/**
 * Perk filter for [Ability]'s getAvailableType: matches [DelayedCaster] and [SoulboundChanneling]
 */
internal object AbilityGetAvailableTypeFilter1 : (Perk) -> Boolean {
    /**
     * Type checks, so subclasses of either perk class also match.
     */
    override fun invoke(perk: Perk) = perk is DelayedCaster || perk is SoulboundChanneling
}
