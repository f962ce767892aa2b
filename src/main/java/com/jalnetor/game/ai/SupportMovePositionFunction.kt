/*
 * Scores a node for a support move as 1/(d+1), with d the smallest opponent distance, plus the
 * smallest melee-ally distance. Example: d = 3 and an ally at 2 give 0.25 + 2 = 2.25. A null
 * minimum counts as 0.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

class SupportMovePositionFunction(private val opponentMembers: List<UnitModel>,
                                  private val allys: List<UnitModel>) : Function1<ModelNode, Double> {
    //facing to opponent: 1/(dis+1)
    //away to ally: dis
    override fun invoke(node: ModelNode): Double =
            1.0 / ((opponentMembers.minValue(SupportMoveOpponentDistanceFunction(node))?.toDouble() ?: 0.0) + 1.0) +
                    (allys.filter { it.aiType == EAIType.MELEE }
                            .minValue(SupportMoveAllyDistanceFunction(node))?.toDouble() ?: 0.0)
}
