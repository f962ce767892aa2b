/*
 * Looks up the soul cost for an upgrade level in a list indexed from zero, so level 1 reads
 * element 0.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellSoulCosts(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        // A missing list, or a level past its end (for example level 5 on a three-entry list),
        // yields 0.
        return (skillInfo.soulCostForUpgrade?.getOrNull(upgradeLevel - 1) ?: 0).toString()
    }
}
