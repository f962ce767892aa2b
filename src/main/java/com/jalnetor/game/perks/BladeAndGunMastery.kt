/*
 * Chains gun and blade attacks. When the holder's offhand_shoot_gun deals OffWeapon damage to a
 * unit at dist1 distance 1, it runs mainhand_melee_attack at that unit's tile. When a main melee
 * skill deals MainWeapon damage to such a unit, it runs offhand_shoot_gun instead. Only
 * non-derived stat changes start a follow-up.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class BladeAndGunMastery : Perk() {
    override var name = "BladeAndGunMastery"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.None

    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)

        // Calls with forInform set do nothing, so only real hits start extra attacks.
        if (!forInform) {
            val targetUnit = target.unit()
            val targetPoint = targetUnit?.floor()
            val attacker = modelAttached as? UnitModel
            val data = attacker?.floor()

            if (targetData?.ability?.name == "offhand_shoot_gun"
                    && info.amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon
                    && targetUnit != null && attacker != null && targetPoint != null && data != null &&
                    (data.dist1(targetPoint) == 1)) {
                if (!info.derived) {
                    //execute mainhand attack for sure!
                    attacker.basicAttackAbilities["mainhand_melee_attack"]?.let { attack ->
                        if (attack.isAvailable(attacker))
                            // If the ability is missing from basicAttackAbilities or is not
                            // available, the follow-up is silently skipped.
                            Global.cm.runAbilityIfRunnable(attack, attacker, targetPoint, true)
                    }
                }
            }
            else if (targetData?.ability?.info?.isMainMeleeSkill() == true
                    && info.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon
                    && targetUnit != null && attacker != null && targetPoint != null && data != null &&
                    (data.dist1(targetPoint) == 1)) {
                if (!info.derived) {
                    //execute offhand shot for sure!
                    attacker.basicAttackAbilities["offhand_shoot_gun"]?.let { attack ->
                        if (attack.isAvailable(attacker))
                            // This mirrors the branch above, using the offhand gun as the
                            // follow-up.
                            Global.cm.runAbilityIfRunnable(attack, attacker, targetPoint, true)
                    }
                }
            }
        }
    }
}
