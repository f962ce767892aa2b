package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode

/**
 * Scores 1.0 when the node has no unit and 0.0 when it is occupied.
 */
internal object UnitAbsentScore: (ModelNode) -> Double {
    override fun invoke(p1: ModelNode): Double {
        return if (p1.model.unit() == null) 1.0 else 0.0
    }
}
