/*
 * Sorts UnitModel items descending by INT, since o2 is compared before o1; other types fail the
 * cast.
 */
package com.jalnetor.game.model

import com.jalnetor.game.stats.EStat
import kotlin.comparisons.compareValues

class PartyGetMembersThatNeedComparator3<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as UnitModel).get(EStat.INT),
            (o1 as UnitModel).get(EStat.INT)
        )
    }
}
