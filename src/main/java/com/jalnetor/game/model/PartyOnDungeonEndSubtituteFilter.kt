/*
 * Predicate that is true only for perks that are instances of Subtitute, usable as a filter.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.passivePerk.Subtitute

object PartyOnDungeonEndSubtituteFilter  : (Perk) -> Boolean{
    override fun invoke(it: Perk): Boolean {
        return (it as? Subtitute) != null
    }
}
