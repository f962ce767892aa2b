package com.jalnetor.game.abilities

import com.jalnetor.game.perks.DesperationSurge
import com.jalnetor.game.perks.Perk

/**
 * Perk filter for [Ability]'s isAIAvailable: matches [DesperationSurge]
 */
internal object AbilityIsAIAvailableFilter2 : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of DesperationSurge match as well.
     */
    override fun invoke(perk: Perk) = perk is DesperationSurge
}
