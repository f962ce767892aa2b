/*
 * Sorts UnitModel items descending by masteryStat times 1000 plus the stat in baseStat, which is
 * read anew on each compare call.
 */
package com.jalnetor.game.model

import com.jalnetor.game.stats.EStat
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref

class PartyGetMembersThatNeedComparator1<T>(private val masteryStat: EStat, private val baseStat: Ref.ObjectRef<EStat>) :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // o2 comes first, which makes the order descending: mastery 2 with base 15 scores 2015 and
        // ranks above mastery 1 with base 900 at 1900.
        return compareValues(
            (o2 as UnitModel).get(masteryStat)*1000 + o2.get(baseStat.element),
            (o1 as UnitModel).get(masteryStat)*1000 + o1.get(baseStat.element)
        )
    }
}
