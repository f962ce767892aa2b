/*
 * Sorts UnitModel items descending by MAXHP, because o2 is compared before o1; each item is cast
 * to UnitModel.
 */
package com.jalnetor.game.model

import com.jalnetor.game.stats.EStat
import kotlin.comparisons.compareValues

class PartyGetMembersThatNeedComparator5<T>() :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as UnitModel).get(EStat.MAXHP),
            (o1 as UnitModel).get(EStat.MAXHP)

        )
    }
}
