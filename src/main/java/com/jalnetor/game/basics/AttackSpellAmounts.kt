/*
 * Maps an upgrade level to the amount of that level's stat change. The primary change is
 * preferred, and the penetrated change fills in when it is null.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellAmounts(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        val statChange = skillInfo.getPrimaryStatChangeInfo(upgradeLevel) ?: skillInfo.getPenetratedStatChangeInfo(upgradeLevel)
        // When no stat change exists, the result is the text "null".
        return statChange?.amount.toString()
    }
}
