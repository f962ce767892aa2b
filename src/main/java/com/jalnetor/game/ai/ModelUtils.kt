package com.jalnetor.game.ai

import com.jalnetor.game.model.Model

object ModelUtils {
    /**
     * Walking distance (dist1) between two models, for picking the nearest one; a missing model
     * counts as out of reach.
     */
    fun countDistance(from: Model?, to: Model?): Double =
        if (from == null || to == null) Double.MAX_VALUE else from.dist1(to).toDouble()
}
