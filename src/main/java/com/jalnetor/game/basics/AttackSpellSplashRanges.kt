/*
 * Gives the maximum splash range at an upgrade level as text, read from the splash info with false
 * passed to maxRange.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellSplashRanges(
    private val skillInfo: SkillInfo
) : (Int) -> CharSequence {

    override fun invoke(upgradeLevel: Int): String {
        return skillInfo.splashInfo.maxRange(upgradeLevel, false).toString()
    }
}
