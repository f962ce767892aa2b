/*
 * Scores a candidate floor for falling back. The score favours floors whose nearest enemy distance
 * is close to properRange, plus a bonus for height. When predictTrap is set, a free teleport trap
 * makes the trap's target floor the one that gets scored.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import kotlin.jvm.internal.Ref

internal class FallBackDestNodeScore(private val predictTrap: Ref.BooleanRef, private val unitToAct: UnitModel, private val enemies: List<UnitModel>?, private val properRange: Int) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        var destFloor: FloorModel? = node.model as? FloorModel
        val modelOnFloor = destFloor?.deviceOnFloor
        // The trap is followed only when the unit is not already on this node and the trap's
        // target floor has no content.
        if (predictTrap.element && modelOnFloor is TeleportTrapModel && unitToAct.coord != node.model.coord && modelOnFloor.targetFloor?.content == null) {
            destFloor = modelOnFloor.targetFloor
        }
        destFloor = destFloor ?: return 0.0
        // Score the floor based on distance.

        val dist = enemies?.minValue { enemy ->
            val heightDiff = destFloor.topHeight.h - (enemy.floor()?.topHeight?.h
                    ?: 0f)
            if (heightDiff > 1.4f) properRange.toDouble() else enemy.dist1(destFloor).toDouble()
        } ?: 3.0

        // With properRange 3, nearest distance 5 and height 2, the score is 1/(2+1) + 0.2 ≈ 0.53.
        val h = destFloor.topHeight.h
        // The closer you are to the supposed distance, the higher. The higher you are, the higher.
        return (1.0 / (Math.abs(dist - properRange) + 1)) +
                (h * 0.1)
    }

}
