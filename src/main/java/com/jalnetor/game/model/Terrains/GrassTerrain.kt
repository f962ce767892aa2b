package com.jalnetor.game.model.Terrains

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.FireOnFloor

class GrassTerrain(vuName1: String = "dungeon_grass") : TerrainModel() {
    init {
        name = "grass"
        this.vuName = vuName1
    }

    override fun beforeHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean) {
        super.beforeHit(caster, target, floor, info, forInform)
        // Preview (forInform) hits and derived hits are skipped. Only direct fire hits add
        // FireOnFloor, and the perk is credited to the caster.
        if(!forInform && info.dmgType == EDmgType.Fire && !info.derived) {
            Global.cm.addDerivedCommand(CAddPerk(floor, caster, FireOnFloor()))
        }
    }
}
