/*
 * Maps an upgrade level to the accuracy of that level's stat change. The primary change is used
 * first, and the penetrated change only when the primary lookup is null.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellAccuracies(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        val statChange = skillInfo.getPrimaryStatChangeInfo(upgradeLevel) ?: skillInfo.getPenetratedStatChangeInfo(upgradeLevel)
        // If both lookups are null, the nullable toString yields the text "null" rather than
        // failing.
        return statChange?.accuracy.toString()
    }
}
