/*
 * Perk predicate that matches only Charmed perks, including subclasses, checked by type.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.magNerfs.Charmed

object MembersToProtectCharmedFilter : (Perk) -> Boolean {
    override fun invoke(it: Perk): Boolean = it is Charmed
}
