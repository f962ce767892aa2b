/*
 * Orders move nodes by their distance field, smallest first, through compareValues.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode

internal class RangedMoveDistanceComparator : Comparator<ModelNode> {
    override fun compare(o1: ModelNode, o2: ModelNode): Int {
        return compareValues(o1.distance, o2.distance)
    }
}
