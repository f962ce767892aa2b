package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.diffStr
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat

class CustomPerk() : Perk() {
    private var subPerkInfo: PerkInfo? = null

    enum class EChangedStatType() {
        Attack,
        Damaging,
        PhysicalAttack,
        MagicalAttack,
        WeaponAttack,
        PhysicalMeleeAttack,
        PhysicalRangedAttack,
        RangedAttack,
        Healing,
        NonDarkHealing,
        NonPhysicalHealing,
        Always,
        Summon,
        Buff,
        Debuff,
        Guardable,
    }

    class PerkInfo {
        var perkName: String? = null

        private var enrollSkillInfo: PerkInfo.PerkItem? = null

        fun getEnrollSkillInfo(): PerkInfo.PerkItem? {
            return enrollSkillInfo
        }

        private var subPerkInfo: PerkInfo? = null

        fun getSubPerkInfo(): PerkInfo? {
            return subPerkInfo
        }

        enum class EApply() {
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

        enum class EApplyLimitType() {
            Cycle, Turn, Battle, Dungeon, None;

            fun getName(): String {
                return I18NManager.getBundle("EApplyLimitType.$this")
            }
        }

        enum class ETargetCondition() {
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
            OnCrit;
        }

        class PerkItem() {
            var applyTime: EPerkCondition = EPerkCondition.OnAttached
            var applyTarget: ETarget = ETarget.Owner
            var applyType: EApply = EApply.Stat
            var applyLimitType: EApplyLimitType = EApplyLimitType.None
            var changedStatType: String? = null
            var statToChange: EStat = EStat.MAXHP
            var applyArg: String? = null
            var add: Int? = null
            var conditions: Array<ConditionTuple>? = null
            var subPerkInfo: PerkInfo? = null

            // Builds the description text of this perk item; returns null when there is nothing to show.
            fun getInfo(otherPerkItem: PerkItem?, level: Int, bothHand: Boolean, perkInfo: PerkInfo?, customPerk: CustomPerk?, showUpgradeInfo: Boolean = false, simpleInfo: Boolean = false, ownerPerk: CustomPerk? = null, owner: Model? = null): String? {
                var NAME = ""
                val _add = getAdd(level)
                val _per = getMul(level)
                val _set = getSet(level)
                val _duration = getDuration(level)
                val _level = getLevel(level) ?: 1
                val _applyN = getApplyN(level) ?: 0

                var _add_next: Int? = null
                var _per_next: Int? = null
                var _set_next: Int? = null
                var _duration_next: Int? = null
                var _level_next: Int? = null
                var _applyN_next: Int? = null

                if (showUpgradeInfo) {
                    _add_next = getAdd(level + 1)
                    _per_next = getMul(level + 1)
                    _set_next = getSet(level + 1)
                    _duration_next = getDuration(level + 1)
                    _level_next = getLevel(level + 1) ?: 1
                    _applyN_next = getApplyN(level + 1) ?: 0
                }

                var NPerStr = ""
                if (_add != null) {
                    NPerStr = "${getAddStr(_add)}${diffStr(_add, _add_next)}"
                } else if (_per != null) {
                    NPerStr = "${getPerStr(_per)}${diffStr(_per, _per_next)}"
                } else if (_set != null) {
                    NPerStr = "${I18NManager.getBundle("set")} $_set ${diffStr(_set, _set_next)}"
                }

                NAME = when (applyTime) {
                    EPerkCondition.OnAttached -> ""
                    EPerkCondition.OnDettached -> I18NManager.getBundle("on_dettached")
                    EPerkCondition.OnStacked -> I18NManager.getBundle("on_stacked")
                    EPerkCondition.OnTurnInit -> I18NManager.getBundle("on_turn_init")
                    EPerkCondition.OnTurnEnd -> I18NManager.getBundle("on_turn_end")
                    EPerkCondition.Done -> ""
                    EPerkCondition.BeforeAct, EPerkCondition.OnAct, EPerkCondition.AfterAct -> {
                        val _applyTo = changedStatType?.split(" ")?.map {
                            if (it.startsWith("MagicalAttack:")) {
                                I18NManager.getBundle("magical_attack_arg", EDmgType.values().find { e -> e.name == it.substring("MagicalAttack:".length) }?.getName() ?: "")
                            } else when (EChangedStatType.values().find { e -> e.name == it }) {
                                EChangedStatType.Attack -> I18NManager.getBundle("attack")
                                EChangedStatType.Damaging -> I18NManager.getBundle("attack")
                                EChangedStatType.Always -> ""
                                EChangedStatType.PhysicalAttack -> I18NManager.getBundle("physical_attack")
                                EChangedStatType.MagicalAttack -> I18NManager.getBundle("magical_attack")
                                EChangedStatType.WeaponAttack -> I18NManager.getBundle("weapon_attack")
                                EChangedStatType.PhysicalMeleeAttack -> I18NManager.getBundle("physical_melee_attack")
                                EChangedStatType.PhysicalRangedAttack -> I18NManager.getBundle("physical_ranged_attack")
                                EChangedStatType.RangedAttack -> I18NManager.getBundle("ranged_attack")
                                EChangedStatType.Guardable -> ""
                                EChangedStatType.Healing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonDarkHealing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonPhysicalHealing -> I18NManager.getBundle("healing")
                                EChangedStatType.Summon -> I18NManager.getBundle("on_summoning")
                                EChangedStatType.Buff -> I18NManager.getBundle("on_buff")
                                EChangedStatType.Debuff -> I18NManager.getBundle("on_debuff")
                                else -> ""
                            }
                        }?.filter { it != "" }?.joinToString(" ")
                        if (_applyTo != null) I18NManager.getBundle("on_applying_arg", _applyTo) else ""
                    }
                    EPerkCondition.BeforeComputeHit, EPerkCondition.BeforeHit, EPerkCondition.OnHit -> {
                        val _applyTo = changedStatType?.split(" ")?.map {
                            if (it.startsWith("MagicalAttack:")) {
                                I18NManager.getBundle("magical_attack_arg", EDmgType.values().find { e -> e.name == it.substring("MagicalAttack:".length) }?.getName() ?: "")
                            } else when (EChangedStatType.values().find { e -> e.name == it }) {
                                EChangedStatType.Attack -> I18NManager.getBundle("attack")
                                EChangedStatType.Damaging -> I18NManager.getBundle("attack")
                                EChangedStatType.PhysicalAttack -> I18NManager.getBundle("physical_attack")
                                EChangedStatType.MagicalAttack -> I18NManager.getBundle("magical_attack")
                                EChangedStatType.WeaponAttack -> I18NManager.getBundle("weapon_attack")
                                EChangedStatType.PhysicalMeleeAttack -> I18NManager.getBundle("physical_melee_attack")
                                EChangedStatType.PhysicalRangedAttack -> I18NManager.getBundle("physical_ranged_attack")
                                EChangedStatType.RangedAttack -> I18NManager.getBundle("ranged_attack")
                                EChangedStatType.Guardable -> I18NManager.getBundle("guardable")
                                EChangedStatType.Healing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonDarkHealing -> I18NManager.getBundle("healing")
                                else -> ""
                            }
                        }?.filter { it != "" }?.joinToString(" ")
                        if (_applyTo != null) I18NManager.getBundle("on_hit_by_arg", _applyTo) else ""
                    }
                    EPerkCondition.OnWeaponUse -> I18NManager.getBundle("on_weapon_use")
                    EPerkCondition.OnWeaponHit -> I18NManager.getBundle("on_weapon_hit")
                    EPerkCondition.OnGuard -> I18NManager.getBundle("on_guard")
                    EPerkCondition.OnBattleWin -> I18NManager.getBundle("on_battle_win")
                    EPerkCondition.OnBattleStart -> I18NManager.getBundle("on_battle_start")
                    EPerkCondition.OnAbilityDone -> I18NManager.getBundle("on_ability_done")
                    EPerkCondition.OnKillWithWeapon -> I18NManager.getBundle("on_kill_enemy")
                    EPerkCondition.OnDeActivated -> if (simpleInfo) "" else I18NManager.getBundle("on_deactivated")
                    EPerkCondition.IfPrecedingApplied -> ""
                    EPerkCondition.OnBattleEnd -> I18NManager.getBundle("on_battle_end")
                    EPerkCondition.OnUnitArrived -> I18NManager.getBundle("on_unit_arrived")
                    EPerkCondition.OnPositionChanged -> I18NManager.getBundle("on_position_changed_arg", applyTarget.getName())
                    EPerkCondition.DuringUnitIsOnFloor -> I18NManager.getBundle("during_unit_is_on_floor")
                    EPerkCondition.OnPhaseEnd -> I18NManager.getBundle("on_phase_end")
                    else -> ""
                }

                var subApplied = ""
                var subAppliedName: String? = null
                var subPerkApplied: PerkInfo? = null
                var skillAbilityName: String? = null
                var skillAbilityNameGetName: String? = null
                when (applyType) {
                    EApply.Stat -> {
                        if (statToChange != EStat.AP) {
                            var statChanged = statToChange.getName()
                            if (bothHand) {
                                if (statToChange.name.contains("MAIN")) {
                                    statChanged = (statToChange).getBothHandName()
                                } else return null
                            }
                            subApplied = "$statChanged: $NPerStr"
                            if (applyTime == EPerkCondition.Done) subApplied += " (${bundle("included_in")})"
                        }
                    }
                    EApply.ElementalDamage -> {
                        subApplied = I18NManager.getBundle("elemental_damage",
                            applyArg?.split(" ")?.getOrNull(0)?.let {
                                EDmgType.values().find { e -> e.name == it }?.getName()
                            } ?: "",
                            applyArg?.split(" ")?.getOrNull(1) ?: NPerStr
                        )
                    }
                    EApply.AbsDamage -> {
                        subApplied = I18NManager.getBundle("abs_damage", NPerStr)
                    }
                    EApply.Push -> {
                        subApplied = I18NManager.getBundle("apply_push_desc", _add.toString())
                    }
                    EApply.Steal -> {
                        if (statToChange == EStat.HP) {
                            val steal = applyArg?.toIntOrNull() ?: _per
                            subApplied = I18NManager.getBundle("life_steal_percent", steal.toString())
                        } else if (applyTime == EPerkCondition.OnKillWithWeapon) {
                            subApplied = I18NManager.getBundle("resource_steal_kill_arg", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                        } else {
                            subApplied = I18NManager.getBundle("resource_steal_arg", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                        }
                    }
                    EApply.Resource -> {
                        subApplied = I18NManager.getBundle("resource_add", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                    }
                    EApply.ArmorCrush -> {
                        subApplied = I18NManager.getBundle("armor_crush_amount", applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                    }
                    EApply.EquipStat -> {
                        subApplied = if (applyArg == "ArmorPiercing") {
                            "+ ${I18NManager.getBundle("armor_piercing")}"
                        } else if (applyArg == "NoPenalty") {
                            "+ ${I18NManager.getBundle("no_penalty")}"
                        } else {
                            "+ $_add ${applyArg?.let { EEquipStat.values().find { e -> e.name == it }?.getName() } ?: ""}${if (applyTime == EPerkCondition.OnItemCreated) {
                                " (${bundle("included_in")})"
                            } else ""}"
                        }
                    }
                    EApply.ModifyStatChange -> {
                        if (!simpleInfo || showUpgradeInfo) when (applyArg) {
                            "Damage" -> subApplied = "${I18NManager.getBundle("damage")}: $NPerStr"
                            "Amount" -> subApplied = "${I18NManager.getBundle("amount")}: $NPerStr"
                            "PerkDuration" -> subApplied = "${I18NManager.getBundle("perk_duration")}: $NPerStr"
                            "ToHolyAttack" -> subApplied = I18NManager.getBundle("change_to_holy_attack", NPerStr)
                            "SetGuardable" -> subApplied = I18NManager.getBundle("set_guardable")
                            "GiveBack" -> subApplied = I18NManager.getBundle("give_back_by", NPerStr, applyTarget.getName())
                            "ArmorPiercing" -> subApplied = I18NManager.getBundle("make_armor_piercing")
                            "SummonDuration" -> subApplied = "${I18NManager.getBundle("summon_duration")}: $NPerStr"
                            "Level" -> subApplied = "${I18NManager.getBundle("level")}: $NPerStr"
                            "Duration" -> subApplied = "${I18NManager.getBundle("duration")}: $NPerStr"
                            "Accuracy" -> subApplied = "${I18NManager.getBundle("accuracy")}: $NPerStr"
                            "Dodge" -> subApplied = "${I18NManager.getBundle("dodge")}: $NPerStr"
                            "LevelToCaster" -> subApplied = "${I18NManager.getBundle("level")}: ${I18NManager.getBundle("casters_level")} $NPerStr"
                            "HealingAmount" -> subApplied = "${I18NManager.getBundle("healing_amount")}: $NPerStr"
                            "Reflect" -> subApplied = I18NManager.getBundle("reflect", NPerStr, applyTarget.getName())
                            "Cancel" -> subApplied = I18NManager.getBundle("cancel_act", NPerStr)
                        }
                    }
                    EApply.Facing -> {
                        if (!simpleInfo) if (applyArg == "Opposite") subApplied = I18NManager.getBundle("change_facing_opposite", applyTarget.getName())
                        else if (applyArg == "Random") subApplied = I18NManager.getBundle("change_facing_random", applyTarget.getName())
                        else subApplied = I18NManager.getBundle("change_facing_arg", applyTarget.getName(), applyArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                    }
                    EApply.AddSkill -> {
                        val abilityName = I18NManager.getAbName(applyArg ?: "")
                        subApplied = I18NManager.getBundle("add_skill_target", "$_level${diffStr(_level, _level_next)}", abilityName)
                    }
                    EApply.Heal -> {
                        subApplied = I18NManager.getBundle("heal_arg", applyTarget.getName(), NPerStr)
                    }
                    EApply.Kill -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("kill_arg", applyTarget.getName()) else ""
                    }
                    EApply.Revive -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("revive_arg", applyTarget.getName()) else ""
                    }
                    EApply.RemoveThis -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("remove_this_perk") else ""
                    }
                    EApply.RemoveWaterPenalty -> {
                        subApplied = I18NManager.getBundle("remove_water_penalty")
                    }
                    EApply.InvalidateMove -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("invalidate_move") else ""
                    }
                    EApply.StatResult -> {
                        subApplied = I18NManager.getBundle("change_stat_result_to",
                            applyArg?.let { CStatChange.EResult.values().find { e -> e.name == it }?.getName() } ?: ""
                        )
                    }
                    EApply.Activate -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("activate_arg") else ""
                    }
                    EApply.DeActivateAfter -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("deactivate_after_arg", NPerStr) else ""
                    }
                    EApply.Mark -> {
                        subApplied = I18NManager.getBundle("mark_arg", applyTarget.getName(), applyArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                    }
                    EApply.Restrict -> {
                        val s = applyArg?.split(" ")?.map { getRestrictionString(it) }?.filter { it != null && it != "" }
                        subApplied = if (simpleInfo) s?.joinToString("/ ") ?: "" else s?.joinToString("\n    ") ?: ""
                    }
                    EApply.ChangeAI -> {
                        val s = EStrategy.values().find { e -> e.name == applyArg }
                        val p = EPerception.values().find { e -> e.name == applyArg }
                        if (s == null) {
                            if (p != null) subApplied = I18NManager.getBundle("change_perception_to_arg", p.getName(), p.getDesc())
                        } else subApplied = I18NManager.getBundle("change_strategy_to_arg", s.getName(), s.getDesc())
                    }
                    EApply.Perk -> {
                        // Sub perk lookup: own, asset map, then the perks and perk info passed in
                        val subPerkInfo = this.subPerkInfo ?: Global.getAssets().perkInfoMap.getOrNull(applyArg) ?: customPerk?.getSubPerkInfo() ?: perkInfo?.getSubPerkInfo() ?: ownerPerk?.getSubPerkInfo()
                        subPerkApplied = subPerkInfo
                        subAppliedName = subPerkInfo?.perkName ?: applyArg
                        subApplied = if (applyTarget == ETarget.Owner) {
                            val perkName = I18NManager.getPerkName(subPerkInfo?.perkName ?: applyArg ?: "")
                            val subPerkRes =
                            "$perkName${if (level > 0) " $_level${diffStr(_level, _level_next)}" else ""}"
                            val subPerkExtra = "${if (_duration != null && _duration > 0) {
                                "(${I18NManager.getBundle("duration")}: $_duration${diffStr(_duration, _duration_next)})"
                            } else ""}${
                                if (_per != null) {
                                    I18NManager.getBundle("chance_of", _per.toString())
                                } else {
                                    ""
                                }
                            }"
                            I18NManager.getBundle("add_perk_owner", subPerkRes, subPerkExtra, I18NManager.getPerkDesc(applyArg ?: ""))
                        } else {
                            val perkName = I18NManager.getPerkName(subPerkInfo?.perkName ?: applyArg ?: "")
                            I18NManager.getBundle("add_perk_arg",
                                "${perkName}${
                                    if (level > 0) " $_level${diffStr(_level, _level_next)}" else ""}${
                                if (_per != null) {
                                    I18NManager.getBundle("chance_of", _per.toString())
                                } else {
                                    ""
                                }
                            }",
                                applyTarget.getName(_add ?: 1)
                            )
                        }
                    }
                    EApply.EnrollSkill -> {
                    }
                    EApply.Ability -> {
                        val abilityName = if (applyArg == "#Basic") {
                            skillAbilityName = "#Basic"
                            I18NManager.getBundle("basic_attack_skill")
                        } else {
                            val abilityName =
                            if (applyArg == "#Enrolled")
                                customPerk?.getEnrolledAbility()?.getName()
                                    ?: perkInfo?.getEnrollSkillInfo()?.applyArg
                            else applyArg
                            skillAbilityName = abilityName
                            I18NManager.getAbName(abilityName ?: "")
                        }
                        skillAbilityNameGetName = abilityName
                        subApplied = I18NManager.getBundle("cast_skill_to_the",
                            abilityName + (if (level > 0) " $_level${diffStr(_level, _level_next)}" else ""),
                            applyTarget.getName(_add ?: 1))
                        subApplied += "${if (_per != null) {
                            I18NManager.getBundle("chance_of", _per.toString())
                        } else {
                            ""
                        }}"
                    }
                    EApply.ChangeClass -> {
                    }
                    EApply.ChangeRace -> {
                    }
                    EApply.SkillStat -> {
                        subApplied = I18NManager.getBundle("skill_stat_arg", I18NManager.getBundle("SkillStat.${applyArg ?: ""}"), NPerStr)
                    }
                    else -> {
                    }
                }

                var conditionsStr = conditions?.map {
                    when (it.conditionType) {
                        ETargetCondition.AbilityIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                getAbilityStringName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("ability_is_arg", e ?: "")
                        }
                        ETargetCondition.CategoryIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                I18NManager.getObjName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("on_condition", e ?: "", it.conditionTarget.getName())
                        }
                        ETargetCondition.ClassIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                I18NManager.getObjName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("on_condition", e ?: "", it.conditionTarget.getName())
                        }
                        ETargetCondition.HPMoreEqualTo -> {
                            I18NManager.getBundle("hp_more_equal_to", it.conditionTarget.getName(), it.conditionArg ?: "")
                        }
                        ETargetCondition.HPLessEqualTo -> {
                            I18NManager.getBundle("hp_less_equal_to", it.conditionTarget.getName(), it.conditionArg ?: "")
                        }
                        ETargetCondition.DamagedMoreEqualTo -> {
                            I18NManager.getBundle("damage_more_equal_to", it.conditionArg ?: "")
                        }
                        ETargetCondition.Equipping -> {
                            I18NManager.getBundle("equipping_arg", it.conditionTarget.getName(), it.conditionArg?.let { ItemModel.EItemType.values().find { e -> e.name == it }?.getName() } ?: "")
                        }
                        ETargetCondition.StatMoreEqualTo -> {
                            val _name = it.conditionArg?.split(" ")?.getOrNull(0)?.let { EStat.values().find { e -> e.name == it }?.getName() } ?: ""
                            val num = it.conditionArg?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
                            I18NManager.getBundle("stat_more_equal_to", _name, it.conditionTarget.getName(), num.toString())
                        }
                        ETargetCondition.IsNear -> {
                            if (simpleInfo) "" else
                            I18NManager.getBundle("is_near_arg", it.conditionTarget.getName(), it.conditionArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                        }
                        ETargetCondition.IsAlly -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_ally_arg", it.conditionTarget.getName())
                        }
                        ETargetCondition.OnGuard -> {
                            I18NManager.getBundle("on_target_guard")
                        }
                        ETargetCondition.OnMiss -> {
                            I18NManager.getBundle("on_target_miss")
                        }
                        ETargetCondition.IsDead -> {
                            I18NManager.getBundle("is_dead", it.conditionTarget.getName())
                        }
                        ETargetCondition.IsActivated -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_activated")
                        }
                        ETargetCondition.IsEnemy -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_enemy_arg", it.conditionTarget.getName())
                        }
                        ETargetCondition.KilledMoreEqualTo -> {
                            I18NManager.getBundle("kill_more_equal_to", it.conditionArg ?: "")
                        }
                        ETargetCondition.WeatherIs -> {
                            I18NManager.getBundle("weather_is", it.conditionArg ?: "")
                        }
                        ETargetCondition.FloorIs -> {
                            I18NManager.getBundle("floor_is_arg", it.conditionTarget.getName(), it.conditionArg?.let { bundle(it) } ?: "")
                        }
                        else -> ""
                    }
                }?.filter { it != "" }


                var prefix = if (simpleInfo) {
                    conditionsStr?.joinToString("/") ?: ""
                } else conditionsStr?.map {
                    "   * $it"
                }?.joinToString(" ${I18NManager.getBundle("and")}\n") ?: ""

                var nextPerkInfo = ""

                if (subPerkApplied != null) {
                    nextPerkInfo = "\n\n# [GREEN]${I18NManager.getPerkName(subPerkApplied.perkName ?: "")}${subPerkApplied.getPerkInfoDescription(_level, showUpgradeInfo, simpleInfo)}\n"
                } else if (subAppliedName != null) {
                    nextPerkInfo = "\n\n# [GREEN]${I18NManager.getPerkName(subAppliedName)}${I18NManager.getPerkDesc(subAppliedName)}\n"
                }

                var abilityDesc = ""
                if (skillAbilityName != null) {
                    if (skillAbilityName == "#Basic") {
                        val ability = (ownerPerk?.getModelAttached() as? UnitModel)?.basicAttackSkill
                        var skillInfoToShow: SkillInfo? = ability?.getInfo()
                        if (ability == null || skillInfoToShow == null) {
                            skillInfoToShow = if (owner is UnitModel) {
                                val ownerAbility = owner.basicAttackSkill
                                if (ownerAbility != null) ownerAbility.getInfo() else Global.getAssets().getAbilityInfo("mainhand_melee_attack")
                            } else {
                                Global.getAssets().getAbilityInfo("mainhand_melee_attack")
                            }
                        }
                        abilityDesc += "\n\n# [GREEN]${I18NManager.getBundle("basic_attack_skill")} $_level${I18NManager.getBundle("basic_attack_skill_desc")}\n" +
                                (skillInfoToShow?.getSimpleAmountDesc(_level, showUpgradeInfo) ?: "")
                    } else {
                        val abilityInfoToShow = Global.getAssets().abilityInfoMap[skillAbilityName] as SkillInfo?
                        abilityDesc += "\n\n# [GREEN]${skillAbilityNameGetName}${I18NManager.getAbDesc(skillAbilityName)}\n" +
                                "${abilityInfoToShow?.getSimpleAmountDesc(_level, showUpgradeInfo) ?: ""}"
                    }
                }
                if (applyLimitType != EApplyLimitType.None && _applyN > 0) subApplied += " (${I18NManager.getBundle("applied_only_for_arg", applyLimitType.getName(), "$_applyN${diffStr(_applyN, _applyN_next)}")})"
                if (NAME == "" && subApplied == "" && prefix == "") return null

                if (simpleInfo) {
                    var str = ""
                    if (subApplied != "") if (prefix != "") {
                        str = if (subApplied.length > 25) "  $prefix\n    => $subApplied"
                        else "  $subApplied ($prefix)"
                    } else str = subApplied
                    if (showUpgradeInfo) return str + nextPerkInfo + abilityDesc else return str
                } else {
                    if (applyTime == EPerkCondition.IfPrecedingApplied && subApplied != "") return "     => $subApplied$nextPerkInfo$abilityDesc" else {
                        if (NAME != "" || prefix != "" || applyTime == EPerkCondition.IfPrecedingApplied) subApplied = "     => $subApplied"
                        var header = NAME
                        if (NAME != "") header = " - $NAME\n"
                        else if (prefix == "") subApplied = " - $subApplied"
                        subApplied = header + (if (prefix != "") "$prefix\n" else prefix) + subApplied + nextPerkInfo + abilityDesc
                    }
                }
                return subApplied
            }
        }
    }

}
