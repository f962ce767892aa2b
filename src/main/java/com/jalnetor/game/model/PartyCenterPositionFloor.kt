package com.jalnetor.game.model

import com.jalnetor.game.basics.minValue
import kotlin.math.min

class PartyCenterPositionFloor(
    private val doorFloor: Model,
    private val partiesExist: List<Party>?,
) : (FloorModel) -> Double {
    override fun invoke(position: FloorModel): Double {
        // A larger score means nearer. Door 5, nearest party 2 gives -2. With null partiesExist,
        // min(...,0.0) never exceeds 0.0, so the score is at least 0.
        return -min(
            doorFloor.dist1(position).toDouble(),
            partiesExist?.minValue(PartyCenterPositionPartyDistance(position)) ?: 0.0
        )
    }
}
