/*
 * Orders floors ascending by dist1 distance from firstMeleeTile, so the nearest tiles come first.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel

internal class FormationTileDistOrder(private val firstMeleeTile: FloorModel) : Comparator<FloorModel> {
    override fun compare(o1: FloorModel, o2: FloorModel): Int {
        return firstMeleeTile.dist1(o1).compareTo(firstMeleeTile.dist1(o2))
    }
}
