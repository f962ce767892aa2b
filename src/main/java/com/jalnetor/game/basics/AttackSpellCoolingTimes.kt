/*
 * Turns an upgrade level into that level's cooling time as text, for the cooldown column of a
 * spell row.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellCoolingTimes(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        return skillInfo.coolingTime(upgradeLevel).toString()
    }
}
