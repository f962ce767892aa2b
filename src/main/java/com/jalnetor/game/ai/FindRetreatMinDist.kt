/*
 * Gives an enemy's distance to the acting unit, but reports properRange when the acting unit
 * stands more than 1.4 higher.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.UnitModel

internal class FindRetreatMinDist(private val unitToAct: UnitModel, private val properRange: Int) :
    (UnitModel) -> Double {
    override fun invoke(unit: UnitModel): Double {
        return (if (unitToAct.topHeight.h - unit.topHeight.h > 1.4f) properRange
        else unit.dist1(unitToAct)).toDouble()
    }
}
