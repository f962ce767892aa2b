/*
 * Lays a Y-direction bridge across a grid of RoomElt: one row becomes a pit and one or two
 * crossing elements are flagged createBridgeY. The chosen indices are written into the shared
 * IntRefs, and the uncheckedElts list is trimmed so later passes skip these cells. The result is
 * true only when the grid is too short and nothing was changed.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.generators.RoomGenerator.RoomElt
import kotlin.jvm.internal.Ref

// Returns true when the grid is too short for a bridge along Y.
internal class CreateHeightUrbanBridgeY(private val eltSizeY : Ref.IntRef,private val bridgeIndexY : Ref.IntRef,private val bridgeIndexX : Ref.IntRef,private val eltSizeX : Ref.IntRef,private val roomElts : Array<Array<RoomElt>>,private val uncheckedElts : Ref.ObjectRef<MutableList<RoomElt>>) : () -> Boolean {
	override fun invoke() : Boolean {
		// With fewer than three rows nothing is picked, marked or removed.
		if (eltSizeY.element < 3) return true
		else {
			bridgeIndexY.element = Randomizer.static.nextInt(1,eltSizeY.element - 1)
			bridgeIndexX.element = Randomizer.static.nextInt(0,eltSizeX.element)
			ArrayList<RoomElt>()
			// Every element of the chosen row becomes a pit and leaves the unchecked list.
			for (columnIndex in 0 until eltSizeX.element) {
				val elt = roomElts[columnIndex][bridgeIndexY.element]
				elt.pit = true
				uncheckedElts.element.remove(elt)
			}
			// The crossing column leaves the unchecked list but is not made a pit.
			for (rowIndex in 0 until eltSizeY.element) {
				val elt = roomElts[bridgeIndexX.element][rowIndex]
				uncheckedElts.element.remove(elt)
			}
			val elt2 = roomElts[bridgeIndexX.element][bridgeIndexY.element]
			// Raising sizeX for the whole column keeps every element of that column at the same
			// minimum of 3.
			if (elt2.sizeX < 3) for (rowIndex in 0 until eltSizeY.element) roomElts[bridgeIndexX.element][rowIndex].sizeX = 3
			elt2.createBridgeY = true
			val anotherColumn = Randomizer.static.nextInt(0,eltSizeX.element)
			// A second crossing needs at least two columns of gap: bridge column 2 with
			// anotherColumn 3 is skipped, with anotherColumn 5 it is added. Its column stays in
			// uncheckedElts.
			if (Math.abs(bridgeIndexX.element - anotherColumn) >= 2) {
				val elt3 = roomElts[anotherColumn][bridgeIndexY.element]
				if (elt3.sizeX < 3) for (rowIndex in 0 until eltSizeY.element) roomElts[anotherColumn][rowIndex].sizeX = 3
				elt3.createBridgeY = true
				return false
			} else return false
		}
	}
}
