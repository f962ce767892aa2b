/*
 * Orders HUD info tables by ascending sortIndex using compareValues.
 */
package com.jalnetor.game.UI

class InfoTableSortIndexComparator : Comparator<HeadUpDisplay.InfoTable> {
    override fun compare(o: HeadUpDisplay.InfoTable, o1: HeadUpDisplay.InfoTable) = compareValues(o.sortIndex, o1.sortIndex)
}
