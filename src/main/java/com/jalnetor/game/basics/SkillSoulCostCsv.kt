/*
 * Gives a skill's soul cost for a 1-based level as text, 0 when absent.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillSoulCostCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = (skillInfo.soulCostForUpgrade?.getOrNull(skillLevel-1)?:0).toString()
}
