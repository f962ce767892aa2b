/*
 * Gives stat-change amount at a level, using the primary change or else the penetrated one; "null"
 * if neither.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillStatAmountCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = (skillInfo.getPrimaryStatChangeInfo(skillLevel)?:skillInfo.getPenetratedStatChangeInfo(skillLevel))?.amount.toString()
}
