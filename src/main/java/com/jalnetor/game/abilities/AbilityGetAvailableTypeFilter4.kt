package com.jalnetor.game.abilities

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SoulInfusion

/**
 * Perk filter for [Ability]'s getAvailableType: matches [SoulInfusion]
 */
internal object AbilityGetAvailableTypeFilter4 : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of SoulInfusion match as well.
     */
    override fun invoke(perk: Perk) = perk is SoulInfusion
}
