/*
 * Marks the current room as having a well and asks it to refresh its water, without needing a
 * target.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.WaterTerrain

class CreateWaterCard : ActionCard() {
    override var needInput = false
    override var name = "create_water"
    override var shortName = "River"

    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.hasWell=true
        Global.mc.currentRoom?.updateWater()
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return Global.mc.currentRoom?.floors?.values()?.filter {
            // Highlights floors at or below the bottom height step that do not already hold water
            // terrain; null entries are skipped.
            it != null && it.modelHeight.hStep <= RoomGenerator.bottomHeightStep && it.waterTerrain !is WaterTerrain
        }
    }
}
