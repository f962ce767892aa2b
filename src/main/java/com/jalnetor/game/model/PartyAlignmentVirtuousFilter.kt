/*
 * Predicate that is true only for perks that are Virtuous instances, usable as a filter.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.Virtuous

object PartyAlignmentVirtuousFilter : (Perk) -> Boolean{
    override fun invoke(it: Perk): Boolean {
        return (it as? Virtuous) != null
    }
}
