/*
 * A status-effect perk named Dread with status effect type None and no hooks.
 */
package com.jalnetor.game.perks

class Dread: Perk() {
    override var name = "Dread"
    override var perkType = EPerkType.StatusEffect
    override var statusEffectType = EStatusEffectType.None
}
