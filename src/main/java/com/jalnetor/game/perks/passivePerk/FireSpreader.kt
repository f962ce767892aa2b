/*
 * A perk that sets only its name and inherits everything else.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.perks.Perk

class FireSpreader : Perk() {

    override var name = "FireSpreader"
}
