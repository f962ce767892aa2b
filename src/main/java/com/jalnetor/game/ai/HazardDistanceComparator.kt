package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode

/**
 * Orders move nodes by their distance.
 */
internal class HazardDistanceComparator : Comparator<ModelNode> {
    override fun compare(o1: ModelNode, o2: ModelNode): Int {
        // The smaller node distance sorts first, and ties compare as 0.
        return compareValues(o1.distance, o2.distance)
    }
}
