/*
 * Turns the current room's floors into grass. A floor qualifies when it is walkable, not already
 * grass, and has no water terrain. apply runs the conversion inside a coroutine, waits a moment,
 * and runs a second pass only if the first changed something. getApplyRegion previews the same
 * qualifying floors plus any qualifying neighbours in four directions that are not already listed.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class IncreaseGrassCard: CardGenerator.ActionCard() {
    override var name: String = "increase_grass"
    override var shortName: String = "Grass"
    override var needInput: Boolean = false

    /**
     * Replaces the terrain of every qualifying floor and calls matchView so each view follows its
     * model. Returns false for a room with no qualifying floor, and that result gates the second
     * pass in apply.
     */
    fun increaseGrass(room: Room): Boolean {
        val floorList = room.floors.values().filter { it.terrain !is GrassTerrain && it.isWalkable() && it.waterTerrain !is WaterTerrain}
        val changed = floorList.isNotEmpty()
        floorList.forEach{
            // A new GrassTerrain is created for each floor, so no two floors share one terrain
            // instance.
            it.terrain = GrassTerrain()
            it.terrain?.matchView()
        }
        return changed
    }
    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom
        if (room != null) {
            // Launched on KtxAsync with handler, so the delay does not block the caller; apply
            // returns before any grass is laid.
            KtxAsync.launch(handler) {
                if(increaseGrass(room)){
                    // The wait scales with ViewController.ffModInv; for example, a value of 0.5
                    // gives 100 ms.
                    delay((200L * ViewController.ffModInv).toLong())
                    increaseGrass(room)
                }
            }
        }
        // Returns false whether or not any grass was added.
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        val room = Global.mc.currentRoom ?: return null
        // This filter matches increaseGrass; keep the two in step, or the preview will differ from
        // what apply changes.
        val floorList = room.floors.values().filter { it.terrain !is GrassTerrain && it.isWalkable() && it.waterTerrain !is WaterTerrain}
        val toAddList = mutableListOf<FloorModel>()
        floorList.forEach { floor ->
            for (dir in 0 until 4) {
                floor.nearFloor(ModelDir.get(dir), room)?.let {
                    if (it.isWalkable() &&
                        it.terrain !is GrassTerrain &&
                        it.waterTerrain !is WaterTerrain &&
                        !floorList.contains(it) &&
                        !toAddList.contains(it)
                    ) toAddList.add(it)
                }
            }
        }
        // Qualifying floors come first, followed by the newly found neighbours.
        return floorList + toAddList
    }
}
