/*
 * Scores a floor node as a retreat spot for the acting unit, preferring spots whose nearest enemy
 * lies close to properRange and higher floors. When trap prediction is on, a teleport trap is
 * scored by the floor it sends to.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class FindRetreatDestNode(private val predictTrap: Ref.BooleanRef,
                                   private val unitToAct: UnitModel,
                                   private val enemies: List<UnitModel>?,
                                   private val properRange: Int,
) : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        var floor = node.model as? FloorModel
        if (predictTrap.element) {
            val device = floor?.deviceOnFloor
            // Stepping on a teleport trap moves the unit to the trap's free target floor
            if (device is TeleportTrapModel && unitToAct.coord != node.model.coord) {
                // Only an empty target floor replaces the node; with an occupied one the trap
                // floor itself is scored.
                if (device.targetFloor?.content == null)
                    floor = device.targetFloor
            }
        }
        // Nodes that are not floors, or traps whose empty target is null, score 0.
        return if (floor != null) {
            // A null enemies list uses 3.0 as the nearest enemy distance.
            val minDist = enemies?.minValue(RetreatMinMaxDist(Ref.ObjectRef<FloorModel?>().also { it.element = floor }, properRange)) ?: 3.0
            val height = floor.topHeight.h
            // Example: nearest enemy 5, properRange 3, height 2 gives 1/3 + 0.2, about 0.53.
            1.0 / (abs(minDist - properRange) + 1) + (height) * 0.1
        }
        else 0.0
    }
}
