package com.jalnetor.game.model.Terrains

import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class SnowTerrain : TerrainModel() {
    init {
        name = "snow"
        vuName = "snow"
        vuStartName = "snow_start"
    }

    override fun beforeHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean) {
        super.beforeHit(caster, target, floor, info, forInform)
        // Unlike ice and grass, snow does not check info.derived, so derived fire hits also melt
        // it.
        if(!forInform && info.dmgType == EDmgType.Fire){
            melt(floor)
        }
    }

    /**
     * Always returns true, whatever stood on the floor. With matchView false, as when called from
     * beforeHit, the puddle's view is not matched.
     */
    override fun melt(floor: FloorModel, matchView: Boolean): Boolean {
        floor.waterTerrain = WaterPuddleTerrain()
        if(matchView)
        floor.waterTerrain?.matchView()
        return true
    }
}
