/*
 * Passive perk that only declares its name and type, with no status effect.
 */
package com.jalnetor.game.perks

class ShieldSynergy : Perk() {
	override var name = "ShieldSynergy"
    override var perkType: EPerkType = EPerkType.Passive
    override var statusEffectType = EStatusEffectType.None
}
