/*
 * Casts a mana-free explosion ability from the attached unit on the first fire hit each turn from
 * another model, without changing that hit's damage. getActivatedRegion reports the explosion's
 * splash area from the unit's current tile while that turn's trigger is unused, and turnInitAction
 * makes it available again.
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

class Explode : Perk() {
    override var removeAfterBattle = false

    var used = false

    override var name = "Explode"
    override var perkType = EPerkType.Trait
    override var iconName = "unstable"

    var ability: Ability

    init {
        ability = Ability("explosion")
        ability.manaFree = true
    }

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)

        // The used flag is set before the unit and floor lookups, so a qualifying fire hit spends
        // the turn's trigger even when no explosion can be cast.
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
            // The tile comes from the current room at the unit's xx, yy rather than from floor().
            // If there is no room or no tile there, the method falls through to null.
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
