/*
 * Predicate that matches a Perk whose name equals the given string exactly.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.perks.Perk

class PerkNameMatcher(private val perkName: String): (Perk) -> Boolean{
    override fun invoke(it: Perk): Boolean = it.name == perkName
}
