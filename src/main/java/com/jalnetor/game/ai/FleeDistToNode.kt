/*
 * Gives a unit's dist1 distance to a fixed node; FleeMinDist uses it to find the closest opponent.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class FleeDistToNode(private val node: ModelNode) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        return unit.dist1(node.model).toDouble()
    }
}
