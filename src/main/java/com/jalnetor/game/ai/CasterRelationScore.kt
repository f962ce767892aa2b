/*
 * Scores a node by how the caster relates to its unit, favouring wounded self and allies and
 * strongly rejecting enemies.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class CasterRelationScore(private val caster: UnitModel): (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        val unit = node.model.unit()
        return if (unit == this.caster) {
            if (caster.isInCategory(EUnitCategory.Unholy)) -50.0
            else 2.0 * (2f / (1f + unit!!.hpRatio()) - 1f)
        }
        else if (caster.thinkAsAlly(unit)) {
            // Allies score 2/(1+r)-1, from 0 at full health to 1; Unholy allies get -1.
            if (unit != null && unit.isInCategory(EUnitCategory.Unholy)) -1.0
            else 2f / (1f + (unit?.hpRatio() ?: 0.0)) - 1f
        }

        else if (caster.thinkAsEnemy(unit)) -100.0
        else 0.0
    }
}
