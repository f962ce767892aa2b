/*
 * Sorts RoomElt items so those nearest the grid centre come first; each argument is cast to
 * RoomElt.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.generators.RoomGenerator.RoomElt
import kotlin.comparisons.compareValues

// Orders elements by their Manhattan distance to the grid centre.
class CreateHeightNatureComparator<T>(private val eltSizeX : Int,private val eltSizeY : Int) : Comparator<Any> {
	/**
	 * The centre uses float halves: with eltSizeX 4 the centre x is 1.5, so columns 1 and 2 both
	 * score 0.5 on that axis.
	 */
	override fun compare(o1 : Any, o2 : Any) : Int =
		compareValues(Math.abs((o1 as RoomElt).coord.xx - (eltSizeX - 1) / 2.0f) + Math.abs(o1.coord.yy - (eltSizeY - 1) / 2.0f),Math.abs((o2 as RoomElt).coord.xx - (eltSizeX - 1) / 2.0f) + Math.abs(o2.coord.yy - (eltSizeY - 1) / 2.0f))
}
