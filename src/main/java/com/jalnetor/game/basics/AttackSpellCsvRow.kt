/*
 * Builds one comma-separated line for an attack spell. It holds the caller-supplied start index,
 * the name and fixed skill fields, then six per-level columns. Each per-level column joins values
 * with slashes by passing a level list to one of the attack-spell formatters as the join
 * transform.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo

class AttackSpellCsvRow(
    private val startIndex: String
) : (SkillInfo) -> CharSequence {

    override fun invoke(skillInfo: SkillInfo): CharSequence {
        // A null name becomes an empty field rather than the text "null".
        val name = skillInfo.name ?: ""
        // Cooling times cover only levels 1 to 3, so this column has three slash-separated values,
        // while the five columns below have five each.
        val coolingTimes = listOf(1, 2, 3).joinToString("/", transform = AttackSpellCoolingTimes(skillInfo))
        val amounts = listOf(1, 2, 3, 4, 5).joinToString("/", transform = AttackSpellAmounts(skillInfo))
        val accuracies = listOf(1, 2, 3, 4, 5).joinToString("/", transform = AttackSpellAccuracies(skillInfo))
        val ranges = listOf(1, 2, 3, 4, 5).joinToString("/", transform = AttackSpellRanges(skillInfo))
        val splashRanges = listOf(1, 2, 3, 4, 5).joinToString("/", transform = AttackSpellSplashRanges(skillInfo))
        val soulCosts = listOf(1, 2, 3, 4, 5).joinToString("/", transform = AttackSpellSoulCosts(skillInfo))
        val row = listOf(
            startIndex, name, skillInfo.skillLevel, skillInfo.school, skillInfo.schoolLevel,
            skillInfo.delayed, skillInfo.projType, skillInfo.manaCost,
            coolingTimes, amounts, accuracies, ranges, splashRanges, soulCosts,
        )
        return row.joinToString(",")
    }
}
