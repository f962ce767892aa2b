package com.jalnetor.game.abilities

import com.jalnetor.game.perks.Perk

/**
 * Perk filter for [Ability]'s removeIgnoreAmongSummoned: matches perks named "UndeadRevive"
 */
internal object AbilityRemoveIgnoreAmongSummonedFilter : (Perk) -> Boolean {
    /**
     * Matches by exact, case-sensitive name, not by perk type.
     */
    override fun invoke(perk: Perk) = perk.name == "UndeadRevive"
}
