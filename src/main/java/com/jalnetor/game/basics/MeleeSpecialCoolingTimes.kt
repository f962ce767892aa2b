/*
 * Turns an upgrade level into that level's cooling time as text, for the cooldown column of a
 * melee special.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class MeleeSpecialCoolingTimes(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        return skillInfo.coolingTime(upgradeLevel).toString()
    }
}
