/*
 * Matches perks whose name equals "UndeadRevive" exactly.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk

object PartyUndeadReviveFilter : (Perk) -> Boolean{
    override fun invoke(it: Perk): Boolean {
        return it.name.equals("UndeadRevive")
    }
}
