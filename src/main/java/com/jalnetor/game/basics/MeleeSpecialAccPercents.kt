/*
 * Maps an upgrade level to the accuracy percent of that level's stat change. The primary change is
 * preferred, with the penetrated change as fallback; if neither exists, the result is the text
 * "null".
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class MeleeSpecialAccPercents(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        val statChange = skillInfo.getPrimaryStatChangeInfo(upgradeLevel) ?: skillInfo.getPenetratedStatChangeInfo(upgradeLevel)
        return statChange?.accPercent.toString()
    }
}
