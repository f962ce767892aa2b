/*
 * Gives a skill's maximum splash range at a given level as text for CSV.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillSplashCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = skillInfo.splashInfo.maxRange(skillLevel, false).toString()
}
