/*
 * An active perk named CursedWeapon with no status effect and no hooks of its own.
 */
package com.jalnetor.game.perks

class CursedWeapon: Perk() {
    override var name = "CursedWeapon"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.None
}
