package com.jalnetor.game.abilities

import com.jalnetor.game.perks.CursedWeapon
import com.jalnetor.game.perks.Perk

/**
 * Perk filter for [Ability]'s getAvailableType: matches [CursedWeapon]
 */
internal object AbilityGetAvailableTypeFilter3 : (Perk) -> Boolean {
    /**
     * An `is` check, so subclasses of CursedWeapon match as well.
     */
    override fun invoke(perk: Perk) = perk is CursedWeapon
}
