package com.jalnetor.game.perks

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.basics.getAutoInc
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.basics.Randomizer

class CustomPerk : Perk() {
    lateinit var perkItems:ArrayList<PerkInfo.PerkItem>

    var subPerkInfo:PerkInfo? = null

    class PerkInfo() {
        var bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null
        var duration: Int? = null
        var perkName: String? = null
        var stackable = false
        var subPerkInfo: PerkInfo? = null
        var targetType: Perk.ETargetType? = null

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



        class PerkItem {
            @field:VersionFieldSerializer.Since(260224)
            var duringBattle: Boolean = false
            @field:VersionFieldSerializer.Since(260224)
            var stackable = false
            var perkItems: kotlin.Array<PerkItem>? = null
            var setForLevel: IntArray? = null
            var durationForLevel: IntArray? = null
            private var condition: String? = null
            private var conditions: kotlin.Array<ConditionTuple>? = null
            private var applyTarget: ETarget = ETarget.Owner
            private var apply: String? = null
            private var applyType: EApply = EApply.Stat
            var duration: Int? = null
            private var applyArg: String? = null
            private var set: Int? = null
            private var add: Int? = null
            private var mul: Int? = null
            private var level: Int? = null
            var subPerkInfo: PerkInfo? = null
            var memberPerks:HashMap<UnitModel, Perk>? = null
            fun getSet(level: Int): Int? {
                return set ?: setForLevel?.getAutoInc(level.dec())
            }
            fun getDuration(level: Int): Int? {
                return duration ?: durationForLevel?.getAutoInc(level.dec())
            }

            fun createSubPerk(ownerPerkInfo: PerkInfo?) : PerkInfo? {
                if(perkItems == null) {
                    return null
                }
                var subPerkInfo = PerkInfo()
                if(ownerPerkInfo != null) {
                    subPerkInfo.bottomEffectInfo = BottomEffectModel.BottomEffectInfo().apply {
                        this.vuName = ownerPerkInfo.bottomEffectInfo?.vuName ?: "aura0"
                        this.color = ownerPerkInfo.bottomEffectInfo?.color
                        this.rotate = ownerPerkInfo.bottomEffectInfo?.rotate ?: false
                        this.scale = (ownerPerkInfo.bottomEffectInfo?.scale ?: 1f) * 2f / 3f
                    }
                }
                subPerkInfo.perkName = (ownerPerkInfo?.perkName ?: "") + "SubPerk"
                subPerkInfo.setInfos(perkItems!!)
                subPerkInfo.parsePerkItems()
                return subPerkInfo
            }

            fun addMemberPerk(member:UnitModel?, ownerPerk:CustomPerk?) {
                member?.also {
                    var existingPerk = memberPerks?.getOrNull(member)
                    if(existingPerk != null) {
                        if(existingPerk.modelAttached != member) {
                            member.addPerk(existingPerk)
                        }
                    } else {
                        val perkToAdd = subPerkInfo?.createPerk(level ?: 1, null)
                            ?: PerkGenerator.createPerk(applyArg, level ?: 1)
                            ?: ownerPerk?.subPerkInfo?.createPerk(level ?: 1, null)

                        perkToAdd?.also {
                            memberPerks?.put(member, perkToAdd)
                            member.addPerk(perkToAdd)
                        }
                    }
                }
            }
            fun removeMemberPerk(member:UnitModel?) {
                member?.also {
                    memberPerks?.getOrNull(member)?.also { perk ->
                        member.removePerk(perk)
                    }
                }
            }
            fun addPerk(applyTarget:Model, perkToAdd: Perk? = null, caster: Model?) {
                var perk = memberPerks?.get(applyTarget)

                val d = duration
                val m = mul
                // Only a new perk is applied; an attached perk of the same name is left alone
                if(perk == null || applyArg != perk.name || perk.modelAttached != applyTarget) {
                    perk = perkToAdd ?: PerkGenerator.createPerk(applyArg, level ?: 1)
                    perk?.also {
                        perk.caster = caster
                        if(d != null) {
                            perk.duration = d
                        }

                        when(perk.targetType) {
                            Perk.ETargetType.Unit -> {
                                val unitModel = applyTarget as? UnitModel ?: applyTarget.unit()
                                unitModel?.addPerk(perk, m ?: 100)
                            }
                            Perk.ETargetType.Map -> {
                                if(Randomizer.static.isInPercent((m ?: 100))) {
                                    val mapModel = when {
                                        applyTarget is FloorModel -> applyTarget
                                        InputManager.inGame -> applyTarget.floor()
                                        else -> null
                                    }
                                    mapModel?.addPerk(perk)
                                }
                            }
                            else -> {
                                if(Randomizer.static.isInPercent(m ?: 100)) {
                                    applyTarget.addPerk(perk)
                                }
                            }
                        }
                    }
                }
            }
            fun parseCondition() {
                val conditions = condition?.split(*charArrayOf())?.map { ConditionTuple(it) }
                condition = null
                this.conditions = conditions?.toTypedArray()
                val applyStringSplit = apply?.split(*charArrayOf())
                apply = null
                if(applyStringSplit == null) return
                applyType = EApply.entries.firstOrNull {
                    it.name == applyStringSplit.getOrNull(0)
                } ?: EApply.Stat
                applyTarget = ETarget.entries.firstOrNull {
                    it.name == applyStringSplit.getOrNull(1)
                } ?: ETarget.Owner
                applyArg = applyStringSplit.getOrNull(2)

            }

            fun getAddStr(num:Int) = if(num >= 0) "+$num" else "$num"
            fun getPerStr(num:Int) = "$num%"
        }
    }
}
