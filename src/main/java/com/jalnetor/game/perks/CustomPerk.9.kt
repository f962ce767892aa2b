package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.items.ItemModel

/**
 * Runtime perk built by PerkInfo.createPerk; the zoc, tile and param fields mirror the PerkInfo
 * they came from.
 */
class CustomPerk : Perk() {
    var tint: Color? = null
    var tilePerkName: String? = null
    var subPerkInfo: PerkInfo? = null
    var zocRange: Int = 0
    lateinit var zocType: PerkInfo.ZoCType
    lateinit var zocCondition: EZocCondition
    var params: HashMap<String, PerkInfo.PerkItem.IntModTypePair>? = null
    var allMemberInfos: ArrayList<PerkInfo.PerkItem>? = null

    class PerkInfo {
        private var display = true
        var displayOnPerkInfoTable = true
        var perkName: String? = null
        var infos: Array<PerkInfo.PerkItem>? = null
        var effectInfos: Array<SubCommandInfo>? = null
        var tint: Color? = null
        var activationEffectInfo: SubCommandInfo? = null
        var bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null
        var duration: Int? = null
        var perkType: EPerkType? = null
        var statusEffectType: EStatusEffectType? = null
        var oneForModel: Boolean? = null
        var aiControlTypes: Array<EAIControlType>? = null
        var iconName: String? = null
        var importanceLevel: Int = 0
        var targetType: ETargetType? = null
        var stackable: Boolean = false
        var params: HashMap<String, PerkItem.IntModTypePair>? = null
        var tilePerkName: String? = null
        var subPerkInfo: PerkInfo? = null
        var zocCondition = EZocCondition.Always
        var zocType = ZoCType.None
        var zocRange = 1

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
            ElementalDamage, AbsDamage,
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
            DeActivate, DeActivateAfter,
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
            IsNot, IsActivated,
            IsEnemy,
            KilledMoreEqualTo, DamagedMoreEqualTo,
            FloorIs,
            AbilityIs,
            Equipping,
            Facing,
            IsDead,
            IsInBattle,
            WeatherIs,
            OnCrit,
        }

        fun getPerkSkillNames(): List<String>? {
            // Collects the applyArg of every Ability item. Returns null when infos is null, not an
            // empty list.
            return infos?.map { if (it.applyType == EApply.Ability) it.applyArg else null }
                ?.filterNotNull()
        }

        fun getPerkUpgradeInfo(level: Int = -1, infoForTable: Boolean = false): String {
            var r = ""
            // hasOther is true when this item's otherHandStat is matched by another item with the
            // same set, add and mul, so the upgrade text can account for the paired hand.
            infos?.forEach { perkItem ->
                val hasOther = perkItem.statToChange.otherHandStat?.let { otherStat ->
                    infos?.find { otherPerk ->
                        otherStat == otherPerk.statToChange
                                && otherPerk.getSet() == perkItem.getSet()
                                && otherPerk.getAdd() == perkItem.getAdd()
                                && otherPerk.getMul() == perkItem.getMul()
                    }
                } != null
                perkItem.getUpgradeInfo(level, hasOther, infoForTable)?.let { str ->
                    if (str != "") {
                        // Each non-empty line becomes " - text" plus a newline. The result is
                        // empty when infos is null.
                        r += " - $str\n"
                    }
                }
            }
            return r
        }

        fun createPerk(level: Int, ownerItem: ItemModel?): CustomPerk {
            val result = CustomPerk()
            result.level = level
            result.display = display
            result.displayOnPerkInfoTable = displayOnPerkInfoTable
            if (perkName != null) {
                result.name = perkName!!
            }
            // A missing perkType defaults to Active.
            result.perkType = perkType ?: EPerkType.Active
            if (oneForModel != null) result.oneForModel = oneForModel!!
            if (targetType != null) result.targetType = targetType!!

            result.importanceLevel = importanceLevel
            result.stackable = stackable
            if (statusEffectType != null) {
                result.statusEffectType = statusEffectType!!
            }
            if (aiControlTypes != null) {
                result.aiControlTypes = aiControlTypes!!
            }
            if (iconName != null) {
                result.iconName = iconName!!
            } else {
                result.iconName = result.defaultIconName
            }
            if (duration != null) {
                result.duration = duration!!
            } else {
                // A StatusEffect with no configured duration lasts 2. Other types keep the
                // duration Perk already has.
                if (result.perkType == EPerkType.StatusEffect) result.duration = 2
            }
            result.zocCondition = zocCondition
            result.zocType = zocType
            result.zocRange = zocRange
            result.tilePerkName = tilePerkName
            result.subPerkInfo = subPerkInfo
            result.perkItems = ArrayList()
            infos?.forEach { i: PerkItem ->
                val item = i.getPerkItem(level)
                result.perkItems.add(item)
                // allMemberInfos stays null unless at least one item is an all-member perk. Each
                // such item gets its own fresh memberPerks map.
                if (i.isAllMemberPerk) {
                    if (result.allMemberInfos == null) result.allMemberInfos = ArrayList()
                    item.memberPerks = HashMap()
                    result.allMemberInfos?.add(item)
                }
            }
            result.perkItems.forEachIndexed { index, perkItem ->
                result.setConditionFlag(EPerkCondition.OnAttached)
                result.initPerkItem(index, perkItem, ownerItem)
            }
            effectInfos?.let { result.effectInfos = it }
            // The tint is copied so changes to the perk's colour don't alter the Color held by
            // this shared PerkInfo.
            tint?.let { result.tint = Color(it) }
            // These infos and params are assigned by reference and shared with every perk created
            // from this PerkInfo.
            activationEffectInfo?.let { result.activationEffectInfo = it }
            bottomEffectInfo?.let { result.bottomEffectInfo = it }
            result.params = params
            return result
        }

        // Parsed from "Target/Condition/Arg"
        class ConditionTuple(str: String) {
            var conditionTarget: ETarget = ETarget.None
            var conditionType: ETargetCondition = ETargetCondition.Always
            var conditionArg: String? = null

            init {
                // For example, "Owner/HPLessEqualTo/30" gives Owner, HPLessEqualTo and "30". A
                // missing or unknown target falls back to Owner, not the None initialiser. An
                // unknown condition becomes Always. The arg is null when there are fewer than
                // three parts.
                val strings = str.split('/')
                conditionTarget =
                    ETarget.values().find { it.name == strings.getOrNull(0) } ?: ETarget.Owner
                conditionType = ETargetCondition.values()
                    .find { it.name == strings.getOrNull(1) } ?: ETargetCondition.Always
                conditionArg = strings.getOrNull(2)
            }

            fun checkCondition(
                perk: CustomPerk?,
                caster: Model?,
                target: Model?,
                info: StatChangeInfo?,
                targetData: TargetData?,
                ability: Ability?
            ): Boolean {
                // A perk on a FloorModel is judged against the unit its owning perk is attached
                // to, not the floor.
                val owner =
                    if (perk?.modelAttached is FloorModel) perk.ownerPerk?.modelAttached?.unit() else perk?.modelAttached?.unit()
                val tempTarget = conditionTarget.getTarget(perk, caster, target, null)
                // An arg of "Target", "Caster" or "Owner" picks the second model. Any other arg,
                // including null or a number, uses target.
                val tempTemp =
                    when (conditionArg) {
                        "Target" -> target
                        "Caster" -> caster
                        "Owner" -> owner
                        else -> target
                    }
                // When no ability is passed, the one from targetData is used.
                return checkCondition2(
                    perk, owner, tempTarget,
                    tempTemp,
                    info,
                    ability ?: targetData?.ability
                )
            }
        }
    }
}
