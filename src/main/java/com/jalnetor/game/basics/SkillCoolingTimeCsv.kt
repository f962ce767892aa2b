/*
 * Gives a skill's cooling time at a given level as text for CSV columns.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillCoolingTimeCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = skillInfo.coolingTime(skillLevel).toString()
}
