/*
 * Lays an X-direction bridge across a grid of RoomElt: one column becomes a pit and one or two
 * crossing elements are flagged createBridgeX. The chosen indices are written into the shared
 * IntRefs, and the uncheckedElts list is trimmed so later passes skip these cells. The result is
 * true only when the grid is too narrow and nothing was changed.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.generators.RoomGenerator.RoomElt
import kotlin.jvm.internal.Ref

// Returns true when the grid is too narrow for a bridge along X.
internal class CreateHeightUrbanBridgeX(private val eltSizeX : Ref.IntRef,private val bridgeIndexX : Ref.IntRef,private val bridgeIndexY : Ref.IntRef,private val eltSizeY : Ref.IntRef,private val roomElts : Array<Array<RoomElt>>,private val uncheckedElts : Ref.ObjectRef<MutableList<RoomElt>>) : () -> Boolean {
	override fun invoke() : Boolean {
		// With fewer than three columns nothing is picked, marked or removed.
		if (eltSizeX.element < 3) return true
		else {
			bridgeIndexX.element = Randomizer.static.nextInt(1,eltSizeX.element - 1)
			bridgeIndexY.element = Randomizer.static.nextInt(0,eltSizeY.element)
			ArrayList<RoomElt>()
			// Every element of the chosen column becomes a pit and leaves the unchecked list.
			for (rowIndex in 0 until eltSizeY.element) {
				val elt = roomElts[bridgeIndexX.element][rowIndex]
				elt.pit = true
				uncheckedElts.element.remove(elt)
			}
			// The crossing row leaves the unchecked list but is not made a pit.
			for (columnIndex in 0 until eltSizeX.element) {
				val elt = roomElts[columnIndex][bridgeIndexY.element]
				uncheckedElts.element.remove(elt)
			}
			val elt2 = roomElts[bridgeIndexX.element][bridgeIndexY.element]
			// Raising sizeY for the whole row keeps every element of that row at the same minimum
			// of 3.
			if (elt2.sizeY < 3) for (columnIndex in 0 until eltSizeX.element) roomElts[columnIndex][bridgeIndexY.element].sizeY = 3
			elt2.createBridgeX = true
			val anotherRow = Randomizer.static.nextInt(0,eltSizeY.element)
			// A second crossing needs at least two rows of gap: bridge row 1 with anotherRow 2 is
			// skipped, with anotherRow 4 it is added. Its row stays in uncheckedElts.
			if (Math.abs(bridgeIndexY.element - anotherRow) >= 2) {
				val elt3 = roomElts[bridgeIndexX.element][anotherRow]
				if (elt3.sizeY < 3) for (columnIndex in 0 until eltSizeX.element) roomElts[columnIndex][anotherRow].sizeY = 3
				elt3.createBridgeX = true
				return false
			} else return false
		}
	}
}
