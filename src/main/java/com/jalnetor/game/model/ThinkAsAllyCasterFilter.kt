/*
 * Matches perks by the exact name string Charmed, not by type.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk

object ThinkAsAllyCasterFilter : Function1<Perk, Boolean> {
    override fun invoke(it: Perk): Boolean = it.name == "Charmed"
}
