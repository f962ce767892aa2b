/*
 * Scores a node by the smallest distance from any opponent to it, or 0.0 when minValue yields
 * null.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class FleeMinDist(private val opponentMembers: List<UnitModel>) :
    (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return opponentMembers.minValue(FleeDistToNode(node)) ?: 0.0
    }
}
