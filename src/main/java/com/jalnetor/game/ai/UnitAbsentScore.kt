/*
 * Scores a node 1.0 when no unit occupies it, otherwise 0.0.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode

internal object UnitAbsentScore: (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return if (node.model.unit() == null) 1.0 else 0.0
    }
}
