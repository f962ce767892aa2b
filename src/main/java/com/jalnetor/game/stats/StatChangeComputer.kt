/*
 * Computes combat numbers for ability effects: hit rate, block, dodge, crit chance, accuracy, and
 * the lowest and highest amount an effect deals or restores. Each function reads a StatChangeInfo
 * together with the caster and target, and weighs facing through getRelativeDirection, floor
 * height through floor().topHeight.hStep, unit stats, perks and the current room's climate or
 * temperature. getMinAmount and getMaxAmount build on getBasicAmount, getBasicAmountMax,
 * getHeightMod and getDefenseMod. While they run, they attach alignment and fear modifiers to the
 * caster's magic damage stat and remove them again before returning. They also pause LogManager
 * logging and resume it at the end, so that pair of calls must stay balanced.
 */
package com.jalnetor.game.stats

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.NaturesAim
import com.jalnetor.game.perks.statusEffects.buffs.Cheating
import com.jalnetor.game.perks.statusEffects.buffs.KnowledgeIsPower

/**
 * A stateless singleton: every function works from its arguments and from shared game state
 * reached through Global, and the object keeps no fields of its own.
 */
object StatChangeComputer {
    /**
     * Combines accuracy, dodge and block as successive percentages, dividing by 100 after each
     * factor so the result is truncated twice. Example: accuracy 90, dodge 20, and a guardable hit
     * against block 30 give 90 * 80 / 100 = 72, then 72 * 70 / 100 = 50. Only the dodge term is
     * clamped to at least 0, and block counts only when info.guardable is set.
     */
    fun getHitRate(info: StatChangeInfo): Int {
        return info.accuracy * (100 - info.dodge).coerceAtLeast(0) / 100 * (100 - (if (info.guardable) info.block else 0)) / 100
    }

    /**
     * Returns 0 when the target is restricted from blocking or acting, and 0 for anything that is
     * not Damaging or has no target. Otherwise it takes the target's BLOCK stat, scales it by the
     * facing modifier and truncates the result.
     */
    fun getBlock(target: UnitModel?, caster: Model?, info: StatChangeInfo): Int {
        if (target != null && target.isRestricted(
                UnitModel.ERestrictType.CannotBlock,
                UnitModel.ERestrictType.CannotAct
            )
        ) return 0
        // The BLOCK stat is evaluated for this caster and target pair; a missing stat counts as 0.
        val block = if (info.statChangeType == EStatChangeType.Damaging && target != null) target.getStat(EStat.BLOCK)?.value(caster, target) ?: 0 else 0
        // Example: BLOCK 40 against a melee hit from the side gives 40 * 0.75 = 30, and the same
        // hit from behind gives 0.
        return (block * getBlockFacingMod(target, caster, info)).toInt()
    }

    /**
     * Facing multiplier for block, based on where the caster stands relative to the way the target
     * faces. With no caster or no target it stays at 1.
     */
    fun getBlockFacingMod(target: UnitModel?, caster: Model?, info: StatChangeInfo): Float {
        var blockMod = 1f
        if (caster != null && target != null) {
            blockMod =
                when (target.getRelativeDirection(caster.coord)) {
                    EUnitRelativeDirection.Forward -> 1f
                    // A hit from the side keeps three quarters of the block, except a physical
                    // ranged attack, which gets no block from the side; a hit from behind gets no
                    // block at all.
                    EUnitRelativeDirection.Right, EUnitRelativeDirection.Left ->
                        if (info.isPhysicalRangedAttack()) 0f else 0.75f
                    EUnitRelativeDirection.Backward -> 0f
                }
        }
        return blockMod
    }

    /**
     * Dodge applies only to physical melee or ranged damage from a UnitModel caster against a
     * known target, and every other case leaves it at 0. A caster with the Cheating perk, or a
     * target restricted from avoiding or acting, also gives 0 before any stat is read.
     */
    fun getDodge(target: UnitModel?, caster: Model?, info: StatChangeInfo): Int {
        if ((caster != null && caster.hasPerk { it is Cheating }) ||
            (target != null &&
                target.isRestricted(
                    UnitModel.ERestrictType.CannotAvoid,
                    UnitModel.ERestrictType.CannotAct)
                )) return 0

        // Starting value; it stays 0 unless the physical damage branch below replaces it.
        val dodge: Int = 0
        var newDodge: Int = dodge

        when (info.statChangeType) {
            EStatChangeType.Damaging -> {
                when (info.dmgType) {
                    EDmgType.PhysicalMelee, EDmgType.PhysicalRanged -> {
                        if (caster is UnitModel && target != null) {
                            // Reads the target's DODGE stat without passing the caster and target,
                            // unlike the BLOCK lookup in getBlock.
                            newDodge = target.get(EStat.DODGE)
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
        // Scaled by the dodge facing modifier and truncated toward zero.
        return (newDodge * getDodgeFacingMod(target, caster, info)).toInt()
    }

    /**
     * Each direction maps to 1, so facing does not change dodge. Editing one branch changes dodge
     * for that direction only, and a null caster or target also gives 1.
     */
    fun getDodgeFacingMod(target: UnitModel?, caster: Model?, info: StatChangeInfo): Float {
        var dodgeMod = 1f
        if (caster != null && target != null) {
            dodgeMod =
                when (target.getRelativeDirection(caster.coord)) {
                    EUnitRelativeDirection.Forward -> 1f
                    EUnitRelativeDirection.Left -> 1f
                    EUnitRelativeDirection.Right -> 1f
                    EUnitRelativeDirection.Backward -> 1f
                }
        }
        return dodgeMod
    }

    /**
     * Block may apply only when there is a target free of the CannotBlock and CannotAct
     * restrictions, the attack is physical and the caster is a UnitModel. If any of these is
     * missing, the function returns false.
     */
    fun isGuardable(target: UnitModel?, caster: Model?, info: StatChangeInfo): Boolean {
        // Unguardability
        if (target == null
            || target.isRestricted(
                UnitModel.ERestrictType.CannotBlock
            ) || target.isRestricted(
                UnitModel.ERestrictType.CannotAct))
            return false

        if (!info.isPhysicalAttack() || caster !is UnitModel) return false

        return true
    }


    /**
     * Devices and both kinds of obstacle get a crit chance of 0. A physical attack sized by a
     * weapon takes critPercent percent of that hand's crit stat plus the flat info.crit, then
     * adjusts for facing and height. Any other physical attack, and every non-physical one,
     * returns info.crit unchanged.
     */
    fun getCrit(target: UnitModel?, caster: Model?, info: StatChangeInfo): Int {
        if (target?.unitType.equalsAmong(EUnitType.DEVICE, EUnitType.OBS_INDEST)) return 0

        if (target?.unitType == EUnitType.OBS_DEST) return 0
        if (info.isPhysicalAttack()) {
            var value: Int
            when (info.amountType) {
                AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                    if (caster is UnitModel) {
                        // Example: critPercent 50 with a MAIN_HAND_CRIT of 31 gives 15.5, which is
                        // truncated to 15; adding info.crit 5 gives 20. Truncation happens before
                        // the flat bonus is added.
                        value = (info.critPercent * 0.01f * caster.get(EStat.MAIN_HAND_CRIT, caster, target)).toInt() + info.crit
                        val casterHeight = caster.floor()
                        if (target != null) {
                            val targetHeight = target.floor()
                            // A hit from the side raises crit by a quarter, so 20 becomes 25. A
                            // hit from behind replaces the value with a fixed 100 before the
                            // height step below.
                            value = when (target.getRelativeDirection(caster.coord)) {
                                EUnitRelativeDirection.Forward -> value
                                EUnitRelativeDirection.Right, EUnitRelativeDirection.Left -> {
                                    (value * 1.25f).toInt()
                                }
                                EUnitRelativeDirection.Backward -> {
                                    100
                                }
                            }
                            // Height applies only when both floors are known, and only to a
                            // positive value, so a crit of 0 or less is left alone.
                            if (casterHeight != null && targetHeight != null) {
                                // Positive when the target stands higher than the caster, counted
                                // in height steps.
                                val heightDifference = (targetHeight.topHeight.hStep - casterHeight.topHeight.hStep)
                                if (value > 0) {
                                    // Each step the target stands higher lowers crit by 5 percent,
                                    // and each step the caster stands higher raises it. The
                                    // back-attack 100 can therefore end above 100: a caster two
                                    // steps higher gives 100 * 1.1 = 110. Example from the side:
                                    // 25 with the target two steps up gives 25 * 0.9 = 22.5,
                                    // truncated to 22.
                                    value = (value * (1 - heightDifference * 0.05f)).toInt()
                                }
                            }
                        }
                    } else { value = 0 }
                }
                // Same steps as the main-hand branch, but reading OFF_HAND_CRIT.
                AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                    if (caster is UnitModel) {
                        value = (info.critPercent * 0.01f * caster.get(EStat.OFF_HAND_CRIT, caster, target)).toInt() + info.crit
                        val casterHeight = caster.floor()
                        if (target != null) {
                            val targetHeight = target.floor()
                            value = when (target.getRelativeDirection(caster.coord)) {
                                EUnitRelativeDirection.Forward -> value
                                EUnitRelativeDirection.Right, EUnitRelativeDirection.Left -> {
                                    (value * 1.25f).toInt()
                                }
                                EUnitRelativeDirection.Backward -> 100
                            }
                            if (casterHeight != null && targetHeight != null) {
                                val heightDifference = (targetHeight.topHeight.hStep - casterHeight.topHeight.hStep)
                                if (value > 0) {
                                    value = (value * (1 - heightDifference * 0.05f)).toInt()
                                }
                            }
                        }
                    } else { value = 0 }
                }
                else -> {
                    // A physical attack not sized by a weapon uses only the flat crit.
                    value = info.crit
                }
            }
            return value
        } else {
            return info.crit
        }
    }

    /**
     * The persuade path and several early returns of 300 come first. Next, a base value is taken
     * from the weapon or from info.accuracy. Then effect type, facing, height, rain, luck and
     * debuff resistance adjust or replace it, and a covered target costs 50 at the end. The early
     * returns skip that cover penalty.
     */
    fun getAcc(target: UnitModel?, caster: Model?, info: StatChangeInfo, covered: Boolean): Int {
        var value: Int
        // A caster with Cheating gets 300 whatever the effect type or cover.
        if (caster != null && caster.hasPerk { it is Cheating })
            return 300

        // Persuade returns from inside this block with its own formula and never reaches the cover
        // penalty.
        if (info.statChangeType == EStatChangeType.Persuade) {
            val noCount = info.args?.get("no_count")
            // The hireability check is skipped only when args holds no_count with text that
            // toBoolean reads as true. With no args, no such entry, or any other text, the check
            // runs.
            if (info.args == null || noCount == null || noCount.toBoolean() == false) {
                // A party that reports the target as not hireable makes persuasion fail with 0. A
                // caster with no party passes this check, because null is not equal to false.
                if ((caster as UnitModel).party?.isUnitHireable(target) == false) return 0
            }

            if (target != null) {
                // Lower target health raises the chance. Accuracy 60 against a target with an
                // hpRatio of 0.25 gives 60 + 50 * 0.25 = 72.5, truncated to 72; at full health it
                // gives 60 - 25 = 35. With no target the added term is 0 and the accuracy stands.
                value = (info.accuracy + (50) * (0.5f - target.hpRatio())).toInt()
            } else value = info.accuracy + (50) * (0.5f - 0.5f).toInt()

            // Persuade is the only path that clamps its result to 0..100.
            value = value.coerceIn(0, 100)

            return value
        }


        // Devices and inanimacies
        if (target?.unitType.equalsAmong(EUnitType.DEVICE, EUnitType.OBS_INDEST)) return 300

        // Devices and obstacles, destructible or not, get 300 before any weapon, effect type or
        // cover logic runs.
        if (target?.unitType == EUnitType.OBS_DEST) return 300

        // Accuracy based on the equipped weapon
        if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
            // A weapon-sized ability takes accPercent percent of the hand's accuracy stat. It uses
            // the ranged stat when the item reports isRangedWeapon, otherwise the melee stat when
            // it reports isMeleeWeapon. An empty hand, an item that is neither, or a caster that
            // is not a UnitModel gives 0.
            if (caster is UnitModel) {
                val spell = caster.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)

                if (spell != null && spell.isRangedWeapon)
                    value = (info.accPercent * 0.01f * caster.get(EStat.MAIN_HAND_RANGED_ACC, caster, target)).toInt()
                else if (spell != null && spell.isMeleeWeapon)
                    value = (info.accPercent * 0.01f * caster.get(EStat.MAIN_HAND_ACC, caster, target)).toInt()
                else value = 0
            } else {
                value = 0
            }
        } else if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
            if (caster is UnitModel) {
                val spell = caster.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)

                if (spell != null && spell.isRangedWeapon)
                    value = (info.accPercent * 0.01f * caster.get(EStat.OFF_HAND_RANGED_ACC, caster, target)).toInt()
                else if (spell != null && spell.isMeleeWeapon)
                    value = (info.accPercent * 0.01f * caster.get(EStat.OFF_HAND_ACC, caster, target)).toInt()
                else value = 0
            } else {
                value = 0
            }
        } else {
            // All other amount types use the ability's flat accuracy as the base.
            value = info.accuracy
        }

        // Each effect type adjusts or replaces the base. Types not listed, and Damaging effects
        // that are not physical, keep the base computed above.
        when (info.statChangeType) {
            EStatChangeType.Damaging -> {
                if (info.isPhysicalAttack()) {
                    // A target that cannot avoid gets 300 against physical damage. This returns
                    // before facing, height, rain and cover are applied.
                    if (target != null && target.isRestricted(
                            UnitModel.ERestrictType.CannotAvoid)) return 300
                    when (info.dmgType) {
                        // Melee accuracy is raised by 1.15 from the side and 1.3 from behind.
                        // Height then costs 10 percent per step the target stands above the
                        // caster, and gives 10 percent per step below. Example: 75 from behind is
                        // 97.5, truncated to 97; with the target one step up, 97 * 0.9 = 87.3
                        // gives 87.
                        EDmgType.PhysicalMelee -> {
                            if (caster is UnitModel) {
                                val casterHeight = caster.floor()
                                val targetHeight = target?.floor()
                                if (target != null) {
                                    value = when (target.getRelativeDirection(caster.coord)) {
                                        EUnitRelativeDirection.Forward -> {
                                            value
                                        }
                                        EUnitRelativeDirection.Left, EUnitRelativeDirection.Right -> {
                                            (value * 1.15f).toInt()
                                        }
                                        EUnitRelativeDirection.Backward -> {
                                            (value * 1.3f).toInt()
                                        }
                                    }
                                }

                                value =
                                    if (casterHeight != null && targetHeight != null)
                                        (value * (1 - (targetHeight.topHeight.hStep - casterHeight.topHeight.hStep) * 0.1f)).toInt()
                                    else value
                            }
                        }
                        // Ranged accuracy improves only from behind, by 1.25, so 80 becomes 100;
                        // front and side are treated the same. Height uses the same 10 percent per
                        // step as melee.
                        EDmgType.PhysicalRanged -> {
                            if (caster is UnitModel) {
                                val casterHeight = caster.floor()
                                val targetHeight = target?.floor()
                                if (target != null) {
                                    value = when (target.getRelativeDirection(caster.coord)) {
                                        EUnitRelativeDirection.Forward,
                                        EUnitRelativeDirection.Left, EUnitRelativeDirection.Right -> {
                                            value
                                        }
                                        EUnitRelativeDirection.Backward -> {
                                            (value * 1.25f).toInt()
                                        }
                                    }
                                }

                                value =
                                    if (casterHeight != null && targetHeight != null)
                                        (value * (1 - (targetHeight.topHeight.hStep - casterHeight.topHeight.hStep) * 0.1f)).toInt()
                                    else value
                            }
                        }
                        else -> {}
                    }
                    // Rain cuts physical ranged accuracy to three quarters unless the caster has
                    // NaturesAim, so 80 becomes 60. The climate is read from the current room in
                    // Global.mc, not from the caster or target.
                    val room = Global.mc.currentRoom
                    if (room?.climate == Room.EClimate.Rain && info.isPhysicalRangedAttack()) {
                        if (caster == null || !caster.hasPerk{ it is NaturesAim }) {
                            value = (value * 0.75f).toInt()
                        }
                    }
                }
            }
            // Steal replaces the weapon-based value with info.accuracy. Without both a UnitModel
            // caster and a target, it stays at info.accuracy.
            EStatChangeType.Steal -> {
                value = info.accuracy
                if (caster is UnitModel && target != null) {
                    // Half the luck gap is added, and integer division truncates toward zero: LCK
                    // 30 against 25 adds 2, and against 35 subtracts 2.
                    value += (caster.get(EStat.LCK) - target.get(EStat.LCK)) / 2

                    // info.arg names the inventory slot to steal from, or the text Gold, in which
                    // case no slot is looked up.
                    val inventorySlot = if (info.arg != "Gold") target.inventory?.getSlot(info.arg)?.itemModel else null
                    // Stealing from a slot with no item model gives 0.
                    if (info.arg != "Gold" && inventorySlot == null) {
                        value = 0
                    } else {
                        // Same facing bonuses as melee attacks. Example: accuracy 50 with a
                        // 10-point luck lead gives 55, and from behind 55 * 1.3 = 71.5, truncated
                        // to 71.
                        value = when (target.getRelativeDirection(caster.coord)) {
                            EUnitRelativeDirection.Forward -> {
                                value
                            }
                            EUnitRelativeDirection.Left, EUnitRelativeDirection.Right -> {
                                (value * 1.15f).toInt()
                            }
                            EUnitRelativeDirection.Backward -> {
                                (value * 1.3f).toInt()
                            }
                        }
                        // A party leader leaves only a fifth of the chance when an item, not gold,
                        // is the target, so 71 becomes 14.
                        if (info.arg != "Gold" && target.party?.leader == target) {
                            value = (value * 0.2).toInt()
                        }
                    }
                }
            }
            // BreakItem uses the steal rules with these differences: info.arg is always read as a
            // slot, with no Gold case. The slot only has to exist, not hold an item model. A party
            // leader divides the chance by five using integer division.
            EStatChangeType.BreakItem -> {
                value = info.accuracy
                if (caster is UnitModel && target != null) {
                    value += (caster.get(EStat.LCK) - target.get(EStat.LCK)) / 2

                    val item = target.inventory?.getSlot(info.arg)
                    if (item == null) value = 0
                    else {
                        value = when (target.getRelativeDirection(caster.coord)) {
                            EUnitRelativeDirection.Forward -> {
                                value
                            }
                            EUnitRelativeDirection.Left, EUnitRelativeDirection.Right -> {
                                (value * 1.15f).toInt()
                            }
                            EUnitRelativeDirection.Backward -> {
                                (value * 1.3f).toInt()
                            }
                        }

                        val party = target.party
                        if (target == party?.leader) {
                            value = value / 5
                        }
                    }
                }
            }
            EStatChangeType.Healing -> {
                value = 100
            }
            EStatChangeType.Buff -> {
                // Buffs get 100 unless isAIControlRedundant finds that the target already has a
                // perk with a matching AI control type, which gives 0.
                value = if (isAIControlRedundant(info, target, caster)) 0 else 100
            }
            EStatChangeType.Debuff, EStatChangeType.Restrict -> {
                if (isAIControlRedundant(info, target, caster)) {
                    value = 0
                } else {
                    // Debuffs and restrictions default to 100 when the ability's accuracy is 0 or
                    // less, then lose DEBUFF_RESIST percent. Example: accuracy 90 against resist
                    // 25 gives 67.5, truncated to 67. With no target the resist counts as 0.
                    value = if (info.accuracy > 0) info.accuracy else 100
                    value = (value * ((100 - if (target != null) target.get(EStat.DEBUFF_RESIST) else 0) * 0.01f)).toInt()
                }
            }
            else -> {}
        }

        // Cover costs 50 points, floored at 0, on every path that reaches this point: 60 becomes
        // 10 and 40 becomes 0.
        if (covered) {
            value -= 50
            value = Math.max(value, 0)
        }
        return value
    }

    /**
     * Reports whether the perk an ability would apply carries an AI control type the target
     * already has from one of its perks. The perk name comes from the conditional argument for
     * this target, else info.arg, else an empty name. An unknown perk, a perk with no control
     * types, or a null target gives false.
     */
    fun isAIControlRedundant(
        info: StatChangeInfo,
        target: UnitModel?,
        caster: Model?): Boolean {
        val buffArg = info.getArgFromConditional(target) ?: (info.arg ?: "")
        val perkInfo = Global.assets.perkInfoMap.getOrNull(buffArg)
        val aiControlTypes = perkInfo?.aiControlTypes
        if (aiControlTypes != null) {
            for (aiControlType in aiControlTypes) {
                // Returns true as soon as any perk on the target lists the same control type; null
                // perk lists count as no match.
                if (target != null
                    && target.perks?.any { perk ->
                        perk.aiControlTypes?.any {
                            it == aiControlType
                        } == true
                    } == true
                ) return true
            }
        }
        return false
    }

    /**
     * Math.min(0, diff) drops positive differences, so height only rewards a caster standing
     * higher. Example: a target two steps below gives 1 - (-2) * 0.25 = 1.5, while a target level
     * or higher gives 1. Unknown floors also give 1.
     */
    fun getHeightMod(target: UnitModel?, caster: Model?): Float {
        val casterHeight = caster?.floor()
        val targetHeight = target?.floor()
        return if (casterHeight != null && targetHeight != null)
            1f - Math.min(0, targetHeight.topHeight.hStep - casterHeight.topHeight.hStep)
                .toFloat() * 0.25f
        else 1f
    }

    /**
     * Share of damage left after the target's DEF. DEF is capped at 100, so the result is never
     * below 0. Example: DEF 30 gives about 0.7, and no target gives 1.
     */
    fun getDefenseMod(target: UnitModel?): Float {
        return (100 - Math.min(100, target?.get(EStat.DEF) ?: 0)) * 0.01f
    }

    /**
     * Raw amount from the ability alone: the percentage for the two max-health-relative types, and
     * the flat amount for every other type. No caster or target stats are read.
     */
    fun getBasicAmount(info: StatChangeInfo): Int {
        val amount = when (info.amountType) {
            AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP,
            AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                info.amountPercent
            }
            else -> {
                info.amount
            }
        }
        return amount
    }

    /**
     * Lower-end base amount, before height, defense, resistance or mastery. Weapon types scale the
     * minimum of the hand's damage stat, and health-relative types scale the target's MAXHP or HP.
     * Other types use info.amount, routed through the caster's absolute physical damage stat for
     * physical melee and ranged. getBasicAmountMax mirrors each branch for the upper end.
     */
    fun getBasicAmount(info: StatChangeInfo, target: UnitModel?, caster: UnitModel?): Int {
        val amount: Int
        var mod: Float = 1f
        var stat: EStat? = null
            when (info.amountType) {
                AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                    if (caster != null) {
                        val spell = caster.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                        // Melee is checked before ranged here, the reverse of the order in getAcc.
                        // An item that is neither, an empty hand or a null caster returns 0.
                        if (spell != null && spell.isMeleeWeapon)
                            stat = EStat.MAIN_HAND_DAM
                        else if (spell != null && spell.isRangedWeapon)
                            stat = EStat.MAIN_HAND_RANGED_DAM

                        if (stat != null) {
                            // KnowledgeIsPower adds 2 percent per point of INT, so INT 25 gives a
                            // multiplier of 1.5.
                            if (caster.hasPerk{ it is KnowledgeIsPower })
                                mod *= (100 + caster.get(EStat.INT) * 2) * 0.01f
                            // Example: amountPercent 150 on a damage minimum of 10 gives 15; the
                            // 1.5 multiplier makes 22.5, truncated to 22, and info.amount is added
                            // afterwards. A missing stat counts as 0, which leaves only
                            // info.amount.
                            amount = (info.amountPercent * 0.01f * (caster.getStat(stat)?.min(caster, target) ?: 0) * mod).toInt() + info.amount
                            return amount
                        }
                    }
                    return 0
                }
                AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                    if (caster != null) {
                        val spell = caster.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                        if (spell != null && spell.isMeleeWeapon)
                            stat = EStat.OFF_HAND_DAM
                        else if (spell != null && spell.isRangedWeapon)
                            stat = EStat.OFF_HAND_RANGED_DAM
                        if (stat != null) {
                            if (caster.hasPerk{ it is KnowledgeIsPower })
                                mod *= (100 + caster.get(EStat.INT) * 2) * 0.01f
                            amount = (info.amountPercent * 0.01f * (caster.getStat(stat)?.min(caster, target) ?: 0) * mod).toInt() + info.amount
                            return amount
                        }
                    }
                    return 0
                }
                // Without a target, the percentage itself is returned as the amount.
                AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = (target.get(EStat.MAXHP) * info.amountPercent * 0.01f).toInt()
                    return amount
                }
                // Takes the larger of the flat amount and the percentage of MAXHP. MAXHP 200 at 10
                // percent with amount 30 gives 30, while MAXHP 500 gives 50.
                AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = Math.max(
                            info.amount,
                            (target.get(EStat.MAXHP) * info.amountPercent * 0.01f).toInt())
                    return amount
                }
                // Uses current HP instead of maximum HP: HP 80 at 25 percent gives 20.
                AbilityInfoStatChangeInfo.EAmountType.RelativeToCurrHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = (target.get(EStat.HP) * info.amountPercent * 0.01f).toInt()
                    return amount
                }
                else -> {
                    // Flat amounts. For physical melee or ranged damage, when the caster has the
                    // matching absolute damage stat, setBase writes the ability's range into that
                    // stat and its value() is returned. The call therefore changes the caster's
                    // stat as a side effect.
                    var rand = info.amount
                    amount = rand
                    if (caster != null) {
                        if (info.dmgType == EDmgType.PhysicalMelee) {
                            val stat1 = caster.getStat(EStat.ABS_PHY_DAM)
                            if (stat1 != null) {
                                stat1.setBase(info.amount, info.amountMax)
                                return stat1.value()
                            }
                        } else if (info.dmgType == EDmgType.PhysicalRanged) {
                            val stat1 = caster.getStat(EStat.ABS_PHY_RANGED_DAM)
                            if (stat1 != null) {
                                stat1.setBase(info.amount, info.amountMax)
                                return stat1.value()
                            }
                        }
                    }
                    return amount
                }
            }
    }

    /**
     * Upper-end twin of getBasicAmount. The weapon branches read the stat's max and add
     * info.amountMax, MaxAbsRelHP uses amountMax as its floor, and the flat case starts from the
     * larger of amount and amountMax. The branches relative to current and max HP match the
     * lower-end ones exactly.
     */
    fun getBasicAmountMax(info: StatChangeInfo, target: UnitModel?, caster: UnitModel?): Int {
        val amount: Int
        var mod: Float = 1f
        var stat: EStat? = null
            when (info.amountType) {
                AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                    if (caster != null) {
                        val spell = caster.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                        if (spell != null && spell.isMeleeWeapon)
                            stat = EStat.MAIN_HAND_DAM
                        else if (spell != null && spell.isRangedWeapon)
                            stat = EStat.MAIN_HAND_RANGED_DAM

                        if (stat != null) {
                            if (caster.hasPerk{ it is KnowledgeIsPower })
                                mod *= (100 + caster.get(EStat.INT) * 2) * 0.01f
                            amount = (info.amountPercent * 0.01f * (caster.getStat(stat)?.max(caster, target) ?: 0) * mod).toInt() + info.amountMax
                            return amount
                        }
                    }
                    return 0
                }
                AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                    if (caster != null) {
                        val spell = caster.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                        if (spell != null && spell.isMeleeWeapon)
                            stat = EStat.OFF_HAND_DAM
                        else if (spell != null && spell.isRangedWeapon)
                            stat = EStat.OFF_HAND_RANGED_DAM
                        if (stat != null) {
                            if (caster.hasPerk{ it is KnowledgeIsPower })
                                mod *= (100 + caster.get(EStat.INT) * 2) * 0.01f
                            amount = (info.amountPercent * 0.01f * (caster.getStat(stat)?.max(caster, target) ?: 0) * mod).toInt() + info.amountMax
                            return amount
                        }
                    }
                    return 0
                }
                AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = (target.get(EStat.MAXHP) * info.amountPercent * 0.01f).toInt()
                    return amount
                }
                AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = Math.max(
                            info.amountMax,
                            (target.get(EStat.MAXHP) * info.amountPercent * 0.01f).toInt())
                    return amount
                }
                AbilityInfoStatChangeInfo.EAmountType.RelativeToCurrHP -> {
                    if (target == null)
                        amount = info.amountPercent
                    else
                        amount = (target.get(EStat.HP) * info.amountPercent * 0.01f).toInt()
                    return amount
                }
                else -> {
                    // When no caster stat applies, the larger of the two flat values is the
                    // ceiling, so a range given as 10 and 5 still yields 10.
                    var rand = Math.max(info.amount, info.amountMax)
                    amount = rand
                    if (caster != null) {
                        if (info.dmgType == EDmgType.PhysicalMelee) {
                            val stat1 = caster.getStat(EStat.ABS_PHY_DAM)
                            if (stat1 != null) {
                                // Writes the same base as getBasicAmount and returns the stat's
                                // max() instead of value().
                                stat1.setBase(info.amount, info.amountMax)
                                return stat1.max()
                            }
                        } else if (info.dmgType == EDmgType.PhysicalRanged) {
                            val stat1 = caster.getStat(EStat.ABS_PHY_RANGED_DAM)
                            if (stat1 != null) {
                                stat1.setBase(info.amount, info.amountMax)
                                return stat1.max()
                            }
                        }
                    }
                    return amount
                }

            }
    }

    /**
     * For physical hits this resolves armor piercing, height and defense; for magical ones,
     * resistance, weather, mastery, alignment and fear; and for heals by characters, mastery and
     * alignment. Push returns info.amount, and non-attacks on devices and obstacles return 0, both
     * before logging is paused. After that point every branch falls through to the cleanup at the
     * end.
     */
    fun getMinAmount(target: UnitModel?, caster: Model?, info: StatChangeInfo): Int {
        var value = 0
        if (info.statChangeType == EStatChangeType.Push) return info.amount
        // Armor piercing starts from the ability and can be switched on below by the equipped
        // weapon; nothing in this function switches it off.
        var penetration: Boolean? = if (info.armorPiercing == true) true else null
        // Devices and inanimacies
        if (target?.unitType.equalsAmong(EUnitType.DEVICE, EUnitType.OBS_DEST, EUnitType.OBS_INDEST) && !info.isAttack()) return 0

        // Logging stays paused while stats are evaluated and modifiers attached. The resumeLogging
        // call at the end must be reached, so an early return added after this point would leave
        // logging off.
        LogManager.stopLogging()

        val dmg =
            if (caster is UnitModel) {
                // Only a UnitModel caster whose MAGIC_DAM stat is a UnitStat.MAGIC_DMG takes part
                // in the modifier logic. Otherwise dmg and both modifiers are null, and those
                // steps are skipped.
                caster.getStat(EStat.MAGIC_DAM) as? UnitStat.MAGIC_DMG
            } else null
        val modifierA = dmg?.alignmentModifier
        // Both modifiers are detached first so that an attachment left from an earlier call cannot
        // count twice; they are detached again at the end.
        modifierA?.removeFromStat()
        var party = if (caster is UnitModel) caster.party else null
        // The caster's party alignment, or 0 with no party; the Holy and Dark branches turn it
        // into a percentage modifier.
        var alignment = party?.alignment ?: 0
        val modifierF = dmg?.fearModifier
        modifierF?.removeFromStat()


        val casterIsUnit = caster is UnitModel

        when (info.statChangeType) {
            // Resource, Stat and System changes use info.amount as given, and so does System in
            // the next branch.
            EStatChangeType.Resource, EStatChangeType.Stat -> {
                value = info.amount
            }
            EStatChangeType.System -> {
                value = info.amount
            }
            EStatChangeType.Damaging -> {
                if (info.dmgType == EDmgType.Abs) {
                    // Absolute damage skips height and defense.
                    value = getBasicAmount(info, target, caster as? UnitModel)
                } else if (info.isPhysicalAttack()) {
                    // Physical damage takes the lower-end base, applies the height bonus, then
                    // applies defense unless the hit pierces armor. Example: base 20 with the
                    // caster one step above gives 25, and DEF 50 then gives 12.5, truncated to 12.
                    var amount = getBasicAmount(info, target, caster as? UnitModel)

                    if (caster is UnitModel) {
                        if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
                            var spell = caster.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            if (spell?.armorPiercing == true) {
                                penetration = true
                            }
                        }
                        else if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
                            var spell = caster.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            if (spell?.armorPiercing == true) {
                                penetration = true
                            }
                        }
                    }

                    amount = (amount * getHeightMod(target, caster)).toInt()

                    if (penetration != true) {
                        amount = (amount * getDefenseMod(target)).toInt()
                    }
                    // A physical hit deals at least 1, even when defense or truncation brings it
                    // to 0.
                    value = Math.max(1, amount)
                } else if (info.isMagicalAttack()) {
                    var amount = getBasicAmount(info, target, caster as? UnitModel)
                    var amountMax = getBasicAmountMax(info, target, caster as? UnitModel)

                    // Weather is a percentage applied last. Only Fire and Ice set it from the room
                    // temperature, where 75 and 125 swap between Cold and Hot.
                    var weatherMod = 100
                    val room = Global.mc.currentRoom
                    val temperature = room?.temperature
                    var res = 0
                    var mastery: EStat? = null
                    // Each element picks its mastery stat and reads the target's matching
                    // protection against this caster. Force and all other types keep a protection
                    // of 0 and no mastery.
                    when (info.dmgType) {
                        EDmgType.Fire -> {
                            mastery = EStat.FIRE_MASTERY
                            res = target?.get(EStat.FIRE_PROT, caster, target) ?: 0
                            weatherMod =
                                when (temperature) {
                                    Room.ETemperature.Cold -> {
                                        75
                                    }
                                    Room.ETemperature.Hot -> 125
                                    else -> 100
                                }
                        }
                        EDmgType.Ice -> {
                            mastery = EStat.ICE_MASTERY
                            res = target?.get(EStat.ICE_PROT, caster, target) ?: 0
                            weatherMod =
                                when (temperature) {
                                    Room.ETemperature.Cold -> {
                                        125
                                    }
                                    Room.ETemperature.Hot -> 75
                                    else -> 100
                                }
                        }
                        EDmgType.Lightning -> {
                            mastery = EStat.LIGHTNING_MASTERY
                            res = target?.get(EStat.LIGHTNING_PROT, caster, target) ?: 0
                        }
                        EDmgType.Blight -> {
                            mastery = EStat.POISON_MASTERY
                            res = target?.get(EStat.BLIGHT_PROT, caster, target) ?: 0
                        }
                        EDmgType.Holy -> {
                            mastery = EStat.HOLY_MASTERY
                            res = target?.get(EStat.HOLY_PROT, caster, target) ?: 0
                            if (modifierA != null && casterIsUnit) {
                                // The Holy modifier grows with alignment and is 100 percent at
                                // alignment 0. Alignment 8 gives 100 * 24 / 16 = 150, and
                                // alignment -16 gives 0.
                                alignment = alignment + 16
                                val prayerAmount = 100 * alignment / 16
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = prayerAmount
                                modifierA.amountMax = prayerAmount
                                dmg?.addMod(modifierA, 100, null)
                            }
                        }
                        EDmgType.Dark -> {
                            mastery = EStat.DARK_MASTERY
                            res = target?.get(EStat.DARK_PROT, caster, target) ?: 0
                            if (modifierA != null && casterIsUnit) {
                                // The Dark modifier shrinks as alignment rises: alignment 0 gives
                                // 100, 8 gives 50 and -16 gives 200.
                                val devilAmount = 100 * (16 - alignment) / 16
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = devilAmount
                                modifierA.amountMax = devilAmount
                                dmg?.addMod(modifierA, 100, null)

                                if ((caster as UnitModel).hasPerk("FearMonger") && modifierF != null) {
                                    // With FearMonger, the fear modifier adds half of the target's
                                    // positive FEAR to 100, so FEAR 40 gives 120. Negative FEAR,
                                    // or no target, gives 100.
                                    val spookAmount =
                                        (100 + Math.max(
                                            if (target != null) target.get(EStat.FEAR) else 0,
                                            0
                                        ) * 0.5).toInt()
                                    modifierF.modOwner = caster.getStat(EStat.FEAR)
                                    modifierF.amount = spookAmount
                                    modifierF.amountMax = spookAmount
                                    dmg?.addMod(modifierF, 100, null)
                                }
                            }
                        }
                        else -> {
                        }
                    }

                    // Only CHAR casters route the amount through the MAGIC_DAM stat, so the
                    // alignment, fear and mastery modifiers affect only them. A CHAR caster
                    // without a MAGIC_DMG stat keeps the basic amount without any protection
                    // applied.
                    if (caster is UnitModel && caster.unitType == EUnitType.CHAR) {
                        if (dmg != null) {
                            if (info.dmgType == EDmgType.Force) {
                                // Force damage is reduced by defense like a physical hit and takes
                                // no mastery.
                                amount = (amount * getDefenseMod(target)).toInt()
                                amountMax = (amountMax * getDefenseMod(target)).toInt()

                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, 100, null)
                            } else if (mastery != null) {
                                // Elements that have a mastery attach the primary modifier
                                // weighted by the caster's mastery amount instead of a flat 100.
                                val masteryStat = Global.assets.getMastery(mastery)
                                val masteryAmount = Global.assets.getMasteryAmount(mastery, caster)

                                // Add the modifier
                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, masteryAmount, masteryStat)
                            } else {
                                // 100% of default damage.
                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, 100, null)
                            }

                            // Holy damage against an ally of the caster is 0. Otherwise the stat's
                            // minimum is scaled by the share left after protection, and protection
                            // of 100 or more gives 0.
                            amount = if (info.dmgType == EDmgType.Holy && caster.isAlly(target)) 0 else {
                                (dmg.min(caster, target) * (Math.max(0, 100 - res) * 0.01f)).toInt()
                            }
                        }
                    } else {
                        // For casters that are not CHAR, the basic amount is scaled by the share
                        // left after protection: protection 25 on 40 gives 30.
                        amount = (amount * (Math.max(0, 100 - res) * 0.01f)).toInt()
                    }

                    // Weather comes last: 30 Fire damage in a Hot room gives 37.5, truncated to
                    // 37.
                    value = (amount * weatherMod * 0.01f).toInt()
                } else {
                    value = 0
                }
            }
            EStatChangeType.Steal -> {
                // The steal amount comes from the caster, given the ability's flat amount.
                value = if (caster is UnitModel) {
                    caster.getStealAmount(target, info.amount)
                } else 0
            }
            EStatChangeType.Healing -> {
                // Healing starts from the basic range. Only CHAR casters then pass it through
                // MAGIC_DAM with mastery and, for Holy, the alignment modifier, taking the stat's
                // minimum as the result.
                value = getBasicAmount(info, target, caster as? UnitModel)
                var amountMax = getBasicAmountMax(info, target, caster as? UnitModel)

                var mastery: EStat? = null
                if (caster is UnitModel && caster.unitType == EUnitType.CHAR) {
                    when (info.dmgType) {
                        EDmgType.Holy -> {
                            if (modifierA != null) {
                                // The Holy scale for healing is steeper than the one for damage:
                                // alignment 0 gives 100, 8 gives 200 and -8 gives 0.
                                val prayerAmount = 100 * (alignment + 8) / 8
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = prayerAmount
                                modifierA.amountMax = prayerAmount
                                dmg?.addMod(modifierA, 100, null)
                            }
                            mastery = EStat.HOLY_MASTERY
                        }
                        EDmgType.Dark -> {
                            mastery = EStat.DARK_MASTERY
                        }
                        else -> {}
                    }

                    // Modify the amount
                    dmg?.let {
                        if (mastery != null) {
                            val masteryStat = Global.assets.getMastery(mastery)
                            val masteryAmount = Global.assets.getMasteryAmount(mastery, caster)

                            // Add the modifier
                            it.primaryModifier.amount = value
                            it.primaryModifier.amountMax = amountMax
                            it.addMod(it.primaryModifier, masteryAmount, masteryStat)
                        } else {
                            // 100% of default damage.
                            it.primaryModifier.amount = value
                            it.primaryModifier.amountMax = amountMax
                            it.addMod(it.primaryModifier, 100, null)
                        }

                        // Set the value
                        value = it.min(caster, target)
                    }
                }
            }
            // Buffs and debuffs use the basic amount directly; Restrict and other unlisted types
            // stay at 0.
            EStatChangeType.Buff, EStatChangeType.Debuff -> {
                val amount = getBasicAmount(info, target, caster as? UnitModel)

                value = amount
            }
            else -> {
            }
        }

        // IMPORTANT: Remove all stat modifiers.
        if (modifierA != null) {
            // Detaching here means the temporary modifiers do not stay on the caster's MAGIC_DAM
            // stat after the call, whichever branch ran.
            modifierA.removeFromStat()
        }

        if (modifierF != null) {
            modifierF.removeFromStat()
        }

        LogManager.resumeLogging()

        return value
    }

    /**
     * Follows getMinAmount step for step, using the upper-end helpers and the stat's max(). Push
     * returns the larger of amountMax and amount, and Resource, Stat and System return that same
     * larger flat value. Unlisted types return 0, and magical damage uses the lower-end amount
     * only as the primary modifier's lower bound.
     */
    fun getMaxAmount(target: UnitModel?, caster: Model?, info: StatChangeInfo): Int {
        var value = 0
        if (info.statChangeType == EStatChangeType.Push) return Math.max(info.amountMax, info.amount)
        var penetration: Boolean? = if (info.armorPiercing == true) true else null

        // Devices and inanimacies
        if (target?.unitType.equalsAmong(EUnitType.DEVICE, EUnitType.OBS_DEST, EUnitType.OBS_INDEST) && !info.isAttack()) return 0

        LogManager.stopLogging()

        // Starting ceiling, which Resource, Stat and System keep because their branch leaves it
        // untouched.
        value = if (info.amountMax > info.amount) info.amountMax else info.amount

        val dmg =
            if (caster is UnitModel) {
                caster.getStat(EStat.MAGIC_DAM) as? UnitStat.MAGIC_DMG
            } else null
        val modifierA = dmg?.alignmentModifier
        modifierA?.removeFromStat()
        var party = if (caster is UnitModel) caster.party else null
        var alignment = party?.alignment ?: 0
        val modifierF = dmg?.fearModifier
        modifierF?.removeFromStat()


        val casterIsUnit = caster is UnitModel

        when (info.statChangeType) {
            EStatChangeType.Resource, EStatChangeType.Stat, EStatChangeType.System -> {
            }
            EStatChangeType.Damaging -> {
                if (info.dmgType == EDmgType.Abs) {
                    value = getBasicAmountMax(info, target, caster as? UnitModel)
                } else if (info.isPhysicalAttack()) {
                    var amount = getBasicAmountMax(info, target, caster as? UnitModel)

                    if (caster is UnitModel) {
                        if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
                            var spell = caster.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            if (spell?.armorPiercing == true) {
                                penetration = true
                            }
                        }
                        else if (info.amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
                            var spell = caster.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            if (spell?.armorPiercing == true) {
                                penetration = true
                            }
                        }
                    }

                    amount = (amount * getHeightMod(target, caster)).toInt()

                    if (penetration != true) {
                        amount = (amount * getDefenseMod(target)).toInt()
                    }
                    value = Math.max(1, amount)
                } else if (info.isMagicalAttack()) {
                    // Both ends are computed because the primary modifier takes a range; the
                    // result comes from amountMax.
                    val amount = getBasicAmount(info, target, caster as? UnitModel)
                    var amountMax = getBasicAmountMax(info, target, caster as? UnitModel)

                    var weatherMod = 100
                    val room = Global.mc.currentRoom
                    val temperature = room?.temperature
                    var res = 0
                    var mastery: EStat? = null
                    when (info.dmgType) {
                        EDmgType.Fire -> {
                            mastery = EStat.FIRE_MASTERY
                            res = target?.get(EStat.FIRE_PROT, caster, target) ?: 0
                            weatherMod =
                                when (temperature) {
                                    Room.ETemperature.Cold -> {
                                        75
                                    }
                                    Room.ETemperature.Hot -> 125
                                    else -> 100
                                }
                        }
                        EDmgType.Ice -> {
                            mastery = EStat.ICE_MASTERY
                            res = target?.get(EStat.ICE_PROT, caster, target) ?: 0
                            weatherMod =
                                when (temperature) {
                                    Room.ETemperature.Cold -> {
                                        125
                                    }
                                    Room.ETemperature.Hot -> 75
                                    else -> 100
                                }
                        }
                        EDmgType.Lightning -> {
                            mastery = EStat.LIGHTNING_MASTERY
                            res = target?.get(EStat.LIGHTNING_PROT, caster, target) ?: 0
                        }
                        EDmgType.Blight -> {
                            mastery = EStat.POISON_MASTERY
                            res = target?.get(EStat.BLIGHT_PROT, caster, target) ?: 0
                        }
                        EDmgType.Holy -> {
                            mastery = EStat.HOLY_MASTERY
                            res = target?.get(EStat.HOLY_PROT, caster, target) ?: 0
                            if (modifierA != null && casterIsUnit) {
                                alignment = alignment + 16
                                val prayerAmount = 100 * alignment / 16
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = prayerAmount
                                modifierA.amountMax = prayerAmount
                                dmg?.addMod(modifierA, 100, null)
                            }
                        }
                        EDmgType.Dark -> {
                            mastery = EStat.DARK_MASTERY
                            res = target?.get(EStat.DARK_PROT, caster, target) ?: 0
                            if (modifierA != null && casterIsUnit) {
                                val devilAmount = 100 * (16 - alignment) / 16
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = devilAmount
                                modifierA.amountMax = devilAmount
                                dmg?.addMod(modifierA, 100, null)

                                if ((caster as UnitModel).hasPerk("FearMonger") && modifierF != null) {
                                    val spookAmount =
                                        (100 + Math.max(
                                            if (target != null) target.get(EStat.FEAR) else 0,
                                            0
                                        ) * 0.5).toInt()
                                    modifierF.modOwner = caster.getStat(EStat.FEAR)
                                    modifierF.amount = spookAmount
                                    modifierF.amountMax = spookAmount
                                    dmg?.addMod(modifierF, 100, null)
                                }
                            }
                        }
                        else -> {
                        }
                    }

                    if (caster is UnitModel && caster.unitType == EUnitType.CHAR) {
                        // MAGIC_DAM is fetched again here, and the primary modifier is added to
                        // and read from this local dmg. The Holy and Dark modifiers above were
                        // added through the outer dmg.
                        val dmg = caster.getStat(EStat.MAGIC_DAM) as? UnitStat.MAGIC_DMG
                        if (dmg != null) {
                            if (info.dmgType == EDmgType.Force) {
                                // These locals shadow the outer amount and amountMax, so the
                                // defense-reduced values reach only the primary modifier;
                                // amountMax is then replaced by the stat's max below.
                                val amount = (amount * getDefenseMod(target)).toInt()
                                val amountMax = (amountMax * getDefenseMod(target)).toInt()

                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, 100, null)
                            } else if (mastery != null) {
                                val masteryStat = Global.assets.getMastery(mastery)
                                val masteryAmount = Global.assets.getMasteryAmount(mastery, caster)

                                // Add the modifier
                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, masteryAmount, masteryStat)
                            } else {
                                // 100% of default damage.
                                dmg.primaryModifier.amount = amount
                                dmg.primaryModifier.amountMax = amountMax
                                dmg.addMod(dmg.primaryModifier, 100, null)
                            }
                            // Holy gives 0 whenever caster.isEnemy(target) is false. This is a
                            // different test from the isAlly check in getMinAmount, so a change to
                            // one should be weighed against the other.
                            amountMax = if (info.dmgType == EDmgType.Holy && !caster.isEnemy(target)) 0 else {
                                (dmg.max(caster, target) * (Math.max(0, 100 - res) * 0.01f)).toInt()
                            }
                        }
                    } else {
                        amountMax = (amountMax * (Math.max(0, 100 - res) * 0.01f)).toInt()
                    }

                    value = (amountMax * weatherMod * 0.01f).toInt()
                } else {
                    value = 0
                }
            }
            EStatChangeType.Steal -> {
                value = if (caster is UnitModel) {
                    caster.getStealAmount(target, info.amount)
                } else 0
            }
            EStatChangeType.Healing -> {
                val amount = getBasicAmount(info, target, caster as? UnitModel)
                // The ceiling for healing is the basic max, which CHAR casters replace with the
                // stat's max after mastery and alignment.
                value = getBasicAmountMax(info, target, caster as? UnitModel)

                var mastery: EStat? = null
                if (caster is UnitModel && caster.unitType == EUnitType.CHAR) {
                    when (info.dmgType) {
                        EDmgType.Holy -> {
                            if (modifierA != null) {
                                val prayerAmount = 100 * (alignment + 8) / 8
                                modifierA.modOwner =
                                    party?.stats?.get(EStat.Alignment)
                                modifierA.amount = prayerAmount
                                modifierA.amountMax = prayerAmount
                                dmg?.addMod(modifierA, 100, null)
                            }
                            mastery = EStat.HOLY_MASTERY
                        }
                        EDmgType.Dark -> {
                            mastery = EStat.DARK_MASTERY
                        }
                        else -> {}
                    }

                    // Modify the amount
                    dmg?.let {
                        if (mastery != null) {
                            val masteryStat = Global.assets.getMastery(mastery)
                            val masteryAmount = Global.assets.getMasteryAmount(mastery, caster)

                            // Add the modifier
                            it.primaryModifier.amount = amount
                            it.primaryModifier.amountMax = value
                            it.addMod(it.primaryModifier, masteryAmount, masteryStat)
                        } else {
                            // 100% of default damage.
                            it.primaryModifier.amount = amount
                            it.primaryModifier.amountMax = value
                            it.addMod(it.primaryModifier, 100, null)
                        }

                        // Set the value
                        value = it.max(caster, target)
                    }
                }
            }
            EStatChangeType.Buff, EStatChangeType.Debuff -> {
                val amount = getBasicAmount(info, target, caster as? UnitModel)

                value = amount
            }
            else -> {
                // Types without a branch, Restrict included, return 0 instead of the flat starting
                // value.
                value = 0
            }
        }

        // IMPORTANT: Remove all stat modifiers.
        if (modifierA != null) {
            modifierA.removeFromStat()
        }

        if (modifierF != null) {
            modifierF.removeFromStat()
        }

        LogManager.resumeLogging()

        return value
    }

    /**
     * Height steps from the caster up to the target: positive when the target stands higher, and 0
     * when the caster is null or either floor is unknown. Example: a target top at step 3 and a
     * caster at step 1 give 2.
     */
    fun getHeightDifference(target: UnitModel, caster: Model?): Int {
        var heightDifference = 0
        val casterUHeight = caster?.floor()
        val targetUHeight = target.floor()
        if (casterUHeight != null && targetUHeight != null) {
            heightDifference =
                targetUHeight.topHeight.hStep -
                    casterUHeight.topHeight.hStep
        }
        return heightDifference
    }
}
