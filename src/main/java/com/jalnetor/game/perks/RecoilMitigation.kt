/*
 * Trait perk that only declares its name and type, with no status effect.
 */
package com.jalnetor.game.perks

class RecoilMitigation : Perk() {
	override var name = "RecoilMitigation"
    override var perkType: EPerkType = EPerkType.Trait
    override var statusEffectType = EStatusEffectType.None
}
