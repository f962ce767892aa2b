/*
 * Card that places PoisonCloud perks on up to ten distinct random floors that are walkable and
 * free of terrain, water and content, without player input; getApplyRegion returns that same set
 * of floors.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.perks.PoisonCloud

class PoisonCloudsCard : CardGenerator.ActionCard() {
    override var name = "poison_clouds"
    override var shortName="P Cloud"
    override var needInput = false
    override fun apply(coord: Coord?): Boolean {
        var region = Global.mc.currentRoom?.floors?.values()?.filter { it.isWalkable() && it.terrain == null && it.waterTerrain == null && it.content == null }?.toMutableList()
        // Returns false only when there is no current room.
        return if (region != null) {
            // Each picked floor is removed from region, so clouds never stack; with fewer than ten
            // free floors, each of them gets a cloud.
            for (i in 0 until 10) {
                if (region.size > 0) {
                    val floor = region.getRandom()
                    Global.cm.runCommand(CAddPerk(floor, null, PoisonCloud()).also { it.applyToUnit = false })
                    region.remove(floor)
                }
            }
            true
        } else false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return Global.mc.currentRoom?.floors?.values()?.filter { it.isWalkable() && it.terrain == null && it.waterTerrain == null && it.content == null }?.toMutableList()
    }
}
