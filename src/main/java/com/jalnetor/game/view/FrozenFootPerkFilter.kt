/*
 * Perk predicate that is true only for FrozenFoot instances, subclasses included.
 */
package com.jalnetor.game.view

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.frozen.FrozenFoot

private object FrozenFootPerkFilter : (Perk) -> Boolean {
    override fun invoke(perk: Perk): Boolean = perk is FrozenFoot
}
