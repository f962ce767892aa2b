/*
 * Card that sets FireOnFloor perks on up to seven random walkable grass floors without water, with
 * no player input; getApplyRegion returns the same grass floors.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.perks.FireOnFloor

class WildFireCard : CardGenerator.ActionCard() {
    override var name = "wild_fire"
    override var shortName="WFire"
    override var needInput = false

    override fun apply(coord: Coord?): Boolean {
        var region = Global.mc.currentRoom?.floors?.values()?.filter { it.isWalkable() && it.terrain is GrassTerrain && it.waterTerrain == null }?.toMutableList()
        if (region != null) {
            for (i in 0 until 7) {
                // region.size is checked on each pass because floors are drawn from it; with three
                // grass floors, three fires are placed and the other four passes do nothing.
                if (region.size > 0) {
                    var floor = region.popRandom()
                    Global.cm.runCommand(CAddPerk(floor, null, FireOnFloor()).also { it.applyToUnit = false })
                }
            }
        }
        // Returns true even when the room is missing or has no grass.
        return true
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return       Global.mc.currentRoom?.floors?.values()?.filter { it.isWalkable() && it.terrain is GrassTerrain && it.waterTerrain == null }
    }
}
