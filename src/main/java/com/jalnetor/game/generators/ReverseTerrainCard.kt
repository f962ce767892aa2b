/*
 * Adds a new ReverseHeight perk to the current room, if there is one; the card takes no target and
 * apply always returns false.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.perks.env.ReverseHeight

class ReverseTerrainCard : ActionCard() {
    override var needInput = false
    override var name = "reverse_terrain"
    override var shortName = "Rterr"

    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.addPerk(ReverseHeight())
        return false
    }
}
