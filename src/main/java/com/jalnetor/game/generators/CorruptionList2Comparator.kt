/*
 * Sorts room infos in ascending order of weight minus a tenth of weight2.
 */
package com.jalnetor.game.generators

import kotlin.comparisons.compareValues

class CorruptionList2Comparator<T> : Comparator<DungeonFloorGenerator.RoomInfo> {
    /**
     * For example, weight 5 with weight2 10 scores 4, so it comes before weight 4.5 with weight2
     * 0, which scores 4.5.
     */
    override fun compare(o1: DungeonFloorGenerator.RoomInfo, o2: DungeonFloorGenerator.RoomInfo): Int
            = compareValues(o1.weight - o1.weight2 * .1f, o2.weight - o2.weight2 * .1f)
}
