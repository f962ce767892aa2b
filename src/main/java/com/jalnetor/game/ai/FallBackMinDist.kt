package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

internal class FallBackMinDist(private val unitToAct: UnitModel, private val properRange: Int) : (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        // Positive when unitToAct stands above unit; a drop over 1.4 switches to properRange.
        val heightDiff = unitToAct.topHeight.h - unit.topHeight.h
        // Units far below count as being at the proper range.
        return if (heightDiff > 1.4f) properRange.toDouble() else unit.dist1(unitToAct).toDouble()
    }
}
