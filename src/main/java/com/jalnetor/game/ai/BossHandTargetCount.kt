/*
 * Scores a move node by how many entries from TargetComputer.computeSplash have isTarget set, for
 * unitToAct using skill on the node's model.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

internal class BossHandTargetCount(private val unitToAct: UnitModel, private val skill: Ability) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return TargetComputer.computeSplash(unitToAct, node.model, null, skill).count { n ->
            n.isTarget
        }.toDouble()
    }
}
