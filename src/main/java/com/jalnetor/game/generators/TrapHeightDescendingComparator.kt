package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel
import java.util.Comparator
import kotlin.comparisons.compareValues

//orders floors by height, highest first, for trap placement
internal class TrapHeightDescendingComparator : Comparator<FloorModel>
{
    override fun compare(o1: FloorModel, o2: FloorModel): Int
    {
        // Arguments are swapped for descending order; heights 3 and 5 give a positive result, so 5
        // sorts first.
        return compareValues(o2.modelHeight.h, o1.modelHeight.h)
    }
}
