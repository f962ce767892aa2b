/*
 * Gives the maximum range at an upgrade level as text, calling maxRange with false as its second
 * argument.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellRanges(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        return skillInfo.rangeInfo.maxRange(upgradeLevel, false).toString()
    }
}
