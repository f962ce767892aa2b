/*
 * Perk predicate that is true only for HeavyDualWield instances, subclasses included.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.passivePerk.HeavyDualWield

object ItemModelIsEquippableOnOffHand1 : (Perk) -> Boolean {
    override fun invoke(it: Perk): Boolean {
        return (it is HeavyDualWield)
    }
}
