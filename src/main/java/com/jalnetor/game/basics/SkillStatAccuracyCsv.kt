/*
 * Gives stat-change accuracy at a level, using the primary change or else the penetrated one;
 * "null" if neither.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class SkillStatAccuracyCsv(private val skillInfo: SkillInfo) : (Int) -> CharSequence {
    override operator fun invoke(skillLevel:Int): CharSequence = (skillInfo.getPrimaryStatChangeInfo(skillLevel)?:skillInfo.getPenetratedStatChangeInfo(skillLevel))?.accuracy.toString()
}
