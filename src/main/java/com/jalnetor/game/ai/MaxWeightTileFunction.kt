/*
 * Scores a candidate tile for aiming an ability by summing weightFunc over every node the hit
 * would reach. A tile with no floor, or whose shot collides somewhere else, scores 0. The reached
 * nodes start as the splash around the tile. Penetrated targets and the regions activated by units
 * standing on those floors can then be added. If a specific target is required and none of those
 * nodes has its coordinate, the score is -1.0 instead of a sum.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.TargetingType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

class MaxWeightTileFunction(private val caster: UnitModel,
                            private val ability: Ability,
                            private val targetData: TargetData?,
                            private val penetratedInfo: StatChangeInfo?,
                            private val containExplosiveRegion: Boolean,
                            private val specificTarget: Model?,
                            private val controller: AIController,
                            private val weightFunc: (ModelNode) -> Double) :
        Function1<ModelNode, Double> {
    override operator fun invoke(node: ModelNode): Double {
        var v = 0.0
        val floor = node.model.floor()
        if (floor != null) {
            // The shot must land on this very floor; a null collision or a collision at another
            // coordinate skips all scoring and leaves v at 0.
            val collied = TargetComputer.getTargetCollied(caster, ability, floor, false, targetData)
            if (collied?.coord == floor.coord) {
                var nodes: List<ModelNode> = TargetComputer.computeSplash(caster, node.model, caster.pos, ability)
                if (ability.info.splashInfo.targetingType != TargetingType.Random)
                    nodes = nodes.filter { it.isTarget }

                // Penetrated targets are appended only when penetratedInfo is non-null; the lists
                // are concatenated, so a node in both is weighed twice.
                if (penetratedInfo != null) {
                    targetData?.penetratedList?.filter { it.isTarget }?.let { list ->
                        nodes = nodes + list
                    }
                }

                // Only floor nodes holding a unit contribute a region, fetched with the acting
                // unit; these added nodes are not filtered by isTarget.
                if (containExplosiveRegion) {
                    val explosiveRegion = LinkedList<ModelNode>()
                    nodes.forEach {
                        (it.model as? FloorModel)?.content?.let {
                            (it as? UnitModel)
                                    ?.getActivatedRegion(null, false, controller.unitToAct)
                        }?.also { explosiveRegion.addAll(it) }
                    }
                    nodes = nodes + explosiveRegion
                }
                // The early -1.0 return happens before any weight is summed, so partial sums never
                // leak out.
                specificTarget?.let { target ->
                    if (nodes.none { it.model.coord == target.coord }) {
                        return -1.0
                    }
                }
                // Example: two reached nodes weighing 2.0 and 0.5 give a tile score of 2.5.
                nodes.forEach {
                    v += weightFunc(it)
                }
            }
        }
        return v
    }
}
