/*
 * Absorbs the first lightning hit each turn from another model and answers it by casting the
 * electricity_emission ability from the unit the perk is attached to. onHit spends the used flag
 * and zeroes the hit, getActivatedRegion reports the emission's splash area only while the flag is
 * clear, and turnInitAction clears the flag again at each turn start.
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

class Capacitor : Perk() {
    override var removeAfterBattle = false

    /**
     * While true, further lightning hits keep their damage and getActivatedRegion returns null.
     */
    var used = false

    override var name = "Capacitor"
    override var perkType = EPerkType.Trait
    override var iconName = "capacitor"
    override var importanceLevel = 2

    var ability: Ability = Ability("electricity_emission")

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)

        // Hits cast by the attached model itself, such as its own emission, never trigger this,
        // and forInform calls change nothing.
        if (!forInform && info.dmgType == EDmgType.Lightning && caster != modelAttached) {
            val thisu = modelAttached as? UnitModel
            if (!used) {
                used = true
                // The absorbed hit deals no damage, and the flag stays spent even if no emission
                // follows because the unit is dead or has no floor.
                info.amount = 0
                thisu?.also {
                    val caster = it
                    caster.floor()?.also { floor ->
                        if (!caster.isDead) {
                            ability?.also { ab->
                                Global.cm.runAbility(ab, caster, floor)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getActivatedRegion(info: StatChangeInfo?): List<ModelNode>? {
        val thisu = modelAttached as? UnitModel
        if (!used && thisu != null) {
            if (info?.dmgType == EDmgType.Lightning) {
                thisu.floor()?.also {
                    return TargetComputer.computeSplash(thisu, it, null, ability)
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
