/*
 * Scores a move node by its own distance field, as a Double.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode

internal object MeleeFacingDistance : (ModelNode) -> Double {
    override fun invoke(node: ModelNode): Double {
        return node.distance.toDouble()
    }
}
