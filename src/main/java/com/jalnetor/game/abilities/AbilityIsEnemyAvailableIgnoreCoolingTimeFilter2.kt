package com.jalnetor.game.abilities

import com.jalnetor.game.perks.DesperationSurge
import com.jalnetor.game.perks.Perk

/**
 * Perk filter for [Ability]'s isEnemyAvailableIgnoreCoolingTime: matches [DesperationSurge]
 */
internal object AbilityIsEnemyAvailableIgnoreCoolingTimeFilter2 : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of DesperationSurge match as well.
     */
    override fun invoke(perk: Perk) = perk is DesperationSurge
}
