package com.jalnetor.game.perks

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getAutoInc
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class CustomPerk() : Perk() {
    var currN = 0
    private var params: HashMap<String, PerkInfo.PerkItem.IntModTypePair>? = null
    class PerkInfo {
        private var params: HashMap<String, PerkItem.IntModTypePair>? = null

        class ConditionTuple(val cond: ETargetCondition? = null, val str: String? = null, val num: Int? = null)

        class PerkItem() {
            var params: HashMap<String, IntModTypePair>? = null

            class IntModTypePair {
                var index: Int = -1
                var modType: PerkItemModType = PerkItemModType.Add
            }
            var perkItems: Array<PerkItem>? = null
            var apply: String? = null
            var applyArg: String? = null
            var applyTime = EPerkCondition.OnAttached
            var applyTarget = ETarget.Owner
            var applyType: EApply = EApply.Stat
            var applyLimitType = EApplyLimitType.None
            var applyN: Int? = null
            var applyNForLevel: IntArray? = null
            var level: Int? = null
            var levelForLevel: IntArray? = null
            var duration: Int? = null
            var durationForLevel: IntArray? = null
            var add: Int? = null
            var addForLevel: IntArray? = null
            var mul: Int? = null
            var mulForLevel: IntArray? = null
            var set: Int? = null
            var setForLevel: IntArray? = null
            var changedStatType: String? = null
            var statToChange = EStat.MAXHP
            var isStacked = false
            var removePerkAfterLimit = false
            var condition: String? = null
            var conditions: Array<ConditionTuple>? = null
            var effectModel: Model? = null
            var effectInfo: SubCommandInfo? = null
            /**
             * Kryo's VersionFieldSerializer reads these fields only from data at or above the
             * given version. Older data keeps the defaults declared here.
             */
            @VersionFieldSerializer.Since(251231)
            var showNameOnApplied = false
            @VersionFieldSerializer.Since(260224)
            var stackable = false
            @VersionFieldSerializer.Since(260224)
            var duringBattle = false
            var prefixName: String? = null
            /**
             * The number of applications so far, compared against applyN by isLimitApplicable.
             */
            var currN = 0

            fun getLevel(level: Int): Int? {
                // A fixed level takes precedence over the per-level array. Level 1 reads index 0
                // of levelForLevel.
                return this.level ?: levelForLevel?.let { getAutoInc(it, level - 1) }
            }
            fun getApplyN(level: Int): Int? {
                return this.applyN ?: applyNForLevel?.let { getAutoInc(it, level - 1) }
            }
            // For ZoC perks the application count is tracked on the owning perk
            fun isLimitApplicable(ownerPerk: CustomPerk? = null): Boolean {
                // In the ZoC case the count is read from the owner perk's own owner. If that perk
                // is not a CustomPerk, the limit never blocks.
                return if (ownerPerk != null && ownerPerk.perkType == Perk.EPerkType.ZoC && ownerPerk.ownerPerk != null)
                    // A limit applies only when the type is not None and applyN is positive. With
                    // applyN = 3, applying stays allowed while currN is 0, 1 or 2. Only the fixed
                    // applyN is read here; applyNForLevel is not consulted.
                    applyLimitType == EApplyLimitType.None || applyN == null || applyN!! <= 0
                            || ownerPerk.ownerPerk as? CustomPerk == null || applyN!! > (ownerPerk.ownerPerk as CustomPerk).currN
                else applyLimitType == EApplyLimitType.None || applyN == null || applyN!! <= 0 || applyN!! > currN
            }
            var subPerkInfo: PerkInfo? = null
            private var memberPerks: HashMap<UnitModel, Perk>? = null
            fun isAllMemberPerk(): Boolean {
                // This is true only for OnAttached perks aimed at a group. Summons counts as a
                // group target, but single Summon does not.
                return applyTime == EPerkCondition.OnAttached && applyTarget.equalsAmong(ETarget.Allies, ETarget.AlliesExcludeOwner, ETarget.Enemies, ETarget.Summons)
            }
            fun getAdd(level: Int): Int? = add ?: addForLevel?.let { getAutoInc(it, level - 1) }
            fun getMul(level: Int): Int? = mul ?: mulForLevel?.let { getAutoInc(it, level - 1) }
        }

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

        enum class EApplyLimitType {Cycle, Turn, Battle, Dungeon, None;
            /**
             * The bundle key is "EApplyLimitType.<name>". For an enum, $this gives the constant
             * name.
             */
            fun getName(): String = I18NManager.getBundle("EApplyLimitType.$this")
        }

        enum class ETarget {
            OwnerItem,
            Owner,
            OwnerBack,
            Target,
            Caster,
            PerkCaster,
            Summon,
            FirstTarget,
            LastTarget,
            Allies,
            AlliesExcludeOwner,
            Summons,
            Enemies,
            EnemiesRandom,
            EnemiesRandomInRange,
            EnemyParty,
            Skill,
            None,
            TargetTile,
            CasterTile,
            OwnerTile;
            /**
             * The bundle key is "ETarget.<name>", with the amount passed as the format argument.
             */
            fun getName(amount: Int = 1): String = I18NManager.getBundle("ETarget.$name", amount.toString())
            fun checkTarget(target: Model?, unitTargets: List<Model>? = null): Boolean {
                if (target == null) return false
                return when(this) {
                    // Targets are matched by coordinate, not by identity.
                    FirstTarget -> unitTargets?.firstOrNull()?.coord == target.coord
                    LastTarget -> unitTargets?.lastOrNull()?.coord == target.coord
                    else -> true
                }
            }
            fun getTarget(perk: CustomPerk?, caster: Model?, target: Model?, unitTargets: List<Model>?): Model? {
                return when (this) {
                    OwnerItem -> perk?.ownerItem
                    Owner -> perk?.modelAttached
                    // The tile next to the owner's floor, on the side opposite its facing
                    // direction.
                    OwnerBack -> perk?.modelAttached?.let { attached -> attached.floor()?.nearFloor(attached.modelDir.opposite()) }
                    OwnerTile -> perk?.modelAttached?.floor()
                    // Returns null when checkTarget rejects the target. Plain Target passes for
                    // any non-null target.
                    Target, FirstTarget, LastTarget -> if (checkTarget(target, unitTargets)) target else null
                    TargetTile -> target?.floor()
                    Caster -> caster
                    CasterTile -> caster?.floor()
                    PerkCaster -> perk?.caster
                    // Picks the first ally of the target that the target summoned. Returns null if
                    // the target is not a UnitModel or has no such ally.
                    Summon -> (target as? UnitModel)?.allies?.filter { it.summoner == target }?.getOrNull(0)
                    // Group targets yield the single target passed in, not a list.
                    Allies, Summons, AlliesExcludeOwner, Enemies -> target
                    else -> null
                }
            }
        }
        enum class ETargetCondition {
            Always, CategoryIs, ClassIs, HPLessEqualTo, HPMoreEqualTo, StatMoreEqualTo,
            OnDamaged, OnGuard, OnMiss, IsNear, IsAlly, IsNot, IsActivated, IsEnemy,
            KilledMoreEqualTo, DamagedMoreEqualTo, FloorIs, AbilityIs, Equipping, Facing,
            IsDead, IsInBattle, WeatherIs, OnCrit
        }
    }
    @JvmField
    var perkItems: ArrayList<PerkInfo.PerkItem>? = null
}
