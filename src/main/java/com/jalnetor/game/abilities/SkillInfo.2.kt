package com.jalnetor.game.abilities

import com.jalnetor.game.Difficulty
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel

/**
 * Matches a condition key from skill data against the tile, its item and unit. Unknown keys give
 * false and "Else" always gives true.
 */
fun checkCondition(condition: String, floor: FloorModel?, item: ItemModel?, unit: UnitModel?): Boolean {
    // With a null floor every terrain key is false except "NotWater", which is true. A corpse
    // fails only if it belongs to a summoned party member and AllyCorpseVanish is off.
    return when (condition) {
        "Water" -> floor?.waterTerrain is WaterTerrain || floor?.waterTerrain is WaterPuddleTerrain
        "Snow" -> floor?.waterTerrain is SnowTerrain
        "Ice" -> floor?.waterTerrain is IceTerrain
        "NotWater" -> floor?.waterTerrain == null
        "Grass" -> floor?.terrain is GrassTerrain
        "SnowOrIce" -> floor?.waterTerrain is SnowTerrain || floor?.waterTerrain is IceTerrain
        "Soil" -> floor?.waterTerrain == null && floor?.terrain == null && floor?.floorTerrainType == FloorModel.EFloorTerrainType.Soil
        "Rock" -> floor?.waterTerrain == null && floor?.terrain == null && floor?.floorTerrainType == FloorModel.EFloorTerrainType.Rock
        "Scrap" -> item is CorpseModel && item.isScrap()
        "Corpse" -> item is CorpseModel && !item.isScrap() && (Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) || !item.unit.isOrWasPlayerPartyMember() || item.unit.summonedType != ESummonType.Summon)
        "Else" -> true
        else -> false
    }
}
