package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel
import java.util.Comparator
import kotlin.comparisons.compareValues

//orders floors by height, lowest first, for mana devices
internal class ManaDeviceHeightComparator : Comparator<FloorModel>
{
    override fun compare(o1: FloorModel, o2: FloorModel): Int
    {
        // Ascending order; heights 3 and 5 give a negative result, so 3 sorts first, and equal
        // heights give 0.
        return compareValues(o1.modelHeight.h, o2.modelHeight.h)
    }
}
