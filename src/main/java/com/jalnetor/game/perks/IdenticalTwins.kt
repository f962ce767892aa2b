/*
 * Declares an active perk named IdenticalTwins with no status effect and no behavior of its own.
 */
package com.jalnetor.game.perks

class IdenticalTwins : Perk() {
    override var name: String = "IdenticalTwins"
    override var perkType: EPerkType = EPerkType.Active
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.None

}
