/*
 * Measures a unit's dist1 distance to a fixed node's model, as a Double for scoring.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

class SupportMoveOpponentDistanceFunction(private val node: ModelNode) : Function1<UnitModel, Double> {
    override fun invoke(unit: UnitModel) = unit.dist1(node.model).toDouble()
}
