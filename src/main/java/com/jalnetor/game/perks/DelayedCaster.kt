/*
 * An active perk named DelayedCaster that has no status effect and adds no behaviour.
 */
package com.jalnetor.game.perks

class DelayedCaster: Perk() {
    override var name = "DelayedCaster"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.None
}
