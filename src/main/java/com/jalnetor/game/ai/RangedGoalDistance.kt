/*
 * Scores a move node by the dist1 distance from its model to the fixed target floor.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode

internal class RangedGoalDistance(private val targetToMove: FloorModel) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return targetToMove.dist1(node.model).toDouble()
    }
}
