/*
 * Matches a perk only when its name equals the given perk item's applyArg string.
 */
package com.jalnetor.game.perks

internal class CustomPerkOnDettachedPerkFilter(private val perkTuple: CustomPerk.PerkInfo.PerkItem) : Function1<Perk, Boolean> {
    override fun invoke(it: Perk): Boolean {
        return it.name == perkTuple.applyArg
    }
}
