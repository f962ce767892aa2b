package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.command.CChangeClass
import com.jalnetor.game.command.CCreateUnit
import com.jalnetor.game.command.CInvalidateMove
import com.jalnetor.game.command.CLineEffect
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CPush
import com.jalnetor.game.command.CResurrect
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.PerkInfo.EApply
import com.jalnetor.game.perks.PerkInfo.EApplyLimitType
import com.jalnetor.game.perks.PerkInfo.ETarget
import com.jalnetor.game.perks.statusEffects.phyNerfs.ArmorCrushed
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.view.ItemView

class CustomPerk(): Perk() {
    enum class EChangedStatType {
        Attack,
        Damaging,
        PhysicalAttack,
        MagicalAttack, WeaponAttack,
        PhysicalMeleeAttack, PhysicalRangedAttack, RangedAttack,
        Healing, NonDarkHealing, NonPhysicalHealing,
        Always,
        Summon, Buff, Debuff, Guardable
    }
    lateinit var perkItems: ArrayList<PerkInfo.PerkItem>

    @VersionFieldSerializer.Since(260210)
    private var disabled = false

    var ownerItem: ItemModel? = null

    private var abilities: LinkedHashMap<String, Ability>? = null
    private var etcNames: ArrayList<String>? = null
    private var statChangeInfos: LinkedHashMap<String, StatChangeInfo>? = null
    private var targetDataBackup: TargetData? = null

    /**
     * Runs every perk item whose apply time matches [perkCondition] and whose conditions hold.
     */
    fun apply(perkCondition: EPerkCondition, info: StatChangeInfo? = null,
              caster: Model? = null, target: Model? = null, unitTargets: List<Model>? = null,
              targetData: TargetData? = null,
              ability: Ability? = null,
              forInform: Boolean = false,
              floor: FloorModel? = null,
              floorFrom: FloorModel? = null,
              stackPerk: Perk? = null)
    {
        val modelAttachedFinal = this.modelAttached ?: return
        if(disabled) return

        var lastApplied = false
        perkItems.forEachIndexed { index, item ->
            if(perkCondition == EPerkCondition.OnAbilityDone && item.applyType == EApply.Ability && item.applyArg == "#Basic"){
                deactivateMod(index.toString())
            }

            if(item.isLimitApplicable(this) == false) return@forEachIndexed
            if(item.isAllMemberPerk && perkCondition == EPerkCondition.OnAttached) return@forEachIndexed
            if(item.applyTime == perkCondition
                || (item.applyTime == EPerkCondition.DuringUnitIsOnFloor && perkCondition.equalsAmong(EPerkCondition.OnUnitArrived, EPerkCondition.OnAttached))
                || (stackable && perkCondition == EPerkCondition.OnStacked && item.applyTime == EPerkCondition.OnAttached)
                || (item.applyTime == EPerkCondition.IfPrecedingApplied && lastApplied)){
                val unitAttachedFinal = modelAttachedFinal as? UnitModel
                val applyCaster = unitAttachedFinal ?: (ownerPerk?.modelAttached as? UnitModel)
                val applyTarget: Model? = item.applyTarget.getTarget(this, caster, target, unitTargets)
                val applyCasterModel: Model? = when(item.applyArg){
                    "Target" -> target
                    "Caster" -> caster
                    "PerkCaster" -> this.caster
                    "Owner" -> modelAttached
                    "OwnerItem" -> ownerItem
                    "OwnerBack" -> modelAttached?.let { owner -> owner.floor()?.nearFloor(owner.modelDir.opposite()) }
                    else -> null
                }
                var applyTargetModels: List<UnitModel>? = when(item.applyTarget){
                    ETarget.Allies -> modelAttachedFinal.unit()?.allies
                    ETarget.AlliesExcludeOwner -> modelAttachedFinal.unit()?.allies?.filter { it != applyCaster }
                    ETarget.Enemies -> modelAttachedFinal.unit()?.enemies
                    ETarget.EnemiesRandom -> {
                        modelAttachedFinal.unit()?.enemies?.let {
                            it.getRandom(item.add ?: 1)
                        }
                    }
                    ETarget.Summons -> modelAttachedFinal.unit()?.let { summoner ->
                        val allies = summoner.allies
                        allies?.filter { it.summoner == summoner }
                    }
                    else -> null
                }
                var applied = true
                if(item.applyTime != EPerkCondition.IfPrecedingApplied) {
                    if(item.applyTime != EPerkCondition.OnAttached) {
                        applied = item.conditions?.all {
                            if(it.conditionTarget.equalsAmong(ETarget.Allies, ETarget.Enemies, ETarget.AlliesExcludeOwner, ETarget.Summons)) {
                                applyTargetModels = applyTargetModels?.filter { unit ->
                                    it.checkCondition2(this, applyCaster, unit, null, info, ability)
                                }
                                true
                            }else {
                                it.checkCondition(this, caster, target, info, targetData, ability)
                            }
                        } ?: true
                    }
                    if(applied) {
                        // each listed type overwrites the result; unknown names keep it
                        item.changedStatType?.split(*charArrayOf())?.forEach {
                            if (!it.startsWith("MagicalAttack:")) {
                                when (EChangedStatType.values().firstOrNull { type -> type.name == it }) {
                                    EChangedStatType.Attack -> applied = info?.isAttack == true
                                    EChangedStatType.Damaging -> applied = info?.isDamaging(target) == true
                                    EChangedStatType.PhysicalAttack -> applied = info?.isPhysicalAttack == true
                                    EChangedStatType.MagicalAttack -> applied = if(info != null) info.isMagicalAttack else targetData?.ability?.info?.phyMagType == EPhyMagType.Magical
                                    EChangedStatType.WeaponAttack -> applied = info?.isWeaponAttack == true
                                    EChangedStatType.PhysicalMeleeAttack -> applied = info?.isPhysicalMeleeAttack == true
                                    EChangedStatType.PhysicalRangedAttack -> applied = info?.isPhysicalRangedAttack == true
                                    EChangedStatType.RangedAttack -> applied = info?.isRangedAttack == true
                                    EChangedStatType.NonDarkHealing -> applied = info?.isNonDarkHealing() == true
                                    EChangedStatType.NonPhysicalHealing -> applied = info?.isNonPhysicalHealing == true
                                    EChangedStatType.Healing -> applied = info?.statChangeType == EStatChangeType.Healing
                                    EChangedStatType.Guardable -> applied = info?.guardable == true
                                    EChangedStatType.Summon -> applied = info?.statChangeType == EStatChangeType.Summon
                                    EChangedStatType.Buff -> applied = info?.statChangeType == EStatChangeType.Buff
                                    EChangedStatType.Debuff -> applied = info?.statChangeType == EStatChangeType.Debuff
                                    else -> {}
                                }
                            } else {
                                applied = if (info?.isMagicalAttack == true) {
                                    val chunk1 = it.substring(14)
                                    val dmgType = EDmgType.values().firstOrNull { type -> type.name == chunk1 }
                                    info.dmgType == dmgType
                                } else false
                            }
                        }
                    }
                }

                val show = !forInform
                if(applied) {
                    val usedMul = item.mul
                    val usedAdd = item.add
                    val usedSet = item.set
                    val usedTurnsToLast = item.duration
                    val usedLevel = item.level
                    val usedApplyN = item.applyN ?: 1

                    val succeeded: Boolean = when(item.applyType){
                        EApply.SkillStat ->{
                            if(show) {
                                val skillName = ability?.name
                                when(item.applyArg){
                                    "ManaCost" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}ManaCost", usedAdd,
                                                    stat = ability.manaCostStat)
                                        }else {
                                            if(targetData != null) {
                                                if(usedAdd != null)
                                                    targetData.manaCost += usedAdd
                                                else if(usedSet != null)
                                                    targetData.manaCost = usedSet
                                            }
                                        }
                                    }
                                    "MaxCharge" -> {
                                        if(ability != null) {
                                            if (ability.maxCharge > 0)
                                                if (usedAdd != null)
                                                    enrollAndActivateMod("${skillName}MaxCharge", usedAdd,
                                                        stat = ability.maxChargeStat)
                                        }
                                    }
                                    "CoolingTime" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}CoolingTime", usedAdd, stat = ability.coolingTimeStat)
                                        }else {
                                            if(targetData != null) {
                                                if(usedAdd != null)
                                                    targetData.coolingTime += usedAdd
                                                else if(usedSet != null)
                                                    targetData.coolingTime = usedSet
                                            }
                                        }
                                    }
                                    "Level" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}Level", usedAdd, stat = ability.levelStat)
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Restrict -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                item.applyArg?.split(*charArrayOf())?.forEach {
                                    val restrictType = UnitModel.ERestrictType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(restrictType != null && unit != null) {
                                        unit.restrict(restrictType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(restrictType.name)
                                    }
                                    val phyMagType = EPhyMagType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(phyMagType != null && unit != null) {
                                        unit.restrictPhyMagType(phyMagType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(phyMagType.name)
                                    }
                                    val abilityType = EAbilityType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(abilityType != null && unit != null) {
                                        unit.restrictAbilityType(EPhyMagType.Physical, abilityType)
                                        unit.restrictAbilityType(EPhyMagType.Magical, abilityType)
                                        unit.restrictAbilityType(EPhyMagType.PhyAndMag, abilityType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(abilityType.name)
                                    }
                                    val school = SchoolOfAbility.values().firstOrNull { at -> at.name == it }
                                    if(school != null && unit != null) {
                                        unit.restrictSchool(school)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(school.name)
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Push -> {
                            if(show) {
                                if(unitAttachedFinal != null && target != null) {
                                    val push = Global.cm.currentTargetData?.ability?.pushInfo
                                    if(!(push != null && push.amount > (usedAdd ?: 1)))
                                    Global.cm.addDerivedCommand(CPush(target, unitAttachedFinal,
                                        unitAttachedFinal.pos.directionTo(target.pos), false, usedAdd ?: 1))
                                }
                            }
                            applied
                        }
                        EApply.Resource -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                val party = unit?.party
                                val arg = item.applyArg?.toIntOrNull() ?: usedAdd
                                if (party != null && arg != null) {
                                    when(item.statToChange){
                                        EStat.Gold -> party.addGold(arg)
                                        EStat.Mana -> {
                                            if(item.applyTime != EPerkCondition.OnHit) party.addManaIgnoreMax(arg)
                                            else party.addMana(arg)
                                        }
                                        EStat.Rage -> party.addRage(arg)
                                        else -> {}
                                    }
                                    applyTarget?.showMessage(item.statToChange.getShortName() + "+${arg}")
                                }
                            }
                            applied
                        }
                        EApply.Activate -> {
                            if(show) {
                                if(isActivated) false
                                else {
                                    activate()
                                    applied
                                }
                            } else applied
                        }
                        EApply.DeActivate -> {
                            if(show && isActivated) {
                                val unit = (modelAttachedFinal as? UnitModel)
                                deactivate()
                                (unit?.corpse?.view as? ItemView)?.timeLimitString = null
                            }
                            applied
                        }
                        EApply.DeActivateAfter -> {
                            if(show && usedAdd != null && isActivated) {
                                val unit = (modelAttachedFinal as? UnitModel)
                                (unit?.corpse?.view as? ItemView)?.timeLimitString = (usedAdd - turnAfterActivated).toString()

                                if (turnAfterActivated >= usedAdd) {
                                    deactivate()
                                    (unit?.corpse?.view as? ItemView)?.timeLimitString = null
                                }
                            }
                            applied
                        }
                        EApply.Revive -> {
                            if(show) {
                                val targetUnit = applyTarget?.unit()
                                if (targetUnit == null || targetUnit.state != EUnitState.DEAD) false
                                else {
                                    targetUnit.revive(Global.mc.currentRoom, false)
                                    targetUnit.state = EUnitState.DONE
                                    targetUnit.healPercent(usedMul ?: 0)
                                    targetUnit.matchView()
                                    applied
                                }
                            } else applied
                        }
                        EApply.Resurrect -> {
                            if(show && target != null) {
                                val effectTarget: Model = (target as? UnitModel)?.corpse ?: target
                                Global.cm.runCommands(
                                    CParallel(
                                        CShowEffect("laser_head_thick", effectTarget, null, Vector3(0f, 0f, 0f), 0f)
                                            .also { it.setLight(80f, "") },
                                        CLineEffect("laser_thick", effectTarget, effectTarget, Vector3(0f, 0f, 0f))
                                            .also {
                                                it.setDurationRatio(1f)
                                                it.setDZ(500f)
                                                it.setVertical(true)
                                                it.setLight(160f, "")
                                            },
                                    ),
                                    CResurrect(null, null).also { it.unit = target as? UnitModel }
                                )
                            }
                            applied
                        }
                        EApply.InvalidateMove -> {
                            val unit = (if(modelAttachedFinal is FloorModel) ownerPerk?.modelAttached?.unit() else modelAttachedFinal.unit())
                            if(show) {
                                if (target == null || unit?.isRestricted(UnitModel.ERestrictType.CannotAct) ?: false) {
                                    applied = false
                                    false
                                } else {
                                    Global.cm.derivedCommandQueue.addFirst(CInvalidateMove(target))
                                    applied
                                }
                            } else applied
                        }
                        EApply.Facing -> {
                            if(show) {
                                var dir: ModelDir? = null
                                var apply: Model? = null
                                when(item.applyTarget){
                                    ETarget.Target -> {
                                        apply = target
                                        dir = if(item.applyArg == "Opposite") {
                                            if(unitAttachedFinal != null && target != null) unitAttachedFinal.dirTo(target) else null
                                        } else if(item.applyArg == "Random") ModelDir.get(Randomizer.static.nextInt(3))
                                        else if(unitAttachedFinal != null && target != null) target.dirTo(unitAttachedFinal) else null
                                    }
                                    ETarget.Owner -> {
                                        apply = unitAttachedFinal
                                        dir = if(item.applyArg == "Opposite") {
                                            if(unitAttachedFinal != null && target != null) target.dirTo(unitAttachedFinal) else null
                                        } else if(item.applyArg == "Random") ModelDir.get(Randomizer.static.nextInt(3))
                                        else if(unitAttachedFinal != null && target != null) unitAttachedFinal.dirTo(target) else null
                                    }
                                    else -> {}
                                }
                                if(apply != null && dir != null) Global.cm.runCommand(CSetDir(apply, dir))
                            }
                            applied
                        }
                        EApply.ChangeAI -> {
                            if(show){
                                if(etcNames == null) etcNames = arrayListOf()
                                if (applyTarget != null) {
                                    val strategy = EStrategy.values().firstOrNull {
                                        it.name == item.applyArg
                                    }
                                    if (strategy != null) {
                                        (applyTarget as? UnitModel)?.strategy = strategy
                                        etcNames?.add("Strategy")
                                    } else {
                                        val perception = EPerception.values().firstOrNull {
                                            it.name == item.applyArg
                                        }
                                        if (perception != null) {
                                            (applyTarget as? UnitModel)?.perception = perception
                                            etcNames?.add("Perception")
                                        } else {
                                            val controlled = EControlled.values().firstOrNull {
                                                it.name == item.applyArg
                                            }
                                            if(controlled != null) {
                                                (applyTarget as? UnitModel)?.controlled = controlled
                                                etcNames?.add("Controlled")
                                            }
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Mark -> {
                            if(show && applyCasterModel is UnitModel) {
                                if (applyTarget is UnitModel) {
                                    applyTarget.markedTarget = applyCasterModel
                                    MarkedDrawer.setAndDrawMarkersOf(applyCasterModel)
                                } else applyTargetModels?.forEach { unit ->
                                    unit.markedTarget = applyCasterModel
                                    MarkedDrawer.setAndDrawMarkersOf(applyCasterModel)
                                }
                            }
                            applied
                        }
                        EApply.EnablePerk -> {
                            if(show) {
                                val perk = applyTarget?.findPerk { it.effectName == item.applyArg } as? CustomPerk
                                if (perk != null)
                                    perk.disabled = false
                            }
                            applied
                        }
                        EApply.DisablePerk -> {
                            if(show) {
                                val perk = applyTarget?.findPerk { it.effectName == item.applyArg } as? CustomPerk
                                if (perk != null)
                                    perk.disabled = true
                            }
                            applied
                        }
                        EApply.Kill -> {
                            if(show) {
                                val targetUnit = applyTarget?.unit()
                                if (targetUnit != null)
                                    targetUnit.prepareAndApplyDead(info, caster, targetData)
                            }
                            applied
                        }
                        EApply.Anim -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                val anim = EAnim.values().firstOrNull { it.name == item.applyArg }
                                if(unit != null && anim != null && !unit.ignoreState()) {
                                    unit.currAnim = anim
                                    unit.idleAnim = anim
                                    unit.matchView()
                                }
                            }
                            applied
                        }
                        EApply.EquipStat ->{
                            info?.let {
                                when(item.applyArg){
                                    "Crit" -> {
                                        if(usedMul != null) it.crit = it.crit * usedMul / 100
                                        if(usedAdd != null) it.crit += usedAdd
                                    }
                                    "" -> {
                                        if(usedMul != null) {it.amount = it.amount * usedMul / 100; it.amountMax = it.amountMax * usedMul / 100}
                                        if(usedAdd != null) {it.amount += usedAdd; it.amountMax += usedAdd}
                                    }
                                    "" -> {
                                        if(usedMul != null) it.accuracy = it.accuracy * usedMul / 100
                                        if(usedAdd != null) it.accuracy += usedAdd
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Stat -> {
                            if(perkCondition == EPerkCondition.OnStacked){
                                if(show) {
                                    if(unitAttachedFinal != null) {
                                        val customPerk = stackPerk as? CustomPerk
                                        val stackedAdd = customPerk?.perkItems?.getOrNull(index)?.add ?: usedAdd
                                        if (stackedAdd != null) {
                                            mods.get(index.toString())?.let {
                                                it.add(stackedAdd, stackedAdd)
                                                activateMod(unitAttachedFinal, index.toString(), item.statToChange)
                                            }
                                        } else if (usedMul != null) {
                                            mods.get(index.toString())?.let {
                                                it.mul(usedMul)
                                                activateMod(unitAttachedFinal, index.toString(), item.statToChange)
                                            }
                                        }
                                    }
                                }
                            }else {
                                if(item.statToChange == EStat.AP){
                                    if(show) {
                                        if(unitAttachedFinal != null) {
                                            if(usedAdd != null) unitAttachedFinal.increaseAP(usedAdd)
                                            else if(usedMul != null) unitAttachedFinal.setAP((unitAttachedFinal.AP * usedMul * 0.01f).toInt())
                                            else if(usedSet != null) unitAttachedFinal.setAP(usedSet)
                                        }
                                    }
                                }else if(item.statToChange == EStat.Arrows){
                                    if(show) {
                                        if(unitAttachedFinal != null && usedAdd != null) unitAttachedFinal.addArrow(usedAdd)
                                    }
                                }else if(item.statToChange.isPartyStat){
                                    if(show) {
                                        unitAttachedFinal?.party?.get(item.statToChange)?.let { stat ->
                                            activateMod(stat, index.toString())
                                        }
                                    }
                                } else {
                                    if(show || item.applyTime.equalsAmong(EPerkCondition.OnWeaponUse, EPerkCondition.OnAct,
                                            EPerkCondition.BeforeAct, EPerkCondition.BeforeHit, EPerkCondition.BeforeComputeHit)) {
                                        unitAttachedFinal?.let {
                                            mods.get(index.toString())?.let { mod ->
                                                if(!mod.activated){
                                                    activateMod(it, index.toString(), item.statToChange, checkCond = !forInform)
                                                }else {
                                                    if(item.stackable) {
                                                        mod.setTurnAfterAttached(0)
                                                        stackMod(index.toString())

                                                    } else {
                                                        mod.setTurnAfterAttached(0)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        EApply.AddLearnableSkill -> {
                            if(show) {
                                val abilityName = item.applyArg
                                val targetUnit = unitAttachedFinal
                                if(targetUnit != null) {
                                    val lvl = usedLevel ?: 1
                                    if (targetUnit.get(EStat.LVL) >= lvl) {
                                        if (abilityName != null && Global.assets.abilityInfoMap.containsKey(abilityName)) {
                                            val sameSkill = targetUnit.abilities.firstOrNull() {
                                                it.name == abilityName
                                            }
                                            if(sameSkill == null) {
                                                val newAbility = Ability(abilityName, 0)
                                                newAbility.ownerItem = ownerItem
                                                targetUnit.abilities.add(newAbility)
                                                targetUnit.inventory?.equipAbilityIfPossible(newAbility)
                                            }else activateMod(sameSkill.levelStat, index.toString())
                                        }
                                    } else {
                                        targetUnit.learnableAbilities?.let {
                                            val ala = UnitModel.UnitTemplate.AbilityConstraint()
                                            ala.content = abilityName
                                            ala.minLevel = lvl
                                            it.add(ala)
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        EApply.AddSkill -> {
                            if(show) {
                                var abilityName = item.applyArg
                                val skillsForSchool = Global.assets.skillsMapForSchool
                                val targetUnit = unitAttachedFinal
                                if(targetUnit != null && abilityName != null) {
                                    if(abilityName == "#ForSchool") {
                                        val list = arrayListOf<ArrayList<SkillInfo>>()
                                        SchoolOfAbility.values().forEach {
                                            val level = minOf(3, targetUnit.get(it.getStat()))
                                            for(i in 1..level) {
                                                skillsForSchool.getOrNull(it.ordinal)?.getOrNull(level)?.let { skillsWith ->
                                                    if(skillsWith.isNotEmpty())
                                                        list.add(skillsWith)
                                                }
                                            }
                                        }

                                        // draws again until the skill suits the unit's weapon
                                        if(list.isNotEmpty()) for (i in 0..23) {
                                            val random = list.getRandom().getRandom()
                                            abilityName = random.name
                                            abilityName?.let { name ->
                                                item.applyArg = name
                                            }
                                            if(random.checkWeaponType(targetUnit)) break
                                        }
                                    }
                                    val skillName = abilityName
                                    if (skillName != null && Global.assets.abilityInfoMap.containsKey(skillName)) {
                                        val unit = targetUnit
                                        val newAbility = unit.abilities.firstOrNull { it.name == skillName } ?: run {
                                            Ability(skillName, 0).also {
                                                it.ownerItem = ownerItem
                                                unit.abilities.add(it)
                                            }
                                        }
                                        activateMod(newAbility.levelStat, index.toString())
                                        unit.inventory?.equipAbilityIfPossible(newAbility)
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Ability ->{
                            if(show) {
                                if(unitAttachedFinal != null) {
                                    if((!unitAttachedFinal.isDead || item.applyTime == EPerkCondition.OnDead)
                                        && (info == null || !info.derived)) {
                                        val applyArg = item.applyArg
                                        val abilityToInvoke =
                                            if (applyArg == "#Basic") {
                                                val basicAbility = unitAttachedFinal.basicAttackSkill
                                                if (basicAbility == null) null else {
                                                    if(!unitAttachedFinal.abilities.contains(basicAbility)) {
                                                        getMod(index.toString())?.let {
                                                            basicAbility.levelStat + it
                                                        }
                                                    }
                                                    basicAbility
                                                }
                                            } else if (applyArg == "#Enrolled") enrolledAbility
                                            else abilities?.getOrNull(index.toString())
                                        if (abilityToInvoke != null && (usedMul == null || Randomizer.static.isInPercent(usedMul))) {
                                            applyAbility(abilityToInvoke,
                                                item,
                                                unitAttachedFinal,
                                                if(applyTarget is DeviceModel) null else applyTarget,
                                                applyTargetModels?.filter { it !is DeviceModel },
                                                item.applyTime == EPerkCondition.OnDead, item.applyTime.possibleCounter())
                                        } else false
                                    } else false
                                } else if(modelAttachedFinal is FloorModel) {
                                    val ownerUnit = ownerPerk?.modelAttached as? UnitModel
                                    modelAttachedFinal.content
                                    if(ownerUnit != null && ownerUnit.coord != target?.coord && (info == null || !info.derived)) {
                                        val abilityToInvoke =
                                            if (item.applyArg == "#Basic") ownerUnit.basicAttackSkill
                                            else if (item.applyArg == "#Enrolled") enrolledAbility
                                            else abilities?.getOrNull(index.toString())
                                        if (abilityToInvoke != null && (usedMul == null || Randomizer.static.isInPercent(usedMul))) {
                                            val currentTargetData = Global.cm.currentTargetData
                                            val backup = targetDataBackup
                                            // a floor triggers once per target data
                                            if(backup == null || currentTargetData != backup) {
                                                targetDataBackup = currentTargetData
                                                val abilityTarget = if(applyTarget is DeviceModel) null else applyTarget
                                                val targets = applyTargetModels?.filter { it !is DeviceModel }
                                                val targetUnit = abilityTarget as? UnitModel
                                                if(abilityTarget == ownerUnit || targetUnit == null || !targetUnit.isDead) {
                                                    applyAbility(abilityToInvoke, item, ownerUnit, abilityTarget, targets,
                                                        counter = item.applyTime.possibleCounter())
                                                } else false
                                            } else false
                                        } else false
                                    } else false
                                } else false
                            } else false
                        }
                        EApply.ArmorCrush -> {
                            if(show) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            val arg = ((item.applyArg?.toIntOrNull())) ?: item.add
                                            if(target != null && arg != null) {
                                                val perk = ArmorCrushed(arg)
                                                perk.caster = unitAttachedFinal
                                                target.addPerk(perk)
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        EApply.Steal -> {
                            if(show) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if (checkTarget(target, unitTargets, item.applyTarget) && modelAttachedFinal.coord != target?.coord)
                                            steal(item.statToChange, target, info, item, usedAdd, usedMul)
                                    }
                                    ETarget.EnemyParty -> {
                                        if (modelAttachedFinal.coord != target?.coord)
                                            steal(item.statToChange, target, info, item, usedAdd, usedMul)
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        EApply.RemoveThis -> {
                            if(show){
                                dettach()
                            }
                            applied
                        }
                        EApply.Summon -> {
                            if(show){
                                val floor = modelAttachedFinal.floor()
                                val level = usedLevel ?: 1
                                val turns = usedAdd ?: -1
                                val summoner = modelAttachedFinal.unit()
                                if(summoner?.isDead != true && floor != null) {
                                    repeat(usedApplyN) {
                                        val command = CCreateUnit(item.applyArg, floor, summoner, info)
                                        command.setLevel(level)
                                        command.setSummon(true)
                                        command.setDeadAfterBattle(true)
                                        command.setOnlyOne(false)
                                        command.setSubstitute(false)
                                        command.setDuration(turns)
                                        command.setDieWhenSummonerIsDead(false)
                                        Global.cm.runCommand(command)
                                    }
                                }
                            }
                            applied
                        }
                        EApply.Heal -> {
                            if(show) {
                                var healed = applied
                                if(applyTarget != null) {
                                    val unit = applyTarget.unit()
                                    if(unit != null) {
                                        if(unit.isDead) healed = false
                                        else {
                                            if(usedMul != null) unit.healPercent(usedMul)
                                            else if(usedAdd != null) unit.heal(usedAdd)
                                        }
                                    }
                                }
                                applyTargetModels?.forEach { unit ->
                                    if(!unit.isDead) {
                                        if(usedMul != null) unit.healPercent(usedMul)
                                        else if(usedAdd != null) unit.heal(usedAdd)
                                    } else healed = false
                                }
                                healed
                            } else applied
                        }
                        EApply.Perk -> {
                            if(show) {
                                val perk = when(item.applyTarget) {
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> if(item.applyTime == EPerkCondition.DuringUnitIsOnFloor) perks?.getOrNull(index.toString()) else null
                                    ETarget.Owner, ETarget.OwnerItem -> perks?.getOrNull(index.toString())
                                    else -> null
                                }
                                val caster = (modelAttached as? UnitModel) ?: ownerPerk?.modelAttached
                                if (applyTarget != null) {
                                    item.addPerk(applyTarget, perk, caster)
                                } else {
                                    applyTargetModels?.forEach { unit->
                                        item.addPerk(unit, null, caster)
                                    }
                                }
                            }
                            applied
                        }
                        EApply.RemoveWaterPenalty -> {
                            if(show) {
                                (target as? FloorModel)?.let { floor ->
                                    if(floor.waterTerrain is WaterTerrain){
                                        (floor.waterTerrain as? WaterTerrain)?.removeMoveMod()
                                    }
                                }
                            }
                            applied
                        }
                        EApply.ElementalDamage -> {
                            if(show && (info == null || !info.derived)) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.TargetTile, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            val statChange = statChangeInfos?.get(index.toString())?.copy()
                                            if(target != null && statChange != null && (info == null || !info.derived)
                                                && checkTarget(target, unitTargets, item.applyTarget)) {
                                                if(statChange.amountPercent > 0) {
                                                    statChange.amount = ((info?.amount ?: 0) * statChange.amountPercent * 0.01f).toInt()
                                                    statChange.amountPercent = 0
                                                    statChange.crit = 0
                                                    statChange.critPercent = 0
                                                    statChange.duration = usedTurnsToLast ?: 0
                                                }
                                                Global.cm.addDerivedCommand(CStatChange(target, modelAttachedFinal, statChange))
                                            }
                                        }
                                    }
                                    ETarget.Owner -> {
                                        if(unitAttachedFinal == null || !unitAttachedFinal.isDead) {
                                            if(checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                val statChange = statChangeInfos?.get(index.toString())?.copy()
                                                if(unitAttachedFinal != null && statChange != null && (info == null || !info.derived)
                                                    && checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                    if(statChange.amountPercent > 0) {
                                                        statChange.amount = ((info?.amount ?: 0) * statChange.amountPercent * 0.01f).toInt()
                                                        statChange.amountPercent = 0
                                                        statChange.crit = 0
                                                        statChange.critPercent = 0
                                                    }
                                                    Global.cm.addDerivedCommand(CStatChange(unitAttachedFinal, modelAttachedFinal, statChange))
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        EApply.AbsDamage -> {
                            if(show && (info == null || !info.derived)) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            val statChange = statChangeInfos?.get(index.toString())?.copy()
                                            if(target != null && statChange != null && (info == null || !info.derived)
                                                && checkTarget(target, unitTargets, item.applyTarget)) {
                                                val attacker = if(target.coord == modelAttachedFinal.coord) null else modelAttachedFinal
                                                Global.cm.addDerivedCommand(CStatChange(target, attacker, statChange))
                                            }
                                        }
                                    }
                                    ETarget.Owner -> {
                                        if(unitAttachedFinal == null || !unitAttachedFinal.isDead) {
                                            if(checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                val statChange = statChangeInfos?.get(index.toString())?.copy()
                                                if(unitAttachedFinal != null && statChange != null && (info == null || !info.derived)
                                                    && checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                    Global.cm.addDerivedCommand(CStatChange(unitAttachedFinal, modelAttachedFinal, statChange))
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        EApply.StatResult -> {
                            if(show) {
                                val result = item.applyArg?.let { arg ->
                                    CStatChange.EResult.values().firstOrNull { it.name == arg }
                                }
                                if(result != null && info != null) info.result = result
                            }
                            applied
                        }
                        EApply.ModifyStatChange -> {
                            if(info != null) {
                                when(item.applyArg) {
                                    "Accuracy" -> {
                                        if(usedAdd != null) info.accuracy += usedAdd
                                        else if(usedMul != null) info.accuracy = (info.accuracy * usedMul * 0.01f).toInt()
                                    }
                                    "Duration", "SummonDuration", "PerkDuration" -> {
                                        if(info.duration > 0) {
                                            if(usedAdd != null) info.duration += usedAdd
                                            else if(usedMul != null) info.duration = (info.duration * usedMul * 0.01f).toInt()
                                        }
                                    }
                                    "Reflect" -> {
                                        if(show && applyTarget != null && !info.derived) {
                                            val reflected = info.copy()
                                            info.invalidated = true
                                            info.result = CStatChange.EResult.CANCELED
                                            reflected.derived = true
                                            reflected.amount = (info.amount * (usedMul ?: 100) * 0.01f).toInt()
                                            reflected.amountMax = (info.amountMax * (usedMul ?: 100) * 0.01f).toInt()
                                            reflected.amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
                                            reflected.accuracy = 300
                                            reflected.guardable = false
                                            Global.cm.addDerivedCommand(CStatChange(applyTarget, modelAttachedFinal, reflected))
                                        }
                                    }
                                    "SummonHigherTier" -> {
                                        if(info.statChangeType == EStatChangeType.Summon) {
                                            when(info.arg) {
                                                "Skeleton/Mage" -> info.arg = "Skeleton/Wizard"
                                                "Zombie" -> info.arg = "Ghoul"
                                                "Skeleton/NoviceArcher" -> info.arg = "Skeleton/Archer"
                                                "Skeleton/NoviceWarrior" -> info.arg = "Skeleton/Knight"
                                                "Skeleton/Footman" -> info.arg = "Skeleton/Guard"
                                                "Devil/Wizard" -> info.arg = "Devil/EliteWizard"
                                                "Skeleton/Bowman" -> info.arg = "Skeleton/Marksman"
                                                "Devil/Warrior" -> info.arg = "Devil/Warmonger"
                                                else -> {}
                                            }
                                        }
                                    }
                                    "HealingAmount", "Amount", "Damage" -> {
                                        if(usedAdd != null) {
                                            info.amount += usedAdd
                                            info.amountMax += usedAdd
                                        } else if(usedMul != null) {
                                            info.amount = (info.amount * usedMul * 0.01f).toInt()
                                            info.amountMax = (info.amountMax * usedMul * 0.01f).toInt()
                                        } else if(usedSet != null) {
                                            info.amount = usedSet
                                            info.amountMax = usedSet
                                        }
                                    }
                                    "LevelToCaster" -> {
                                        info.amount += caster?.unit()?.get(EStat.LVL) ?: 1
                                        if(usedLevel != null) {
                                            info.amount += usedLevel
                                        }
                                    }
                                    "Dodge" -> {
                                        if(usedAdd != null) {
                                            info.dodge += ((item.add ?: 0) * StatChangeComputer.getDodgeFacingMod(target as? UnitModel, caster, info)).toInt()
                                        } else if(usedSet != null) {
                                            info.dodge = usedSet
                                        }
                                    }
                                    "Level" -> {
                                        if(usedLevel != null) {
                                            info.amount += usedLevel
                                        }
                                    }
                                    "ArmorPiercing" -> {
                                        info.armorPiercing = true
                                    }
                                    "ToHealing" -> {
                                        info.dmgType = EDmgType.Dark
                                        info.statChangeType = EStatChangeType.Healing
                                        info.accuracy = 100
                                    }
                                    "GiveBack" -> {
                                        if(applyTarget != null && !info.derived) {
                                            val givenBack = info.copy()
                                            givenBack.derived = true
                                            givenBack.amount = (info.amount * (usedMul ?: 100) * 0.01f).toInt()
                                            givenBack.amountMax = (info.amountMax * (usedMul ?: 100) * 0.01f).toInt()
                                            givenBack.amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
                                            givenBack.accuracy = 300
                                            givenBack.guardable = false
                                            if(forInform) {
                                                val node = ModelNode(applyTarget)
                                                targetData?.markTargetSubMethod(modelAttachedFinal, node, givenBack, 0, false, null, true)
                                                targetData?.targetInfoList?.add(node)
                                            } else {
                                                Global.cm.addDerivedCommand(CStatChange(applyTarget, modelAttachedFinal, givenBack))
                                            }
                                        }
                                    }
                                    "SetGuardable" -> {
                                        info.guardable = true
                                    }
                                    "ToHolyAttack" -> {
                                        info.dmgType = EDmgType.Holy
                                        info.statChangeType = EStatChangeType.Damaging
                                        info.accuracy = 100
                                    }
                                    "Cancel" -> {
                                        info.invalidated = true
                                        info.result = CStatChange.EResult.CANCELED
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        EApply.ChangeClass -> {
                            if(show && target is UnitModel) {
                                Global.cm.runCommand(CChangeClass(target, item.applyArg))
                            }
                            applied
                        }
                        EApply.ChangeRace -> {
                            if(show && target is UnitModel) {
                                Global.cm.runCommand(CChangeClass(target, item.applyArg))
                            }
                            applied
                        }
                        EApply.RemoveItem -> {
                            if(show) {
                                ownerItem?.slot?.removeItem()
                            }
                            applied
                        }
                        else -> applied
                    }
                    lastApplied = applied
                    applied = succeeded
                } else lastApplied = applied

                if(show && applied) {
                    if(item.showNameOnApplied) {
                        val r = ownerPerk ?: this
                        val ownerModel = ownerPerk?.modelAttached ?: modelAttached
                        ownerModel?.showMessage(r.nameToShow + "!", 1f, Color.YELLOW)
                    }
                    if(item.applyLimitType != EApplyLimitType.None) {
                        if (isZocPerk) (ownerPerk as? CustomPerk)?.incCurrN()
                        else item.currN = item.currN + 1
                        if(item.removePerkAfterLimit && (item.applyN ?: 0) <= item.currN) dettach()
                    }
                    val targetModel = if(item.applyTarget == ETarget.Owner) modelAttachedFinal else target
                    val effectInfo = item.effectInfo
                    if(targetModel != null && effectInfo != null && InputManager.inGame) {
                        val command = createEffect(targetModel, effectInfo, false)
                        if(command != null) {
                            Global.cm.derivedCommandQueue.add(command)
                            Global.cm.runDerivedCommand()
                        }
                    }
                }
            }
        }
    }
}
