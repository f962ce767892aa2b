/*
 * Scores a move node by handing it and the acting unit to the controller's getObsWeight.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class RangedGoalObsWeight(private val controller: AIController, private val unitToAct: UnitModel) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return controller.getObsWeight(node, unitToAct)
    }
}
