/*
 * Scores a move node by the dist1 distance from its model to the acting unit.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class MoveAwaySecondaryDistance(private val unitToAct: UnitModel) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return node.model.dist1(unitToAct).toDouble()
    }
}
