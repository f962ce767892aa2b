/*
 * Spreads grass across the current room at each turn start, but only during battle and while the
 * perk is attached to a model. It scans every floor of the room and collects floors that are not
 * grass, have a grass neighbour in one of four directions, report isObjSettable as false and carry
 * no WaterTerrain. Each collected floor then gets a new grass terrain and its view is refreshed.
 * When the scan collects nothing, the caster's own floor is converted instead, so each tick
 * changes at least one floor if a caster floor exists.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain

class IncreaseGrass : Perk() {
    override var name: String = "IncreaseGrass"
    override var perkType: Perk.EPerkType = Perk.EPerkType.Passive
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.None

    override fun turnInitAction() {
        super.turnInitAction()
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            if (modelAttached != null) {
                var room = (Global.mc.currentRoom)
                var floors = (room?.floors)
                var floorsList = (floors?.values())
                var depriveFloors: ArrayList<FloorModel>? = null
                if (room != null && floors != null && floorsList != null) {
                    depriveFloors = ArrayList()
                    for (iFloor in floorsList) {
                        var isGrass = iFloor.terrain is GrassTerrain
                        var nearGrass = false
                        // Directions 0 to 3 go through ModelDir.get; the loop stops at the first
                        // grass neighbour found.
                        for (iDir in 0..3) {
                            val neighbourFloor = iFloor.nearFloor(ModelDir.get(iDir), room)
                            if (neighbourFloor != null && neighbourFloor.terrain is GrassTerrain) {
                                nearGrass = true
                                break
                            }
                        }
                        if (!iFloor.isObjSettable() && !isGrass && nearGrass && iFloor.waterTerrain !is WaterTerrain) {
                            depriveFloors.add(iFloor)
                        }
                    }
                }
                // Only an empty list triggers the fallback; a null list, meaning the room or its
                // floors were missing, skips both the fallback and the conversion.
                if (depriveFloors != null && depriveFloors.isEmpty()) {
                    //всегда должен быть хотябы один пол под кастером
                    var fl = caster?.floor()
                    depriveFloors = if ((fl != null)) arrayListOf(fl) else null
                }
                if (depriveFloors != null)
                    for (iFloor in depriveFloors) {
                        // A fresh GrassTerrain is made per floor, so converted floors never share
                        // one terrain instance.
                        iFloor.terrain = GrassTerrain()
                        iFloor.terrain?.matchView()
                    }
            }
        }
    }


}
