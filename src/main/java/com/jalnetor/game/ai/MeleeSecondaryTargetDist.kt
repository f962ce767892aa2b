/*
 * Scores a node by its dist1 distance to the acting unit, converted to Double for ranking.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class MeleeSecondaryTargetDist(private val unitToAct: UnitModel) : (ModelNode) -> Double {
    override fun invoke(modelNode: ModelNode): Double {
        return modelNode.model.dist1(unitToAct).toDouble()
    }
}
