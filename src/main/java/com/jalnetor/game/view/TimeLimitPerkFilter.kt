/*
 * Perk predicate that is true only for perks named "TimeLimit".
 */
package com.jalnetor.game.view

import com.jalnetor.game.perks.Perk

private object TimeLimitPerkFilter : (Perk) -> Boolean {
    override fun invoke(perk: Perk): Boolean = perk.name == "TimeLimit"
}
