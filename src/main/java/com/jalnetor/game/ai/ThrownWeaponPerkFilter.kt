/*
 * Predicate that accepts a perk only when it is an AutoEquipThrownWeapon instance.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.passivePerk.AutoEquipThrownWeapon

internal object ThrownWeaponPerkFilter: (Perk) -> Boolean {
    override fun invoke(perk: Perk): Boolean {
        return perk is AutoEquipThrownWeapon
    }
}
