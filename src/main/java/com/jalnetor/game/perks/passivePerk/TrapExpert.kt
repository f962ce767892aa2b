/*
 * Only sets the perk type to Passive, with no name or hooks.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.perks.Perk

class TrapExpert: Perk() {
    override var perkType = EPerkType.Passive
}
