package com.jalnetor.game.ai

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class RetreatMinMaxDist(private val floor: Ref.ObjectRef<FloorModel?>, private val properRange: Int) : (UnitModel) -> Double {
    override fun invoke(p1: UnitModel): Double {
        // floor.element is read on every call and must be non-null by then, or the !! throws.
        val heightDiff = this.floor.element!!.topHeight.h - (p1.floor()?.topHeight?.h
                ?: 0f)
        return if (heightDiff > 1.4f) properRange.toDouble() else p1.dist1(this.floor.element!!).toDouble()
    }
}
