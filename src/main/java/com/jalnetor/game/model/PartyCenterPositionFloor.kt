package com.jalnetor.game.model

import com.jalnetor.game.basics.minValue
import kotlin.math.min

class PartyCenterPositionFloor(
    private val doorFloor: Model,
    private val partiesExist: List<Party>?,
) : (FloorModel) -> Double {
    override fun invoke(position: FloorModel): Double {
        // A larger score means nearer. Door 5, nearest party 2 gives -2. With null partiesExist,
        // only the door distance counts.
        return -min(
            doorFloor.dist1(position).toDouble(),
            partiesExist?.minValue(PartyCenterPositionPartyDistance(position)) ?: Double.POSITIVE_INFINITY
        )
    }
}
