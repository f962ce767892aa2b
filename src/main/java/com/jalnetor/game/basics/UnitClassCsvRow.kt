/*
 * Writes one comma-separated line per unit class. It mixes plain fields, lists joined with a slash
 * and a space, and stat summaries built by DataFileWriter. Ability and class-change constraint
 * lists are rendered entry by entry through AbilityConstraintText and ClassConstraintText.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

object UnitClassCsvRow : (UnitModel.UnitClass) -> CharSequence {

    override fun invoke(uc: UnitModel.UnitClass): CharSequence {
        // Most nullable fields fall back to an empty string. The four stat-summary fields have no
        // such fallback, so a null baseStats or statGrowth prints as the text "null".
        val row = listOf(
            uc.name ?: "",
            I18NManager.getObjName(uc.name),
            uc.classType.name,
            uc.baseLevel,
            uc.weight ?: "",
            uc.parentName ?: "",
            uc.classBefore ?: "",
            uc.unitRole ?: "",
            uc.categories?.joinToString("/ ") ?: "",
            uc.baseStats?.let { DataFileWriter.getBaseStatInfo(it) },
            uc.statGrowth?.let { DataFileWriter.getBaseStatInfo(it) },
            uc.traits?.joinToString("/ ") ?: "",
            uc.baseStats?.let(DataFileWriter::getMasteryInfo),
            uc.baseStats?.let(DataFileWriter::getKnowledgeInfo),
            uc.basePrice,
            uc.abilities?.joinToString("/ ") ?: "",
            uc.classSkill ?: "",
            uc.abilitiesToLearn?.joinToString("/ ", transform = AbilityConstraintText) ?: "",
            uc.changeableClasses?.joinToString("/ ", transform = ClassConstraintText) ?: "",
        )
        return row.joinToString(",")
    }
}
