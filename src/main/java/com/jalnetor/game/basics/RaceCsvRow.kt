/*
 * Formats one race as a comma-separated row covering identity, level, weight, parent, role,
 * categories, stats and growth, traits, mastery, knowledge, price, abilities, class skill,
 * learnable abilities and changeable classes.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

internal object RaceCsvRow : (UnitModel.Race) -> CharSequence {
    /**
     * Lists inside a field are joined with "/ " so they never add commas, and changeable classes
     * appear as className:minLevel; missing names, roles and lists become empty fields.
     */
    override operator fun invoke(race: UnitModel.Race): CharSequence = arrayOf(
        race.name ?: "",
        I18NManager.getObjName(race.name),
        race.baseLevel, // 레벨
        race.weight ?: "",
        race.parentName ?: "",
        race.unitRole ?: "",
        race.categories?.joinToString(separator = "/ ") ?: "",
        race.baseStats?.let { DataFileWriter.getBaseStatInfo(it) },
        race.statGrowth?.let { DataFileWriter.getBaseStatInfo(it) },
        race.traits?.joinToString(separator = "/ ") ?: "",
        race.baseStats?.let { DataFileWriter.getMasteryInfo(it) },
        race.baseStats?.let { DataFileWriter.getKnowledgeInfo(it) },
        race.basePrice,
        race.abilities?.joinToString(separator = "/ ") ?: "",
        race.classSkill ?: "",
        race.abilitiesToLearn?.joinToString(separator = "/ ") { it.toString() } ?: "",
        race.changeableClasses?.joinToString(separator = "/ ") { it.className + ":" + it.minLevel } ?: ""
    ).joinToString(separator = ",")
}
