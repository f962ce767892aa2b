package com.jalnetor.game.model.Terrains

import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.statusEffects.OnWater

open class WaterTerrain : TerrainModel(){

    var waterPerk = OnWater()

    init {
        name = "water"
        vuName = "water_mask"
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        if(unit is UnitModel && unit.unitType == EUnitType.CHAR && unit.moveType.equalsAmong(EMoveType.Walk, EMoveType.None))
            unit.addPerk(waterPerk, false)
    }

    override fun onUnitLeave(unit: Model, floor: Model, undo: Boolean) {
        super.onUnitLeave(unit, floor, undo)
        // The perk is removed for every unit that leaves, including units that never received it.
        unit.removePerk(waterPerk, false)
    }

    fun removeMoveMod(){
        waterPerk.removeMoveMod()
    }

    override fun onSet(floor: FloorModel) {
        val u = floor.content
        if(u is UnitModel && u.unitType == EUnitType.CHAR && u.moveType.equalsAmong(EMoveType.Walk, EMoveType.None))
            u.addPerk(waterPerk, false)
    }

    override fun onRemoved(floor: FloorModel) {
        // This detaches the perk itself, not a particular unit's copy, when the terrain is taken
        // off the floor.
        waterPerk.dettach()
    }
}
