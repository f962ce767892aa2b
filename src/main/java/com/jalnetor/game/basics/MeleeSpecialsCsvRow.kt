/*
 * Builds one comma-separated row for a melee special skill, with the start index first, then fixed
 * skill fields, then per-level values joined with slashes: cooling times for levels 1 to 3 and the
 * other per-level columns for levels 1 to 5.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

internal class MeleeSpecialsCsvRow(private val startIndex: String) : (SkillInfo) -> CharSequence {
    /**
     * A missing name gives an empty field, and the soul cost for level n is element n-1 of
     * soulCostForUpgrade, or 0 when the list is null or too short.
     */
    override operator fun invoke(skill: SkillInfo): CharSequence = arrayOf(
        startIndex,
        skill.name ?: "",
        skill.skillLevel,
        skill.school,
        skill.schoolLevel,
        skill.delayed,
        skill.projType,
        skill.manaCost,
        arrayOf(1, 2, 3).joinToString(separator = "/", transform = MeleeSpecialCoolingTimes(skill)),
        arrayOf(1, 2, 3, 4, 5).joinToString(separator = "/", transform = MeleeSpecialAmountPercents(skill)),
        arrayOf(1, 2, 3, 4, 5).joinToString(separator = "/", transform = MeleeSpecialAccPercents(skill)),
        arrayOf(1, 2, 3, 4, 5).joinToString(separator = "/", transform = MeleeSpecialRanges(skill)),
        arrayOf(1, 2, 3, 4, 5).joinToString(separator = "/") { skill.splashInfo.maxRange(it, false).toString() },
        arrayOf(1, 2, 3, 4, 5).joinToString(separator = "/") { (skill.soulCostForUpgrade?.getOrNull(it - 1)?:0).toString() },
    ).joinToString(separator = ",")
}
