/*
 * A trait perk that only marks itself with the MagBuff status effect type.
 */
package com.jalnetor.game.perks.traits

import com.jalnetor.game.perks.Perk

class FreezingImmunity : Perk() {
    override var name = "FreezingImmunity"
    override var perkType = EPerkType.Trait

    init {
        statusEffectType = EStatusEffectType.MagBuff
    }
}
