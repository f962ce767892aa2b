/*
 * This active perk lets a unit follow a physical attack with extra basic attacks on another
 * adjacent unit. Each onAct that is not only informational and is not derived checks the counter n
 * against maxAttack. If the counter allows it, the perk picks a random neighbouring floor and runs
 * the unit's basic attack skill there. The counter n rises only when that attack actually runs,
 * and it resets in onAbilityDone and onBattleInit, so the cap holds per ability use.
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

class ExtraAttack : Perk() {
    override var removeAfterBattle = false
    override var name = "ExtraAttack"
    override var perkType = EPerkType.Active
    /**
     * Counts the extra attacks run during the current ability.
     */
    var n = 0
    var maxAttack = 1

    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)
        // The cap follows the current level on every call; at level 2, two extra attacks can run
        // before n resets.
        maxAttack = level
        if (!forInform) {
            val targetUnit: UnitModel? = target.unit()
            val targetFloor = targetUnit?.floor()
            val sourceUnit = modelAttached as? UnitModel
            val sourceFloor = sourceUnit?.floor()
            var executed = false
            // Derived stat changes and non-physical attacks are ignored, as are targets on the
            // attacker's own coordinate.
            if (n < maxAttack
                    && targetUnit != null
                    && sourceUnit != null
                    && targetUnit.coord != sourceUnit.coord
                    && targetFloor != null
                    && sourceFloor != null
                    && !info.derived
                    && info.isPhysicalAttack()
            ) {
                val basicAttackSkill = sourceUnit.basicAttackSkill
                if (basicAttackSkill != null
                        && (basicAttackSkill.info.phyMagType == EPhyMagType.Physical
                                || basicAttackSkill.info.phyMagType == EPhyMagType.PhyAndMag)
                ) {
                    // Pick a random adjacent living unit other than the original target
                    val possibleDirs = listOf(ModelDir.SOUTH, ModelDir.NORTH, ModelDir.WEST, ModelDir.EAST).shuffled()
                    var extraTargetFloor: FloorModel? = null
                    (0..3).forEach { i ->
                        if (extraTargetFloor == null) {
                            val posNext: FloorModel? = sourceFloor.nearFloor(possibleDirs[i])
                            if (posNext != null && posNext != targetFloor &&
                                (posNext.content as? UnitModel)?.isDead == false &&
                                ((posNext.content as? UnitModel)?.unitType.equalsAmong(EUnitType.CHAR, EUnitType.OBS_DEST))
                            ) {
                                extraTargetFloor = posNext
                            }
                        }
                    }
                    // If no neighbour qualified, extraTargetFloor is still passed as null, and the
                    // returned flag alone decides whether n grows.
                    executed = Global.cm.runAbilityIfRunnable(basicAttackSkill, sourceUnit, extraTargetFloor, false)
                }
            }
            if (executed) {
                n += 1
            }
        }
    }

    override fun onAbilityDone(targetData: TargetData) {
        super.onAbilityDone(targetData)
        n = 0
    }

    override fun onBattleInit() {
        super.onBattleInit()
        n = 0
    }
}
