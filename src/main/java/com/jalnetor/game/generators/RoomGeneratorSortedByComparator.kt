package com.jalnetor.game.generators

import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import java.util.Comparator
import kotlin.math.abs

class RoomGeneratorSortedByComparator(private val centerCoord: Coord) : Comparator<FloorModel> {
    override fun compare(o: FloorModel, o1: FloorModel): Int {
        val p = o.coord - (centerCoord)
        val p1 = o1.coord - (centerCoord)

        // Offsets that lie on an axis add no penalty, while an offset of (1,1) adds 100.
        return compareValues(p.norm2()+100*(abs(p.xx*p.yy)), p1.norm2()+100*(abs(p1.xx*p1.yy)))

    }
}
