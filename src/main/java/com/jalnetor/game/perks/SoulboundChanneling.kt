/*
 * Active perk that only declares its name, type and no status effect.
 */
package com.jalnetor.game.perks

class SoulboundChanneling : Perk() {
	override var name = "SoulboundChanneling"
    override var perkType: EPerkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.None
}
