package com.jalnetor.game.model.Terrains

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.statusEffects.frozen.FrozenFoot
import com.jalnetor.game.view.UnitView

open class IceTerrain : TerrainModel() {
    init {
        name = "ice"
        vuName = "ice_mask'"
    }


    override fun beforeHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean) {
        super.beforeHit(caster, target, floor, info, forInform)
        if(!forInform && info.dmgType == EDmgType.Fire && !info.derived){
            // This call uses the default matchView = false, so the new water gets a newly created
            // view rather than matchView.
            melt(floor)
        }
    }

    // Returns true when a unit or a device stood on the melted floor
    override fun melt(floor: FloorModel, matchView: Boolean): Boolean {
        val water = WaterTerrain()
        floor.waterTerrain = water
        if(matchView)
        floor.waterTerrain?.matchView() else Global.vc.createView(water)
        val unit = floor.content
        var succ = false
        if (unit != null) {
            ((unit.view as? UnitView))?.floorState = UnitView.FloorState.inWater
            // Only the first FrozenFoot perk found is detached.
            val frozen = unit.perks?.find { it is FrozenFoot }
            frozen?.dettach()
            if(matchView) unit.matchView()
            succ = true
        }
        val device = floor.deviceOnFloor
        if (device != null) {
            ((device.view as? UnitView))?.floorState = UnitView.FloorState.inWater
            succ = true
        }
        return succ
    }
}
