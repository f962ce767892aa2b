/*
 * Gives a unit follow-up basic attacks: after a physical hit that qualifies, the perk picks a
 * random neighbouring tile holding another character or a destructible obstacle, and runs the
 * unit's basic attack at it. The counter n counts the follow-ups run in a row, and maxAttack caps
 * it. A hit that leads to no follow-up, or a miss, resets n and detaches the perk, which ends the
 * chain.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Frenzy: Perk() {
    override var name = "Frenzy"
    override var removeAfterBattle = false
    override var perkType = EPerkType.Active
    /**
     * Counts follow-ups in the current chain. With maxAttack 3, onAct starts one at n = 0, 1 and
     * 2. At n = 3 the check fails, n goes back to 0 and the perk detaches.
     */
    var n = 0
    var maxAttack = 3
    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)
        // An inform-only call never attacks, so it too resets n and detaches below.
        val shouldAttack = if (forInform) {
            false
        } else {
            val targetUnit = target.unit()
            val targetFloor = targetUnit?.floor()
            val source = modelAttached as? UnitModel
            val sourceFloor = source?.floor()
            var continueAttack = false
            val ability = source?.basicAttackSkill
            if (n < maxAttack &&
                targetUnit != null && source != null && targetUnit.coord != source.coord &&
                targetFloor != null && sourceFloor != null &&
                !info.derived && info.isPhysicalAttack() && ability != null &&
                (ability.info.phyMagType == EPhyMagType.Physical || ability.info.phyMagType == EPhyMagType.PhyAndMag)) {
                val dirs = arrayOf(ModelDir.SOUTH, ModelDir.NORTH, ModelDir.WEST, ModelDir.EAST).asList()
                // Adjacent floor holding another character or destructible obstacle; null if none found
                var emptyFloor: FloorModel? = null
                // The directions are shuffled so the first matching neighbour is random. The
                // target's own tile is skipped, even when it holds a unit.
                for (dir in dirs.shuffled()) {
                    val floor = sourceFloor.nearFloor(dir)
                    val existingUnit = floor?.content as? UnitModel
                    if (floor != null && floor != targetFloor && existingUnit != null &&
                        existingUnit.unitType.equalsAmong(EUnitType.CHAR, EUnitType.OBS_DEST)) {
                        emptyFloor = floor
                        break
                    }
                }
                // If no neighbour matched, emptyFloor is still null and is passed on as null. The
                // returned flag alone decides whether the chain goes on.
                continueAttack = Global.cm.runAbilityIfRunnable(ability, source, emptyFloor, false)
            }
            continueAttack
        }
        if (shouldAttack) {
            n++
        } else {
            n = 0
            dettach()
        }
    }

    override fun onNotHit(target: Model?, info: StatChangeInfo?, forInform: Boolean) {
        super.onNotHit(target, info, forInform)
        n = 0
        dettach()
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
    }
}
