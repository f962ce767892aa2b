/*
 * Describes one stat change that an ability applies: its kind, damage type, amount range, crit and
 * accuracy values, target and result. Predicates classify it as an attack, a healing effect or a
 * negative effect. copy() builds a new instance field by field. getArgFromConditional picks a
 * string argument by testing keyed conditions against the model's floor, that floor's item and the
 * model's unit.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ObstacleModel
import com.badlogic.gdx.utils.OrderedMap

open class StatChangeInfo {

    /**
     * Returns the value of the first entry, in the map's insertion order, whose key passes
     * checkCondition. It returns null when the model is null, when the model has neither a floor
     * nor a unit, when conditionalArgs is null, or when no key matches.
     */
    fun getArgFromConditional(model: Model?): String? {
        val floor = model?.floor()
        val item = floor?.itemModel
        val unit = model?.unit()
        if (floor != null || unit != null) {
            conditionalArgs?.let {
                for (entry in it) {
                    if (checkCondition(entry.key, floor, item, unit)) {
                        return entry.value
                    }
                }
            }
        }

        return null
    }

    override fun toString(): String {
        var info = ""
        // Resource changes add no text; every other type yields one line, e.g. Healing with amount
        // 5 gives "EFFECT:  Healing (5)".
        if (statChangeType != EStatChangeType.Resource) {
            info += "EFFECT:  $statChangeType ($amount)\n"
        }

        return info
    }

    fun copy(): StatChangeInfo {
        val info = StatChangeInfo()
        info.statChangeType = statChangeType
        info.dmgType = dmgType
        info.amount = amount
        info.amountMax = amountMax
        info.crit = crit
        info.accuracy = accuracy
        info.block = block
        info.dodge = dodge
        info.amountPercent = amountPercent
        info.critPercent = critPercent
        info.accPercent = accPercent
        info.amountType = amountType
        // Object-valued fields such as effectInfo, conditionalArgs and args are assigned by
        // reference, so the copy shares the same maps and sub-command info with the original.
        info.effectInfo = effectInfo
        info.derived = derived
        info.arg = arg
        info.conditionalArgs = conditionalArgs
        info.duration = duration
        info.guardable = guardable
        info.target = target
        info.armorPiercing = armorPiercing
        info.invalidated = invalidated
        info.result = result
        info.args = args

        return info
    }

    var statChangeType = EStatChangeType.Damaging
    var dmgType = EDmgType.None
    var amount = 0
    var amountMax = 0
    var crit = 0
    var accuracy = 100
    var block = 0
    var dodge = 0
    var amountPercent = 100
    var critPercent = 100
    var accPercent = 100
    var amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
    var effectInfo: SubCommandInfo? = null
    var derived = false
    var arg: String? = null
    var conditionalArgs: OrderedMap<String, String>? = null
    var duration = 0
    var guardable = true
    var target = ETargetType.AllTargets
    var armorPiercing = false
    var invalidated = false
    var result: CStatChange.EResult? = null
    var args: OrderedMap<String, String>? = null

    fun isAttack(): Boolean {
        return statChangeType == EStatChangeType.Damaging
    }

    fun isDamaging(target: Model?): Boolean {
        // This needs an attack with a positive amount. Blight damage counts only against targets
        // that are not obstacles, so Blight against an ObstacleModel returns false even with
        // amount 10.
        return isAttack() && amount > 0 && (dmgType != EDmgType.Blight || target !is ObstacleModel)
    }

    fun isPhysicalAttack(): Boolean {
        return statChangeType == EStatChangeType.Damaging && dmgType.isPhysical
    }

    fun isMagicalAttack(): Boolean {
        return statChangeType == EStatChangeType.Damaging && dmgType.isMagical
    }

    fun isWeaponAttack(): Boolean {
        return isAttack() && amountType.isWeaponRelative()
    }

    fun isPhysicalMeleeAttack(): Boolean {
        return statChangeType == EStatChangeType.Damaging && dmgType == EDmgType.PhysicalMelee
    }

    fun isPhysicalRangedAttack(): Boolean {
        return statChangeType == EStatChangeType.Damaging && dmgType == EDmgType.PhysicalRanged
    }

    fun isRangedAttack(): Boolean {
        // && binds tighter than ||, so this means any magical attack, or a damaging
        // physical-ranged attack.
        return isMagicalAttack() || isAttack() && dmgType == EDmgType.PhysicalRanged
    }

    fun isNonDarkHealing(): Boolean {
        return statChangeType == EStatChangeType.Healing && dmgType != EDmgType.Dark
    }

    fun isNonPhysicalHealing(): Boolean {
        return statChangeType == EStatChangeType.Healing && !dmgType.isPhysical
    }

    fun isBreakItemSkill(): Boolean {
        return statChangeType == EStatChangeType.BreakItem
    }

    fun isNegative(): Boolean {
        // Attacks, debuffs, restrictions and steals count as negative; healing does not.
        return isAttack() || statChangeType == EStatChangeType.Debuff || statChangeType == EStatChangeType.Restrict || statChangeType == EStatChangeType.Steal
    }

}
