package com.jalnetor.game.perks

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.getAutoInc
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.stats.EStat

class CustomPerk : Perk() {
    private var subPerkInfo: PerkInfo? = null

    class PerkInfo {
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
            EnablePerk,
        }
        enum class ETargetCondition {
            Always,
            CategoryIs,
            ClassIs,
            HPLessEqualTo,
            HPMoreEqualTo,
            StatMoreEqualTo,
            OnDamaged,
            OnGuard,
            OnMiss,
            IsNear,
            IsAlly,
            IsNot,
            IsActivated,
            IsEnemy,
            KilledMoreEqualTo,
            DamagedMoreEqualTo,
            FloorIs,
            AbilityIs,
            Equipping,
            Facing,
            IsDead,
            IsInBattle,
            WeatherIs,
            OnCrit
        }
        private var subPerkInfo: PerkInfo? = null
        private var duration: Int? = null

        /* default false */
        private var stackable = false

        class PerkItem {
            class IntModTypePair {
                var index: Int = -1
                var modType: PerkItemModType = PerkItemModType.Add
            }

            enum class PerkItemModType {
                Add, Mul, Set, ApplyN, Duration, Level
            }
            private var applyTime = EPerkCondition.OnAttached
            private var level: Int? = null
            private var applyTarget: ETarget = ETarget.Owner
            private var applyType = EApply.Stat
            private var applyLimitType = EApplyLimitType.None

            private var statToChange: EStat = EStat.MAXHP
                private set

            private var changedStatType: String? = null

            private var add: Int? = null

            private var addForLevel: IntArray? = null
            private var mul: Int? = null

            private var mulForLevel: IntArray? = null

            private var set: Int? = null
            private var setForLevel: IntArray? = null
            private var conditions: Array<ConditionTuple>? = null
            private var condition: String? = null
            private var apply: String? = null
            private var applyArg: String? = null
            private var applyN: Int? = null

            private var duration: Int? = null

            private var removePerkAfterLimit = false

            private var subPerkInfo: PerkInfo? = null

            /**
             * Kryo VersionFieldSerializer skips this field when reading data written before this
             * version, so it keeps its initializer (false).
             */
            @VersionFieldSerializer.Since(260224)
            private var duringBattle = false

            private var effectInfo: SubCommandInfo? = null

            /**
             * Data from before this version leaves this false, so older saves never show the name
             * on apply.
             */
            @VersionFieldSerializer.Since(251231)
            /* default false */
            private var showNameOnApplied = false

            /**
             * Data from before this version leaves this false.
             */
            @VersionFieldSerializer.Since(260224)
            /* default false */
            private var stackable = false

            /**
             * A name found in both EAbilityType and SchoolOfAbility resolves to EAbilityType,
             * which is checked first. No match gives "".
             */
            fun getAbilityStringName(it: String): String {
                return when (it) {
                    "BowSkill" -> I18NManager.getBundle("BowSkill")
                    "IsNotDelayed" -> I18NManager.getBundle("IsNotDelayed")
                    "IsDelayed" -> I18NManager.getBundle("IsDelayed")
                    "GunSkill" -> I18NManager.getBundle("GunSkill")
                    "CorpseSkill" -> I18NManager.getBundle("CorpseSkill")
                    "Magic" -> I18NManager.getBundle("Magic")
                    else -> EAbilityType.values().firstOrNull { t -> t.name == it }?.getName() ?: SchoolOfAbility.values().firstOrNull { a -> a.name == it }?.getName() ?: ""
                }
            }

            /**
             * Lookup order sets precedence: restrict type, then physical/magic type, then ability
             * type, then school. The first match wins, and no match gives "".
             */
            fun getRestrictionString(restrictionName: String): String {
                return when (restrictionName) {
                    else -> UnitModel.ERestrictType.values().firstOrNull { t -> t.name == restrictionName }?.getName()
                        ?: EPhyMagType.values().firstOrNull { t -> t.name == restrictionName }?.name?.let { I18NManager.getBundle(
                            "phy_mag_restrict_arg", it) }
                        ?: EAbilityType.values().firstOrNull { t -> t.name == restrictionName }?.let { I18NManager.getBundle(
                            "ability_restrict_arg", it.getName()) }
                        ?: SchoolOfAbility.values().firstOrNull { a -> a.name == restrictionName }?.getName()?.let { I18NManager.getBundle(
                            "school_restrict_arg", it) } ?: ""
                }
            }

            /**
             * Describes how this item changes from level - 1 to [level].
             * Returns null when [bothHand] is set and the stat is not a main-hand stat.
             */
            fun getUpgradeInfo(level: Int = -1, bothHand: Boolean = false, showSpecificStatInfo: Boolean = false): String? {
                // Only OnAct and OnHit get a prefix; every other trigger adds an empty leading
                // word.
                val bundle = when (applyTime) {
                    EPerkCondition.OnAct -> I18NManager.getBundle("when_attack")
                    EPerkCondition.OnHit -> I18NManager.getBundle("when_hit")

                    else -> ""
                }
                val s = when (applyType) {
                    EApply.Stat -> {
                        // A missing per-level table counts as 0 for both levels, so its delta is 0
                        // and it never wins the branch below.
                        val inc = addForLevel?.getAutoInc(level) ?: 0
                        val before = addForLevel?.getAutoInc(level - 1) ?: 0

                        val mul = mulForLevel?.getAutoInc(level) ?: 0
                        val mulBefore = mulForLevel?.getAutoInc(level - 1) ?: 0

                        val abs = setForLevel?.getAutoInc(level) ?: 0
                        val absBefore = setForLevel?.getAutoInc(level - 1) ?: 0

                        // Each delta compares the value at [level] with the value at level - 1.
                        val addDelta = inc - before
                        val muliplyDelta = mul - mulBefore
                        val absDelta = abs - absBefore

                        // With bothHand set, any stat whose name lacks "MAIN" returns null for the
                        // whole method rather than an empty string, so callers must handle null
                        // separately from "".
                        val valueName = if (bothHand) {
                            if (statToChange.name.contains("MAIN")) statToChange.getBothHandName()
                            else return null
                        } else statToChange.getName()

                        if (showSpecificStatInfo && statToChange.showInfoOnSkillInfo()) statToChange.getDesc()

                        // Only the first non-zero delta is shown: an add change hides any mul or
                        // set change at the same level.
                        when {
                            // For example, if the add table yields 3 before and 5 now, this gives
                            // "Name : +3 -> +5". A current value of 0 prints nothing after the
                            // arrow.
                            addDelta != 0 -> valueName + " : ${if (before > 0) "+" + before else "$before"} -> ${if (inc > 0) "+" + inc else if (inc < 0) "$inc" else ""}"
                            muliplyDelta != 0 -> {
                                "$valueName : x $mulBefore%" + (if (mul > 0) "x${mul}%" else if (mul < 0) "${mul}%" else "") + " -> " + (if (mul > 0) "x${mul}%" else if (mul < 0) "${mul}%" else "")
                            }

                            absDelta != 0 -> "$valueName : $absBefore%${if (abs > 0 || abs < 0) "$abs" else ""} -> ${if (abs > 0 || abs < 0) "$abs" else ""}"

                            else -> ""
                        }
                    }
                    EApply.ElementalDamage -> {
                        // applyArg is read as "type:ratio". A missing part, or a type that matches
                        // no EDmgType name, becomes an empty string instead of failing.
                        val split = applyArg?.split(":")
                        val type = split?.getOrNull(0)?.let { type ->
                            EDmgType.values().firstOrNull { t ->
                                t.name == type
                            }?.getName()
                        } ?: ""
                        val ratio = split?.getOrNull(1) ?: ""

                        I18NManager.getBundle("elemental_damage", type, ratio)
                    }
                    EApply.AbsDamage -> {
                        I18NManager.getBundle("abs_damage", "")
                    }
                    EApply.EquipStat -> {
                        "${if (applyArg == "ArmorPiercing") {
                            "+ " + I18NManager.getBundle("armor_piercing")
                        } else if (applyArg == "NoPenalty") {
                            "+ " + I18NManager.getBundle("no_penalty")
                        } else "+ $add ${(applyArg?.let { EEquipStat.values().firstOrNull { t -> t.name == it }?.getName() } ?: "")}"}"
                    }
                    else -> ""
                }
                // Conditions without a case here add an empty string, which still adds a space
                // when joined.
                val cons = conditions?.map {
                    when (it.conditionType) {
                        ETargetCondition.CategoryIs,
                        ETargetCondition.ClassIs -> I18NManager.getBundle("on_condition", I18NManager.getObjName(it.conditionArg), it.conditionTarget.getName())
                        ETargetCondition.OnGuard -> I18NManager.getBundle("on_target_guard")
                        ETargetCondition.OnMiss -> I18NManager.getBundle("on_target_miss")
                        else -> ""
                    }
                }?.joinToString( " ") ?: ""

                // An empty effect text suppresses the prefix and conditions entirely, even if
                // those are non-empty.
                return if (s == "") "" else "$bundle $s $cons"
            }

            /**
             * Copies this item with its level-dependent values resolved for [perkLevel].
             */
            fun getPerkItem(perkLevel: Int): PerkItem {
                // Level-dependent fields are resolved through their getters for perkLevel. All
                // other fields are copied as they are.
                val p = PerkItem()
                p.applyTime = applyTime
                p.changedStatType = changedStatType
                p.statToChange = statToChange
                p.level = getLevel(perkLevel)
                // Array clone is shallow: the copy gets its own array but shares the
                // ConditionTuple elements.
                p.conditions = conditions?.clone()
                p.applyTarget = applyTarget
                p.applyType = applyType
                p.applyArg = applyArg
                p.add = getAdd(perkLevel)
                p.mul = getMul(perkLevel)
                p.set = getSet(perkLevel)
                p.condition = condition
                p.apply = apply
                p.applyLimitType = applyLimitType
                p.applyN = getApplyN(perkLevel)
                p.duration = getDuration(perkLevel)
                p.removePerkAfterLimit = removePerkAfterLimit
                // subPerkInfo and effectInfo are shared by reference with this item, not copied.
                p.subPerkInfo = subPerkInfo
                p.effectInfo = effectInfo
                p.showNameOnApplied = showNameOnApplied
                p.duringBattle = duringBattle
                p.stackable = stackable
                return p
            }
        }
    }

}
