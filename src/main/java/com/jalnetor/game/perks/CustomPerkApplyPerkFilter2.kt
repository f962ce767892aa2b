/*
 * The same test as the first filter: a perk matches when its name equals applyArg.
 */
package com.jalnetor.game.perks

internal class CustomPerkApplyPerkFilter2(private val perkItem: CustomPerk.PerkInfo.PerkItem) : Function1<Perk, Boolean> {
    override fun invoke(it: Perk): Boolean {
        return it.name == perkItem.applyArg
    }
}
