/*
 * Gives a skill's maximum range at a given level as text, passing false to maxRange.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillRangeCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = skillInfo.rangeInfo.maxRange(skillLevel, false).toString()
}
