/*
 * Passive perk named FearMonger, with no status effect or behaviour of its own.
 */
package com.jalnetor.game.perks

class FearMonger : Perk() {
    override var perkType: EPerkType = EPerkType.Passive
    override var name = "FearMonger"
    override var statusEffectType: EStatusEffectType = EStatusEffectType.None

}
