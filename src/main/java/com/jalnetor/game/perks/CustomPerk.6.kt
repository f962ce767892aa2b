package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

class CustomPerk : Perk() {

    private var zocType: PerkInfo.ZoCType? = null
    private var allMemberInfos:ArrayList<PerkInfo.PerkItem>? = null

    private var currN = 0

    /**
     * Revival on the next turn needs both a Revive item and an Activate item, and the perk must be
     * activated.
     */
    override fun isRevivableOnTheNextTurn(): Boolean {
        val revivePerk = perkItems.firstOrNull{item -> item.applyType==PerkInfo.EApply.Revive}
        val activatePerk = perkItems.firstOrNull{item -> item.applyType==PerkInfo.EApply.Activate}
        return revivePerk!=null && activatePerk!=null && isActivated

    }

    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)
        apply(EPerkCondition.OnAct,info, modelAttached, target, actTargets=null, targetData=targetData?:Global.cm.currentTargetData, forInform = forInform)
    }

    override fun onHit(caster: Model?, target: Model?, floor:FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        apply(EPerkCondition.OnHit,info,caster, target, targetData=targetData?:Global.cm.currentTargetData, forInform = forInform)
    }

    override fun onNotHit(target: Model?, info: StatChangeInfo?, forInform: Boolean) {
        apply(EPerkCondition.OnNotHit,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    override fun  beforeAct(target: Model?, floor:FloorModel?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.BeforeAct,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    override fun beforeComputeHit(caster: Model?, floor:FloorModel?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.BeforeComputeHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }



    override fun beforeHit(caster: Model?, floor:FloorModel, info: StatChangeInfo, forInform: Boolean) {
        if(modelAttached is UnitModel){
            val unitModel = modelAttached as UnitModel
        }
        apply(EPerkCondition.BeforeHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    override fun beforeContentHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        super.beforeContentHit(caster, info, forInform)
        apply(EPerkCondition.BeforeContentHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    override fun onGuard(attacker: Model?, info: StatChangeInfo?) {
        apply(EPerkCondition.OnGuard,info, attacker, modelAttached)
    }

    override fun onDodge(attacker: Model?, info: StatChangeInfo?) {
        apply(EPerkCondition.OnDodge,info, attacker, modelAttached)
    }



    override fun afterAct(target: Model?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.AfterAct,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)



        // Stat and Perk items applied on OnWeaponUse, OnAct or BeforeAct are keyed by their list
        // index as a string, so they are reverted here and last for one action only.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.OnWeaponUse
                || perkItem.applyTime == EPerkCondition.OnAct
                || perkItem.applyTime == EPerkCondition.BeforeAct){
                val index = i.toString()
                if(perkItem.applyType == PerkInfo.EApply.Stat)
                    // A preview (forInform) reverts the mod without running the follow-up checks.
                    deactivateMod(index, runChecks = !forInform)
                else if(perkItem.applyType == PerkInfo.EApply.Perk){
                    perks?.getOrNull(index)?.dettach()

                }
            }
        }

    }


    override fun afterHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        // Items applied on BeforeHit or BeforeComputeHit are reverted once the hit resolves, so
        // they affect only that hit.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.BeforeHit
                || perkItem.applyTime == EPerkCondition.BeforeComputeHit){
                val index = i.toString()
                if(perkItem.applyType == PerkInfo.EApply.Stat)
                    deactivateMod(index, runChecks = !forInform)
                else if(perkItem.applyType == PerkInfo.EApply.Perk){
                    perks?.getOrNull(index)?.dettach()

                }
            }
        }
    }

    override fun onWeaponHit(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onWeaponHit(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnWeaponHit,info, attacker, target,actTargets = unitTargets)
    }

    override fun onWeaponUse(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onWeaponUse(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnWeaponUse,info, attacker, target,actTargets = unitTargets)
    }

    override fun onKillWithWeapon(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onKillWithWeapon(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnKillWithWeapon,info, attacker, target,actTargets = unitTargets)
    }

    override fun onAbilityDone(targetData: TargetData) {
        super.onAbilityDone(targetData)
        apply(EPerkCondition.OnAbilityDone,null, modelAttached,null, actTargets = null, targetData = targetData)
    }

    override fun onDead() {
        // A null zocType also differs from None, so tile perks are removed in that case too.
        if(zocType!= PerkInfo.ZoCType.None)
            removeTilePerksFromFloor()
        // Tile perks and member perks are taken off before the base death handling and the OnDead
        // items run.
        allMemberInfos?.forEach {perkItem-> deactivateMemberPerks(perkItem)  }
        super.onDead()
        apply(EPerkCondition.OnDead,null, caster, modelAttached, actTargets = null, targetData = Global.cm.currentTargetData)
    }

    override fun onAllyDead() {
        apply(EPerkCondition.OnAllyDead,null, caster, modelAttached, actTargets = null, targetData = Global.cm.currentTargetData)
    }

    override fun onRollFailed() {
        apply(EPerkCondition.OnRollFailed,null, modelAttached, null, null)
    }

    override fun onRevive() {
        super.onRevive()
        // Member perks come back only after the base revive has run.
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
        apply(EPerkCondition.OnRevived,null, caster, modelAttached, actTargets = null, targetData = Global.cm.currentTargetData)
    }

    override fun onPositionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?, room: Room?) {
        // Tile perks follow the new position: they are set again while on a room and removed
        // otherwise.
        if(zocType!= PerkInfo.ZoCType.None) {
            if(modelAttached?.onRoom == true)
                setTilePerks(room)
            else
                removeTilePerksFromFloor()
        }
        // Stat items from the previous position are reverted before apply runs OnPositionChanged
        // again for afterFloor, so they do not stack across moves.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.OnPositionChanged && perkItem.applyType == PerkInfo.EApply.Stat)
                deactivateMod(i.toString())
        }
        super.onPositionChanged(beforeFloor, afterFloor, room)
        apply(EPerkCondition.OnPositionChanged,null, null, afterFloor)
    }

    override fun onGearSwapped() {
        super.onGearSwapped()
        if(modelAttached?.onRoom == true && zocType!= PerkInfo.ZoCType.None)
            setTilePerks()
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom:FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        // Undone moves and arrivals outside a battle never trigger OnUnitArrived.
        if(!undo && Global.mc.metaState==Environment.EMetaState.Battle)
            apply(EPerkCondition.OnUnitArrived, null, null, unit, null, floor= floor, floorFrom = floorFrom)
    }


    override fun onUnitLeave(unit: Model, floor: FloorModel, undo: Boolean) {
        super.onUnitLeave(unit, floor, undo)
        // DuringUnitIsOnFloor perk items are detached as soon as a unit leaves the floor.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.DuringUnitIsOnFloor && perkItem.applyType == PerkInfo.EApply.Perk){
                val index = i.toString()
                perks?.getOrNull(index)?.dettach()
            }
        }
    }

    override fun onSkillAdded(skill: Ability) {
        apply(EPerkCondition.OnSkillAdded,null,null,null,actTargets = null, targetData=null,ability = skill)
    }

    override fun onSkillRemoved(skill: Ability) {
        super.onSkillRemoved(skill)
        perkItems.forEach{perkItem ->
            if(perkItem.applyTime == EPerkCondition.OnSkillAdded && perkItem.applyType == PerkInfo.EApply.SkillStat)
            {
                // The mod key is the skill name followed by applyArg, e.g. "Slash" and "2" give
                // "Slash2".
                deactivateMod(skill.name + perkItem.applyArg)
            }
        }
    }


    /**
     * Returns true if the ability ran on at least one target floor. A target with no floor is
     * skipped.
     */
    fun applyAbility(ability: Ability, info: PerkInfo.PerkItem, caster: Model?, target: Model?, targets:List<Model>? = null, ignoreDead : Boolean=false,derived:Boolean): Boolean {

        // A Party is never passed on as the caster; only a plain UnitModel is.
        var cast = if(caster !is Party && caster is UnitModel)
            caster else null

        var ok = false
        if(targets!=null){
            targets.forEach{
                val floor = it.floor()
                if(floor!=null){

                    if(Global.cm.runAbilityIfRunnable(ability, cast, floor, derived = derived, immediate = true))
                        ok = true
                }
            }

            // With a target list, abilities run per floor first and the target data is run once,
            // after all of them.
            Global.cm.runTargetData()
        }else{
            if((target!=null)) {

                val floor = target.floor()
                if(floor!=null && Global.cm.runAbilityIfRunnable(ability, cast, floor, derived = derived,ignoreDead = ignoreDead, immediate = true)){
                    ok = true
                }
            }
        }
        return ok
    }


    override fun onBattleInit() {
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
        // Counters of Battle-limited items start from zero each battle. For a ZoC perk, the owning
        // CustomPerk's counter is reset as well.
        perkItems.forEach{
            if(it.applyLimitType == PerkInfo.EApplyLimitType.Battle) {
                if(isZocPerk())
                    (this.ownerPerk as? CustomPerk)?.currN = 0
                it.currN = 0
            }
        }
    }

    override fun onBattleEnd(win: Boolean) {
        super.onBattleEnd(win)
        apply(EPerkCondition.OnBattleEnd,null,null,null,null)

        // Member perks placed on enemies are removed when the battle ends.
        allMemberInfos?.forEach {perkItem-> removeEnemyMemberPerks(perkItem)  }

    }

    override fun onAllyAdded(member: UnitModel, activateMemberPerks:Boolean) {
        // Allies receive an item's member perk by rule: Allies covers every member,
        // AlliesExcludeOwner skips the attached model, and Summons covers only units this model
        // summoned.
        if(activateMemberPerks)
            allMemberInfos?.forEach{
                if(it.applyTarget == PerkInfo.ETarget.Allies)
                    it.addMemberPerk(member, this)
                else if(it.applyTarget == PerkInfo.ETarget.AlliesExcludeOwner && modelAttached!=member)
                    it.addMemberPerk(member, this)
                else if(it.applyTarget == PerkInfo.ETarget.Summons && modelAttached == member.summoner)
                    it.addMemberPerk(member, this)
            }
    }

    override fun onEnemyAdded(member: UnitModel) {

        allMemberInfos?.forEach{
            if(it.applyTarget == PerkInfo.ETarget.Enemies)
                it.addMemberPerk(member, this)
        }

    }

    override fun onAllyRemoved(member: UnitModel) {

        allMemberInfos?.forEach{
            // Removing an ally clears member perks from every ally-type item, whatever rule added
            // them.
            if(it.applyTarget.equalsAmong( PerkInfo.ETarget.Allies,PerkInfo.ETarget.AlliesExcludeOwner,PerkInfo.ETarget.Summons))
                it.removeMemberPerk(member)
        }
    }


    override fun onEnemyRemoved(member: UnitModel) {

        allMemberInfos?.forEach{
            if(it.applyTarget == PerkInfo.ETarget.Enemies)
                it.removeMemberPerk(member)
        }

    }

    /**
     * Existing member perks are detached and the maps cleared before they are activated again, so
     * a reset never leaves duplicates.
     */
    fun resetAllMemberPerks(){
        allMemberInfos?.forEach {perkItem-> perkItem.memberPerks?.forEach{it.value.dettach()}
            perkItem.memberPerks?.clear()
        }
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
    }


    override fun onBattleConditionSet() {
        super.onBattleConditionSet()
        resetAllMemberPerks()
    }
}
