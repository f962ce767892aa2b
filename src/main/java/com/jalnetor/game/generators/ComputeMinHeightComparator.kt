/*
 * Orders boxed Int values ascending; a non-Int argument fails the cast with ClassCastException.
 */
package com.jalnetor.game.generators

import kotlin.comparisons.compareValues

class ComputeMinHeightComparator<T> : Comparator<Any> {
	override fun compare(o1 : Any, o2 : Any) : Int = compareValues(o1 as Int,o2 as Int)
}
