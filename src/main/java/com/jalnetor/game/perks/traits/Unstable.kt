/*
 * Casts the self_destruct ability from the attached unit on the first fire hit each turn from
 * another model, leaving the hit's damage unchanged. onHit spends the used flag,
 * getActivatedRegion reports the splash area from the unit's tile in the current room only while
 * the flag is clear, and turnInitAction clears the flag.
 */
package com.jalnetor.game.perks.traits

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Unstable : Perk() {
    override var removeAfterBattle = false

    var used = false

    override var name = "Unstable"
    override var perkType = EPerkType.Trait
    override var iconName = "unstable"
    override var importanceLevel = 2

    /**
     * Unlike Explode's explosion, this ability is not marked manaFree here.
     */
    var ability: Ability = Ability("self_destruct")

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)

        // forInform calls and hits cast by the attached model itself are ignored. The flag is set
        // before the unit and floor lookups, so the turn's trigger is spent even when nothing can
        // be cast.
        if (!forInform && !used && info.dmgType == EDmgType.Fire && caster != modelAttached) {
            val thisu = modelAttached as? UnitModel
            used = true
            thisu?.also {
                val caster = it
                caster.floor()?.also { floor ->
                    Global.cm.runAbility(ability, caster, floor)
                }
            }
        }
    }

    override fun getActivatedRegion(info: StatChangeInfo?): List<ModelNode>? {
        val thisu = modelAttached as? UnitModel
        if (thisu != null && ability != null && !used && info?.dmgType == EDmgType.Fire) {
            Global.mc.currentRoom?.also { room->
                room.get(thisu.xx, thisu.yy)?.also {floor->
                    TargetComputer.getTargetCollied(thisu, ability, floor, true, null, null)
                    return TargetComputer.computeSplash(thisu, floor, null, ability)
                }
            }
        }
        return null
    }

    override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        return ability.getPrimaryStatChangeInfo()
    }

    override fun turnInitAction() {
        used = false
    }
}
