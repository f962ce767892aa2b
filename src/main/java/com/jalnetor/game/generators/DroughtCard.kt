/*
 * Adds three environment perks to the current room in one play: StopPour first, then Hot and
 * Drought, the last two with duration set to -1 before they are attached. Nothing happens when
 * there is no current room.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.perks.env.Drought
import com.jalnetor.game.perks.env.Hot
import com.jalnetor.game.perks.env.StopPour

class DroughtCard : ActionCard() {
    override var needInput = false
    override var name = "drought"
    override var shortName = "Drght"

    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.addPerk( StopPour())
        Global.mc.currentRoom?.addPerk( Hot().apply {  duration = -1 })
        Global.mc.currentRoom?.addPerk( Drought().apply {  duration = -1 })
        return false
    }
}
