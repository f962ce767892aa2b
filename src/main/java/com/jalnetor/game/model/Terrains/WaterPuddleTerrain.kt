package com.jalnetor.game.model.Terrains

/**
 * Extends TerrainModel, not WaterTerrain, so units here get no OnWater perk.
 */
class WaterPuddleTerrain : TerrainModel(){
    init {
        vuName = "puddle_tile"
        name = "water_puddle"
    }
}
