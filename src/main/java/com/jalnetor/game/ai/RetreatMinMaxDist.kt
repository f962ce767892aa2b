/*
 * Scores a unit by dist1 to the floor, which is read from the shared reference on each call. It
 * scores properRange instead when that floor sits more than 1.4 above the unit's floor.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class RetreatMinMaxDist(private val floor: Ref.ObjectRef<FloorModel?>, private val properRange: Int) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        val heightDiff = this.floor.element!!.topHeight.h - (unit.floor()?.topHeight?.h
                ?: 0f)
        return if (heightDiff > 1.4f) properRange.toDouble() else unit.dist1(this.floor.element!!).toDouble()
    }
}
