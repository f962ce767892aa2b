/*
 * Adds a Flood perk with duration -1 to the current room. Its apply region is every floor that is
 * walkable or sits at height step 1, so non-walkable floors at that step are included too.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.perks.env.Flood

class FloodCard : ActionCard() {
    override var needInput = false
    override var name = "flood"
    override var shortName = "Flood"

    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.addPerk( Flood().apply {  duration = -1 })
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return Global.mc.currentRoom?.floors?.values()?.filter {
            it.isWalkable() || it.modelHeight.hStep == 1
        }
    }


}
