/*
 * Scores a move node by the dist1 distance from its model to the given nearestEnemyFloor unit.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class NearestMoveNodeDistance(private val nearestEnemyFloor: UnitModel) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return node.model.dist1(nearestEnemyFloor).toDouble()
    }
}
