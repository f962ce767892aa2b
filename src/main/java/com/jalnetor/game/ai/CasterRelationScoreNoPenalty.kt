/*
 * Scores a node like CasterRelationScore but drops the -1 offset, so healthy self and allies still
 * score 1, and skips units already holding a given perk.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.abilities.EAIRestriction
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class CasterRelationScoreNoPenalty(private val skipCondition: Ref.ObjectRef<EAIRestriction>, private val caster: UnitModel, private val skipArg: Ref.ObjectRef<String>): (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        val unit = node.model.unit()
        // Under the HavePerk restriction, a unit already holding the perk named by skipArg scores
        // zero; both values are read through the shared Refs on each call.
        if (skipCondition.element == EAIRestriction.HavePerk) {
            val perk = unit?.perks?.find { it.name == skipArg.element }
            if (perk != null) return 0.0
        }
        return if (unit == caster) {
            if (caster.isInCategory(EUnitCategory.Unholy)) -50.0
            else 2f / (1f + unit!!.hpRatio())
        }
        else if (caster.thinkAsAlly(unit)) {
            if (unit != null && unit.isInCategory(EUnitCategory.Unholy)) -1.0
            else 2.0 / (1f + (unit?.hpRatio() ?: 0.0))
        }
        else if (caster.thinkAsEnemy(unit)) -100.0
        else 0.0
    }
}
