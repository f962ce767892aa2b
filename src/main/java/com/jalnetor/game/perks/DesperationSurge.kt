/*
 * An active perk named DesperationSurge that carries no status effect and overrides no hooks.
 */
package com.jalnetor.game.perks

class DesperationSurge: Perk() {
    override var name = "DesperationSurge"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.None
}
