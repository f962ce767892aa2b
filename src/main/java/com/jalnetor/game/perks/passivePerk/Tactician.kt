/*
 * A perk that only sets its name; it adds no hooks of its own.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.perks.Perk

class Tactician: Perk() {
    override var name = "Tactician"
}
