package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.getAutoInc
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.stats.EStat

class CustomPerk : Perk {

    private var params: HashMap<String, PerkInfo.PerkItem.IntModTypePair>? = null
    private var subPerkInfo: PerkInfo? = null
    private var tilePerkName: String? = null
    private var tint: Color? = null
    private var zocType: PerkInfo.ZoCType? = null
    private var zocCondition: EZocCondition? = null
    private var zocRange: Int = 0

    /**
     * The trailing numbers count positions from 1. Inserting a constant above them shifts every
     * later position.
     */
    enum class EPerkCondition {
        OnItemCreated, //1
        OnAttached,
        OnStacked,
        OnDettached,
        BeforeAct,
        BeforeActInfo,
        OnAct,
        OnWeaponUse,
        OnWeaponHit,
        OnKillWithWeapon,
        OnGuard,
        AfterAct,
        BeforeComputeHit,
        BeforeContentHit,
        BeforeHit,
        OnHit,
        OnNotHit,
        OnHitInfo,
        OnTurnInit,
        OnTurnEnd,
        OnBattleEnd,
        OnPositionChanged,
        OnUnitArrived,
        DuringUnitIsOnFloor,
        OnPhaseEnd,
        OnSkillAdded,  //26
        OnBattleWin, //27
        OnBattleStart, //28
        OnDeActivated, //29
        OnAbilityDone, //30
        IfPrecedingApplied, //31
        OnDead, //32
        OnAllyDead,
        OnDodge,

        Done,

        OnRevived,

        OnRollFailed

        ;

        /**
         * Only the listed conditions return false. Any constant added later returns true unless it
         * is listed here.
         */
        fun possibleCounter() = when (this) {
            OnKillWithWeapon -> false
            OnRevived -> false
            Done -> false
            OnAttached -> false
            OnStacked -> false
            OnDettached -> false
            DuringUnitIsOnFloor -> false
            OnBattleWin -> false
            OnDeActivated -> false
            OnAbilityDone -> false
            IfPrecedingApplied -> false
            OnDead -> false
            OnAllyDead -> false
            OnTurnInit -> false
            OnTurnEnd -> false
            OnBattleEnd -> false
            OnBattleStart -> false
            OnItemCreated -> false
            OnPhaseEnd -> false
            OnSkillAdded -> false
            OnRollFailed -> false
            else -> true
        }

        /**
         * Only the listed conditions return true. New constants default to false.
         */
        fun isTemporal() = when (this) {
            OnStacked -> true
            BeforeAct -> true
            OnAct -> true
            OnWeaponUse -> true
            OnWeaponHit -> true
            OnKillWithWeapon -> true
            OnGuard -> true
            BeforeHit -> true
            OnHit -> true
            OnTurnInit -> true
            OnTurnEnd -> true
            OnBattleEnd -> true
            OnPositionChanged -> true
            OnUnitArrived -> true
            OnBattleWin -> true
            OnBattleStart -> true
            OnAbilityDone -> true
            OnDodge -> true
            else -> false
        }

    }

    enum class EZocCondition {
        Always, MeleeBasicAttack, RangedBasicAttack
    }

    class PerkInfo {

        /**
         * display and displayOnPerkInfoTable both default to true.
         */
        var display: Boolean = true
        var displayOnPerkInfoTable = true

        var perkName: String? = null

        var tilePerkName: String? = null

        var duration: Int? = null
        var params: HashMap<String, PerkItem.IntModTypePair>? = null

        var accuracy: Int? = null

        var accuracyForLevel: IntArray? = null

        var iconName: String? = null

        var infos: Array<PerkItem>? = null

        var bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null

        var effectInfos: Array<SubCommandInfo>? = null

        var stackable = false

        var oneForModel: Boolean? = null

        var importanceLevel: Int = 0

        var subPerkInfo: PerkInfo? = null
        var enrollSkillInfo: PerkItem? = null

        var perkType: EPerkType? = null

        var statusEffectType: EStatusEffectType? = null

        var activationEffectInfo: SubCommandInfo? = null

        var targetType: ETargetType? = null

        var aiControlTypes: Array<EAIControlType>? = null

        var tint: Color? = null

        var zocCondition = EZocCondition.Always

        var zocType = ZoCType.None

        /**
         * The default range here is 1, while the field on CustomPerk itself starts at 0.
         */
        var zocRange: Int = 1

        enum class EApply {
            Ability,
            EnrollSkill,
            AddSkill,
            AddLearnableSkill,
            Perk,
            Stat,
            Resource,
            ModifyStatChange,
            StatResult,
            ElementalDamage,
            AbsDamage,
            InvalidateMove,
            Steal,
            ArmorCrush,
            Push,
            EquipStat,
            Facing,
            Restrict,
            Heal,
            Anim,
            Kill,
            Revive,
            RemoveThis,
            RemoveWaterPenalty,
            SkillStat,
            Activate,
            DeActivate,
            DeActivateAfter,
            Nothing,
            Resurrect,
            ChangeClass,
            ChangeRace,
            RemoveItem,
            ChangeAI,
            Mark,
            Summon,
            DisablePerk,
            EnablePerk
        }

        enum class ZoCType {
            None, Near, Far, NearRectangular, BasicSkill, Skill, Allies, Enemies, BasicSkillBdry
        }

        /**
         * An explicit accuracy beats the per-level table, and the table is read at level - 1
         * (level 1 reads index 0). With neither set, the result is 100.
         */
        fun getAccuracy(level: Int = 1): Int = accuracy ?: accuracyForLevel?.getAutoInc(level - 1) ?: 100

        /**
         * Conditions are parsed and sub perks are built for every item before any enroll-skill
         * link is set. The second pass writes into each item's subPerkInfo, so merging the passes
         * would miss items that come after the EnrollSkill item.
         */
        fun parsePerkItems() {
            infos?.forEach {
                it.parseCondition()

                if (it.perkItems != null)
                    it.subPerkInfo = it.createSubPerk(this)
            }
            // If several items are EnrollSkill, the last one wins, both here and in every sub
            // perk.
            infos?.forEach {
                if (it.applyType == EApply.EnrollSkill) {
                    enrollSkillInfo = it
                    infos?.forEach {
                        it.subPerkInfo?.enrollSkillInfo = enrollSkillInfo
                    }
                    subPerkInfo?.enrollSkillInfo = it
                }
            }
            // The top-level sub perk only gets its conditions parsed. Its items get no
            // createSubPerk call here.
            subPerkInfo?.infos?.forEach {
                it.parseCondition()
            }
        }

        fun getPerkInfoDescription(level: Int = -1, showUpgrade: Boolean = false, simpleInfo: Boolean = false, owner: Model? = null): String {
            var ret = ""
            // The ZoC header is emitted before the item lines and embeds the sub perk's own
            // description.
            if (zocType != ZoCType.None) {
                val zocRangeLocal: Int
                var zocPerkKey = "zoc_perk"
                // BasicSkill and BasicSkillBdry pick the same keys from zocCondition. Types
                // without a numeric range pass -1 as the bundle argument.
                when (zocType) {
                    ZoCType.Near -> zocRangeLocal = zocRange
                    ZoCType.NearRectangular -> zocRangeLocal = zocRange
                    ZoCType.BasicSkill -> {
                        when (zocCondition) {
                            CustomPerk.EZocCondition.Always -> {
                                zocPerkKey = "zoc_perk_basic"
                            }
                            CustomPerk.EZocCondition.MeleeBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_melee"
                            }
                            CustomPerk.EZocCondition.RangedBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_ranged"
                            }
                        }
                        zocRangeLocal = -1
                    }
                    ZoCType.Far -> {
                        zocRangeLocal = -1
                    }
                    ZoCType.Skill -> {
                        zocRangeLocal = -1
                        zocPerkKey = "zoc_perk_skill"
                    }
                    ZoCType.BasicSkillBdry -> {
                        when (zocCondition) {
                            CustomPerk.EZocCondition.Always -> {
                                zocPerkKey = "zoc_perk_basic"
                            }
                            CustomPerk.EZocCondition.MeleeBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_melee"
                            }
                            CustomPerk.EZocCondition.RangedBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_ranged"
                            }
                        }
                        zocRangeLocal = -1
                    }
                    else -> {
                        zocRangeLocal = zocRange
                    }
                }
                // The simple path ignores zocPerkKey and zocRangeLocal. It passes no owner to the
                // sub perk description.
                if (simpleInfo) {
                    var zocPerkLocalKey = "zoc_perk_name"
                    when (zocCondition) {
                        CustomPerk.EZocCondition.Always -> ret += "# " + I18NManager.getBundle(zocPerkLocalKey) + ": [GREEN]" +
                                I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        CustomPerk.EZocCondition.MeleeBasicAttack -> {
                            zocPerkLocalKey = "melee_basic_zoc"
                            ret += "# " + I18NManager.getBundle("zoc_perk_name") + "(" +
                                    I18NManager.getBundle(zocPerkLocalKey)+ "): [GREEN]" +
                                    I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        }
                        CustomPerk.EZocCondition.RangedBasicAttack -> {
                            zocPerkLocalKey = "ranged_basic_zoc"
                            ret += "# " + I18NManager.getBundle("zoc_perk_name") + "("+
                                    I18NManager.getBundle(zocPerkLocalKey) + "): [GREEN]" +
                                    I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        }
                    }

                    ret += "" + subPerkInfo?.getPerkInfoDescription(level, showUpgrade, true) + "\n\n"
                } else {
                    ret += "# " + I18NManager.getBundle(zocPerkKey, zocRangeLocal.toString()) + "\n\n"
                    ret += "# " + I18NManager.getBundle("tile_perk") + ": [YELLOW]" +
                            I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"

                    ret += "" + subPerkInfo?.getPerkInfoDescription(level, showUpgrade, false, owner) + "\n\n"
                }
            }

            var hasBothWeaponStats = false

            // hasBothWeaponStats is recomputed for each item. It is true only when another item
            // targets this stat's otherHandStat with equal set, add and mul. Every item must have
            // statToChange set, since reading the lateinit field on any item throws.
            infos?.forEach {
                val otherHandStat = it.statToChange.otherHandStat
                hasBothWeaponStats = otherHandStat?.let { stat ->
                    infos?.find { item ->
                        item.statToChange == stat && item.set == it.set && item.add == it.add && item.mul == it.mul
                    } != null
                } ?: false

                val itemDesc = it.getInfo(level = level,
                        hasBothWeaponStats = hasBothWeaponStats,
                        perkInfo = this, showUpgrade = showUpgrade, simpleInfo = simpleInfo, owner = owner)
                // Items with a null or empty description add nothing, not even a blank line.
                if (itemDesc?.isNotEmpty() == true) ret += itemDesc + "\n"
            }

            return ret.toString()
        }

        /**
         * Only Stat items whose stat is a base stat, a mastery or FEAR are kept. A null infos
         * gives null, while an empty array gives an empty list.
         */
        fun getPerkStats() = infos?.map {
            when (it.applyType) {
                EApply.Stat ->
                    when {
                        it.statToChange.isBaseStat() || it.statToChange.isMastery() || it.statToChange == EStat.FEAR -> it.statToChange
                        else -> null
                    }
                else -> null
            }
        }?.filterNotNull()

        /**
         * Status perks pick an icon from statusEffectType, and an unlisted or null status type
         * falls back to "trait". A null perkType gives "trait" as well.
         */
        fun getDefaultIconName(): String {
            val iconName: String
            when (perkType) {
                EPerkType.Active -> iconName = "active"
                EPerkType.Passive -> iconName = "passive"
                EPerkType.Reaction -> iconName = "react"
                EPerkType.Trait -> iconName = "quirk"
                EPerkType.ZoneOfControl -> iconName = "zoc"
                EPerkType.Status -> {
                    iconName =  when (statusEffectType) {
                        EStatusEffectType.Scared -> "scared"
                        EStatusEffectType.Frozen -> "frozen"
                        EStatusEffectType.Entangled -> "entangled"
                        EStatusEffectType.Poisoned -> "poisoned"
                        EStatusEffectType.PhDef -> "phy_buff"
                        EStatusEffectType.PhAtk -> "phy_nerf"
                        EStatusEffectType.MagDef -> "mag_buff"
                        EStatusEffectType.MagAtk -> "mag_nerf"
                        EStatusEffectType.OnWater -> "on_water"
                        else -> "trait"
                    }
                } else -> iconName = "trait"
            }
            return iconName
        }


        class PerkItem {
            var applyType: EApply? = null

            lateinit var statToChange: EStat

            var add: Int? = null
            var mul: Int? = null
            var set: Int? = null
            var attr1: String? = null

            var condition: EPerkCondition? = null

            var targets: Array<ETargetType>? = null
            var targetInfo: TargetInfo? = null

            var conditionInfoScript: SpecificConditionScript? = null
            var overrideConditionInfoScript: OverwriteConditionScript? = null

            var duration: Int? = null
            var chance: Int? = null

            var activationScript: CommandScript? = null

            var mult: Mult? = null

            var perkItems: ArrayList<PerkItem>? = null

            var subPerkInfo: PerkInfo? = null

            class Mult {
                val mathOperator: EOperator? = null
                val stats: Array<EStat>? = null
                val add: Int? = null
            }

            class IntModTypePair {
                val ref = 0f
                val mod: EModifierType? = null
            }
        }

        companion object {

            /**
             * The first item is always created, even when perkEnum is null, and its add is always
             * 1. The second and third items are appended only when their enum is non-null.
             */
            fun createSpecialPerkInfo(perkName: String, params: HashMap<String, PerkItem.IntModTypePair>?, perkEnum: EApply? = null, add: Int = 1, perkEnum2: EApply? = null, add2: Int = 1, perkEnum3: EApply? = null, add3: Int = 1): PerkInfo {
                val perkInfo = PerkInfo().also {
                    it.infos = arrayOf(
                        PerkInfo.PerkItem().also {
                            it.applyType = perkEnum
                            it.add = 1
                        }
                    )
                    if (perkEnum2 != null) {
                        it.infos = (it.infos.orEmpty()) + PerkInfo.PerkItem().also {
                            it.applyType = perkEnum2
                            it.add = add2
                        }
                    }
                    if (perkEnum3 != null) {
                        it.infos = (it.infos.orEmpty()) + PerkInfo.PerkItem().also {
                            it.applyType = perkEnum3
                            it.add = add3
                        }
                    }
                    it.params = params
                    it.perkName = perkName
                    it.iconName = perkName
                    // Special perks are always stackable, and the icon name is the perk name.
                    it.stackable = true
                }
                return perkInfo
            }

        }
    }

    constructor(perkInfo: PerkInfo, accuracy: Int, addPerk: Boolean) : super(perkInfo, accuracy, addPerk)

    constructor(perkName: String) : super(perkName)

    constructor()
}
