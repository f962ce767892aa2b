/*
 * Scores a candidate target node for the caster: enemies score higher the more hurt they are, the
 * caster and allies get the given penalty values, and others score zero.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.abilities.EAIRestriction
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class BestTargetPenaltyScore(
    private val skipCondition: Ref.ObjectRef<EAIRestriction>,
    private val caster: UnitModel,
    private val selfPenalty: Double,
    private val allyPenalty: Double,
    private val skipArg: Ref.ObjectRef<String>
) : (ModelNode) -> Double {
    override fun invoke(element: ModelNode): Double {
        val unit = element.model.unit()
        // Restriction and argument are read through shared Refs on each call; under HavePerk, a
        // unit already holding the perk named by skipArg scores zero.
        if (skipCondition.element == EAIRestriction.HavePerk) {
            val perk = unit?.perks?.find { it.name == skipArg.element }
            if (perk != null) return 0.0
        }
        return if (unit == caster) selfPenalty
        else {
            // Example: enemy hpRatio 0 gives 2.0, hpRatio 1 gives 1.0; a missing unit counts as
            // ratio 0.
            if (caster.thinkAsEnemy(unit)) 2.0 / (1.0 + (unit?.hpRatio() ?: 0.0))
            else if (caster.thinkAsAlly(unit)) allyPenalty
            else 0.0
        }
    }

}
