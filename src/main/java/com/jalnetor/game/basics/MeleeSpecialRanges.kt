/*
 * Gives a melee special's maximum range at an upgrade level as text, passing false as the second
 * argument to maxRange.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class MeleeSpecialRanges(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        return skillInfo.rangeInfo.maxRange(upgradeLevel, false).toString()
    }
}
