/*
 * Spreads grass one step across the current room. Every floor without grass that borders grass in
 * one of the four directions becomes grass, unless it is marked noTerrainChange or its
 * waterTerrain is a WaterTerrain. When no floor qualifies, the caster's floor becomes grass
 * instead. All changes happen in applyModelChange; applyMotion only completes the command.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain

class CIncreaseGrass( var caster: UnitModel?=null): Command() {
    override var name: String="CIncreaseGrass"
    

    override var hasMotion: Boolean=true
    var toGrass: List<FloorModel>? = null

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val r = mc.currentRoom
        val f = r?.floors
        val fl = f?.values()
        // Floors without grass that border a grass floor
        toGrass = if ( r != null && f != null && fl != null) {
            val list = mutableListOf<FloorModel>()
            for (floor in fl) {
                var isGrass = floor.terrain is GrassTerrain
                var nearGrass = false
                for (i in 0..3){
                    val dir = ModelDir.get(i)
                    val neighbourFloor =floor.nearFloor(dir, r)
                    if (neighbourFloor?.terrain is GrassTerrain)
                    {
                        nearGrass= true
                        break
                    }
                }
                if (!floor.noTerrainChange&&!isGrass && nearGrass&&floor.waterTerrain !is WaterTerrain)
                    list.add(floor)
            }

            list
        } else
            null

        // Nothing to spread to: grow grass under the caster instead
        if(toGrass?.size==0)
        {
            val cFloor = caster?.floor()
            if(cFloor!=null)
                toGrass= listOf(cFloor)
        }

        for(f in toGrass?: listOf())
        {
            f.terrain = GrassTerrain()
            f.terrain?.matchView()
        }
    }


    override  fun reset() {
    }


    override fun applyMotion(cm: CommandManager) {
        onCommandDone()
    }

}
