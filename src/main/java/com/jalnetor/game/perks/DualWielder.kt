/*
 * Lets the unit holding this perk follow up a main-weapon melee hit with its offhand attack. When
 * onAct reports a non-inform main-weapon stat change from a main melee skill on a target one tile
 * away, it runs the holder's available offhand_melee_attack against the target's floor.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class DualWielder : Perk() {
    override var name = "DualWielder"
    override var perkType: EPerkType = EPerkType.Active
    override var statusEffectType: EStatusEffectType = EStatusEffectType.None


    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)

        if (!forInform) {
            val myUnit = target.unit()
            val myUnitFloor = myUnit?.floor()

            // Despite its name, enemyUnit is the unit this perk is attached to, that is, the
            // attacker.
            val enemyUnit = modelAttached as? UnitModel
            val enemyUnitFloor = enemyUnit?.floor()

            if (targetData?.ability?.info?.isMainMeleeSkill() == true
                    && info.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon
                    && myUnit != null && enemyUnit != null && myUnitFloor != null && enemyUnitFloor != null && enemyUnitFloor.dist1(myUnitFloor) == 1) {

                // Stat changes marked derived never trigger the follow-up.
                if (info.derived)
                    return
                val mainHandAbilityName = "offhand_melee_attack"
                val basicAttack = enemyUnit.basicAttackAbilities[mainHandAbilityName]
                if (basicAttack != null && basicAttack.isAvailable(enemyUnit)) {
                    Global.cm.runAbilityIfRunnable(basicAttack, enemyUnit, myUnitFloor, true)
                }
            }
        }
    }
}
