/*
 * Orders floor models in ascending order of norm2 of their offset from centerCoord, plus 100 times
 * |xx*yy| of that offset. Cells off the centre's row and column are pushed back by this term.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import java.util.Comparator
import kotlin.math.abs

class RoomGeneratorSortedByComparator(private val centerCoord: Coord) : Comparator<FloorModel> {
    override fun compare(o1: FloorModel, o2: FloorModel): Int {
        val offset1 = o1.coord - (centerCoord)
        val offset2 = o2.coord - (centerCoord)

        // Offset (3,0) adds nothing while (1,1) adds 100, so (3,0) sorts first whenever its norm2
        // is below norm2 of (1,1) plus 100.
        return compareValues(offset1.norm2()+100*(abs(offset1.xx*offset1.yy)), offset2.norm2()+100*(abs(offset2.xx*offset2.yy)))

    }
}
