package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat

class CustomPerk : Perk() {

    class PerkInfo {
        enum class ETargetCondition {
            Always, CategoryIs, ClassIs,
            HPLessEqualTo, HPMoreEqualTo,
            StatMoreEqualTo,
            OnDamaged, OnGuard, OnMiss,
            IsNear,
            IsAlly, IsNot,
            IsActivated,
            IsEnemy,
            KilledMoreEqualTo,
            DamagedMoreEqualTo,
            FloorIs, AbilityIs,
            Equipping,
            Facing,
            IsDead,
            IsInBattle,
            WeatherIs,
            OnCrit,
        }

        class ConditionTuple {
            lateinit var conditionType: ETargetCondition
            var conditionArg: String? = null

            // Tests this condition against the owner unit, the targets, the stat change and the ability.
            fun checkCondition2(perk1: CustomPerk?, ownerUnit: UnitModel?, conditionTarget: Model?, conditionTarget2: Model?,
                                info: StatChangeInfo?, ability: Ability?): Boolean {
                val ret = when (conditionType) {
                    ETargetCondition.AbilityIs -> {
                        if (conditionArg == null) false
                        else {
                            val args = conditionArg!!.split(*charArrayOf())
                            var ret2 = false
                            for (arg in args) {
                                if (arg == "IsDelayed" && ability?.info?.delayed == true) {
                                    ret2 = true
                                }
                                if (arg == "IsNotDelayed" && ability?.info?.delayed == false) {
                                    ret2 = true
                                }
                                if (arg == "CorpseSkill" && ability?.info?.rangeInfo?.containType == "Corpse") {
                                    ret2 = true
                                }
                                if (arg == "CorpseSkill" && ability?.info?.splashInfo?.containType == "Corpse") {
                                    ret2 = true
                                }
                                // "Magic" decides the result on its own, the remaining arguments are not checked
                                if (arg == "Magic") {
                                    return ret2 || ability?.info?.school?.equalsAmong(
                                                SchoolOfAbility.ElementalMagic, SchoolOfAbility.DarkMagic,
                                                SchoolOfAbility.NatureMagic, SchoolOfAbility.HolyMagic) == true
                                }
                                if (arg == "BowSkill" && ability?.info?.isBowSkill == true) {
                                    ret2 = true
                                }
                                if (arg == "GunSkill" && ability?.info?.isGunSkill == true) {
                                    ret2 = true
                                }
                                if (arg == "Curse" && ability?.info?.isCurse == true) {
                                    ret2 = true
                                }
                                if (arg == "Poison" && ability?.primarySkillStatChangeInfo?.dmgType == EDmgType.Blight) {
                                    ret2 = true
                                }
                                enumValues<EAbilityType>().find { it.name == arg }?.let {
                                    if (ability?.info?.abilityType == it) {
                                        ret2 = true
                                    }
                                }
                                enumValues<SchoolOfAbility>().find { it.name == arg }?.let {
                                    if (ability?.info?.school == it) {
                                        ret2 = true
                                    }
                                }
                            }
                            ret2
                        }
                    }
                    ETargetCondition.Always -> false
                    ETargetCondition.CategoryIs -> {
                        val categories = conditionArg?.split(*charArrayOf())
                        val unit = conditionTarget?.unit()
                        if (unit == null || categories == null) false
                        else {
                            categories.any { category ->
                                unit.isInCategory(enumValues<EUnitCategory>().find { it.name == category })
                            }
                        }
                    }
                    ETargetCondition.ClassIs -> {
                        val cl = (conditionTarget as? UnitModel)?.className
                        cl != null && conditionArg != null && conditionArg!!.split(*charArrayOf()).any { cond ->
                            cl == cond
                        }
                    }
                    ETargetCondition.DamagedMoreEqualTo -> {
                        (ability?.damagedUnits?.size ?: 0) >= (conditionArg?.toInt() ?: 1)
                    }
                    ETargetCondition.Equipping -> {
                        val conditionUnit = conditionTarget as? UnitModel

                        fun getEquipmentType(): ItemModel.EItemType? {
                            return enumValues<ItemModel.EItemType>().find { it.name == conditionArg }
                        }
                        fun getEqOrEqLeft(): ItemModel.EItemType? {
                            return conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.itemType
                        }
                        fun getOffHandEq(): ItemModel.EItemType? {
                            return conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.itemType
                        }
                        when (getEquipmentType()) {
                            ItemModel.EItemType.SHIELD -> {
                                getOffHandEq() == ItemModel.EItemType.SHIELD
                            }
                            ItemModel.EItemType.GUN, ItemModel.EItemType.BOW -> {
                                conditionUnit?.isBowEquipping == true || conditionUnit?.isGunEquipping == true
                            }
                            ItemModel.EItemType.TwoHandsWeapons-> {
                                conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.isTwoHanded == true &&
                                        conditionUnit.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND) == null
                            }
                            ItemModel.EItemType.MeleeWeapons -> {
                                val item = conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                                item != null && item.isMeleeWeapon
                            }
                            else -> {
                                getEqOrEqLeft() == getEquipmentType()
                            }
                        }
                    }
                    ETargetCondition.Facing -> {
                        conditionTarget?.modelDir == conditionTarget?.dirTo(conditionTarget2)
                    }
                    ETargetCondition.FloorIs -> {
                        var target = if (InputManager.inGame) conditionTarget?.floor() else conditionTarget
                        if (target !is FloorModel || conditionArg == null) false
                        else when (conditionArg) {
                            "AllyCorpse" -> target.itemModel
                                    .let { if (it is CorpseModel) it else null }
                                    .let { it != null && !it.isScrap && it.unit.isOrWasCurrentPartyMember }
                            "Scrap" -> target.itemModel
                                    .let { it is CorpseModel && it.isScrap }
                            "Corpse" -> target.itemModel
                                    .let { it is CorpseModel && !it.isScrap }
                            "Grass" -> target.terrain is GrassTerrain
                            "Water" -> target.waterTerrain
                                    .let { if (it != null) it is WaterTerrain || it is WaterPuddleTerrain else false }
                            "NotWater" -> target.waterTerrain
                                    .let { if (it != null) !(it is WaterTerrain || it is WaterPuddleTerrain) else true }
                            "WaterNotPuddle" -> target.waterTerrain is WaterTerrain
                            "WaterPuddle" -> target.waterTerrain is WaterPuddleTerrain
                            "Snow" -> target.waterTerrain is SnowTerrain
                            "Ice" -> target.waterTerrain is IceTerrain
                            "SnowOrIce" -> target.waterTerrain is IceTerrain || target.waterTerrain is SnowTerrain
                            "Soil" -> target.waterTerrain == null && target.terrain == null && target.floorTerrainType == FloorModel.EFloorTerrainType.Soil
                            "Rock" -> target.waterTerrain == null && target.terrain == null && target.floorTerrainType == FloorModel.EFloorTerrainType.Rock
                            else -> false
                        }
                    }
                    ETargetCondition.HPLessEqualTo -> {
                        val unit = conditionTarget?.unit()
                        if (unit == null) false
                        else unit.hpRatio() * 100 <= (conditionArg?.toIntOrNull() ?: 0)
                    }
                    ETargetCondition.HPMoreEqualTo -> {
                        val unit = conditionTarget?.unit()
                        if (unit == null) false
                        else unit.hpRatio() * 100 >= (conditionArg?.toIntOrNull() ?: 0)
                    }
                    ETargetCondition.IsActivated -> perk1?.isActivated ?: false
                    ETargetCondition.IsAlly -> ownerUnit?.isAlly(conditionTarget?.unit()) ?: false
                    ETargetCondition.IsDead -> ownerUnit?.isDead ?: false
                    ETargetCondition.IsEnemy -> ownerUnit?.isEnemy(conditionTarget?.unit()) ?: false
                    ETargetCondition.IsInBattle -> Global.mc.metaState == Environment.EMetaState.Battle &&
                            ownerUnit?.isNotActive != true
                    ETargetCondition.IsNear -> {
                        if (conditionTarget is UnitModel && conditionTarget.isDead
                                || (conditionTarget2 as? UnitModel)?.isDead == true || conditionTarget == null || conditionTarget2 == null) false
                        else conditionTarget.dist1(conditionTarget2) <= 1
                    }
                    ETargetCondition.IsNot -> {
                        conditionTarget?.coord != conditionTarget2?.coord
                    }
                    ETargetCondition.KilledMoreEqualTo -> {
                        (ability?.killed ?: 0) >= (conditionArg?.toInt() ?: 1)
                    }
                    ETargetCondition.OnCrit -> {
                        (info?.statChangeType ?: Unit) == EStatChangeType.Damaging &&
                                info?.result == CStatChange.EResult.CRIT &&
                                (info?.amount ?: 0) > 0
                    }
                    ETargetCondition.OnDamaged -> {
                        (info?.statChangeType ?: Unit) == EStatChangeType.Damaging &&
                                info?.result?.equalsAmong(CStatChange.EResult.CRIT,
                                        CStatChange.EResult.HIT, CStatChange.EResult.GRAZED, CStatChange.EResult.RESISTED) == true&&
                                (info?.amount ?: 0) > 0
                    }
                    ETargetCondition.OnGuard -> {
                        info?.result ?: Unit == CStatChange.EResult.GUARD
                    }
                    ETargetCondition.OnMiss -> {
                        info?.result ?: Unit == CStatChange.EResult.DODGED
                    }
                    ETargetCondition.StatMoreEqualTo -> {
                        val unit = conditionTarget?.unit()
                        val args = conditionArg?.split(*charArrayOf())
                        val stat = args?.getOrNull(0)?.let { stat ->
                            enumValues<EStat>().find { it.name == stat }
                        }
                        val amount = args?.getOrNull(1)?.toIntOrNull() ?: 0


                        if (stat == null || unit == null) false
                        else unit.get(stat) >= amount
                    }
                    ETargetCondition.WeatherIs -> {
                        Global.mc.currentRoom?.climate?.name == conditionArg ||
                                Global.mc.currentRoom?.temperature?.name == conditionArg
                    }
                }
                return ret
            }
        }
    }
}
