/*
 * An ice variant whose melting leaves a shallow puddle instead of full water. It reacts to fire
 * through the handling it inherits from IceTerrain.
 */
package com.jalnetor.game.model.Terrains

import com.jalnetor.game.model.FloorModel

class FrozenPuddleTerrain : IceTerrain(){
init {
    name = "frozen_puddle"
    vuName = "puddle_mask"
}

    override fun melt(floor: FloorModel,init: Boolean): Boolean {
        floor.waterTerrain = WaterPuddleTerrain()
        if(!init)
        floor.waterTerrain?.matchView()
        return true
    }
}
