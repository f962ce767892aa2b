/*
 * Sorts UnitModel items descending by GUN_MASTERY times 1000 plus DEX, so DEX under 1000 only
 * orders units of equal mastery.
 */
package com.jalnetor.game.model

import com.jalnetor.game.stats.EStat
import kotlin.comparisons.compareValues

class PartyGetMembersThatNeedComparator2<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as UnitModel).get(EStat.GUN_MASTERY)*1000 + o2.get(EStat.DEX),
            (o1 as UnitModel).get(EStat.GUN_MASTERY)*1000 + o1.get(EStat.DEX)
        )
    }
}
