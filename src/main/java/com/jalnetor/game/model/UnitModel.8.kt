package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.command.CRemove
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.Command
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.UnitView
import ktx.collections.set

/**
 * A unit placed in rooms: its death and corpse, revival, level-ups and leaving rooms.
 */
open class UnitModel : Model() {
    private var unitType: EUnitType? = null

    private val animNames = ObjectMap<EAnim, String>()
    private val stats = UnitStat()
    private var skillPoint = 0
    private var inventory: UnitInventory? = null
    private var currAnim: EAnim? = null

    // 스킬 관련
    private var abilities = Array<Ability>()
    private val learnableAbilities = SnapshotArray<UnitTemplate.AbilityConstraint>()
    private var equipAbilities: Array<Ability>? = null
    private var basicAttackAbilities = HashMap<String, Ability>()
    private var moveAbility: Ability? = null
    private var party: Party? = null
    private var corpse: CorpseModel? = null
    private var state: EUnitState? = null
    private var stateBefore: EUnitState? = null
    private var noCorpse = false
    private var destinedToDie = false

    fun applyKill(
        room: Room?,
        runDeadAbility: Boolean,
        killer: Model?,
        setCorpse: Boolean
    ): CorpseModel? {
        //시체 위치를 정한다. 움직일수 있는 객체(시체, 혹은 NPC)의 위치는 따로 정한다.=> getFloorToGetCorpse
        var floor: FloorModel? = null
        // The floor is picked while the unit is still in the room, before room.remove below.
        if (room != null) floor = room.getFloorToGetCorpse(xx, yy, this)
        stats.setCurrHP(0) //죽기 전에 Hp를 0으로 한다.
        // undoDead restores this saved state.
        stateBefore = state
        state = EUnitState.DEAD
        currAnim = EAnim.DEAD //Dead Animation
        getStat(EStat.ENDURE)?.set(0)
        perks?.let{
            // The begin/end pair lets perks change the list while it is iterated; every begin
            // needs its end.
            it.begin().forEach {p->
                p?.onDead()
            }
            it.end()
        }
        party?.let{ party->
            party.members?.let{ partyMembers->
                partyMembers.begin().forEach{ member->
                    if (member != null) {
                        val it = (member as UnitModel)
                        // The dead unit and members whose state is ignored get no onAllyDead.
                        if(it!=this && !it.ignoreState()){
                            it.perks?.let { perks->
                                perks.begin().forEach { perk->
                                    perk?.onAllyDead()
                                }
                                perks.end()
                            }
                        }
                    }
                }
                partyMembers.end()
            }
        }
        //자신이 소환한 유닛들은 모두 파괴한다.
        killSummons()
        //onDead()는 개별 유닛들의 DeadAbility, 즉 죽을 때의 모션과 그 기능을 말한다.
        onDead(runDeadAbility, killer)

        room?.remove(this)
        //사망자들의 버프/디버프 구별 없이 폐기
        removeTemporalAndStatusEffectPerks()
        removeMarkers() // 유닛의 마커를 지우는 작업이다.

        val is_machine = isInCategory(EUnitCategory.Machinary)
        var corpseModel: CorpseModel? = null
        var can_remove = false
        //사망하면 시체를 남기지 않는 경우.
        if ((unitType != EUnitType.CHAR && !is_machine)
            || noCorpse || floor == null) {
            corpseModel = null
        } else {
            corpseModel = CorpseModel(this)
            val is_undead = perks?.firstOrNull { it.name == "UndeadRevive" } != null
            // Machines, units with the UndeadRevive perk, and player members keep their corpse
            // with no time limit, unless both difficulty elements are on for a player member.
            if(is_machine
                || (isPlayerMember() && (!Difficulty.has(Difficulty.EDifficultyElt.CorpseTimeLimit)
                || !Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish)) )|| is_undead) {
                //Ai아군은 바로 폐기하지 않도록 개선한다.
                //PC아군 혹은 머신들은 시체 폐기가 되지 않도록 개선.
            } else {
                //시체 유통기한을 난이도에 따라 부여한다.
                val amount_ = Difficulty.amount(Difficulty.EDifficultyElt.CorpseTimeLimit)
                // A limit of zero means the corpse is removed at once instead of getting a
                // TimeLimit perk.
                if(amount_== 0) can_remove = true
                else {
                    val timelimit = TimeLimit(amount_)
                    timelimit.isShowEffect = false
                    timelimit.setTargetType(Perk.ETargetType.EItemTarget)
                    corpseModel.addPerk(timelimit)
                }
            }
            val currRoom = Global.mc.currentRoom
            if (currRoom != null) {
                currRoom.setItem(corpseModel, floor)
            }
            Global.cm.modelsChanged.add(corpseModel)
            Global.cm.modelsChanged.add(this)
        }
        if (noCorpse) {
            onRoom = false
        }
        // A corpse that was made is removed at once when the caller asked for none, or when the
        // difficulty's corpse time limit is zero.
        if ((!setCorpse || can_remove) && (corpseModel != null || floor == null)) {
            Global.cm.runCommand(CRemove(corpseModel!!))
        }
        // In the Inspection meta state the dead unit also leaves its party.
        if(Global.mc.metaState== Environment.EMetaState.Inspection) party?.removeMember(this)

        // Every member death adds 20 rage to its party.
        party?.let{ p->
            p.rage += 20
        }
        if (unitType == EUnitType.CHAR && killer != null) {
            (killer as? UnitModel)?.party
        }
        // Keeps the selection from pointing at a dead unit.
        if(Global.mc.selectedModel == this) Global.mc.selectedModel = null
        return corpseModel
    }

    /**
     * Perks get onDead here, but HP and state are left untouched and no corpse is made.
     */
    fun removeUnit(room: Room? = Global.mc.currentRoom){
        room?.remove(this)
        onRoom = false
        perks?.forEach {p ->
            p.onDead()
        }
        party?.removeMember(this)
        matchView()
    }

    /**
     * The corpse is returned, but neither placed in a room nor registered as changed.
     */
    fun createCorpse(): CorpseModel {
        stats.setCurrHP(0)
        stateBefore = state
        state = EUnitState.DEAD
        removeTemporalAndStatusEffectPerks()
        currAnim = EAnim.DEAD
        return CorpseModel(this)
    }

    // 죽은 유닛을 IDLE 상태로 되돌리고 방에서 빼낸다.
    fun mummify() {
        if (isDead) {
            currAnim = EAnim.IDLE
            // DONE rather than ACTIVE, so the unit does not act again this phase.
            state = EUnitState.DONE
            destinedToDie = false
            (view as? UnitView)?.updateViewUnits()
            (view as? UnitView)?.setAnim(EAnim.IDLE)
            onRoom = false
        }
    }

    open fun revive(room: Room?, removeXP: Boolean = true) {
        //I_AM_DEAD인 경우에만 revive 가 작동된다.
        if (isDead) {
            // EXP is reset only for CHAR units, and only when removeXP is true.
            if (unitType == EUnitType.CHAR && removeXP) {
                // remove XP
                set(EStat.EXP, 0)
            }
            //애니메이션은 IDLE로 한다.
            currAnim = EAnim.IDLE
            state = EUnitState.DONE

            //파티가 전멸한 상태였다면 다시 되살아난다.
            if (party?.getPartyState() == Party.EPartyState.Defeated) party?.setPartyState(Party.EPartyState.Normal)

            clearDeathInfo()
            destinedToDie = false
            corpse?.let{ corpse->
                corpse.removeFromRoom()
                corpse.matchView()
            }
            (view as? UnitView)?.updateViewUnits()
            // 부활장소를 선정
            var src: FloorModel? = null
            if (room != null) {
                // If no empty floor is found, the unit is not placed and onRevive is not called,
                // but the log is still written at its old coord.
                val emptyFloorsFrom = room.getEmptyFloorsFrom(xx, yy, 1, false, true)
                src = emptyFloorsFrom.getOrNull(0)
                if (src != null) {
                    // In a Town the unit is not set on the floor, yet its perks still get
                    // onRevive.
                    if (room !is Town) {
                        room.setUnit(this, src)
                    }
                    perks?.let { perks ->
                        perks.begin().forEach {p ->
                            p?.onRevive()
                        }
                        perks.end()
                    }
                }
            }
            LogManager.addLog(LogManager.ELogType.LOG_Revive, this, src?.coord ?: coord)
        }
    }

    override fun onTurnInit() {
        super.onTurnInit()
        decreaseCoolingTimes()
        // Units with MAXAP 0 get no AP or arrow refill.
        if (!ignoreState() && get(EStat.MAXAP) > 0) {
            setAP(get(EStat.MAXAP))
            setArrows(get(EStat.MaxArrows))
        }
    }

    override fun onPhaseInit() {
        super.onPhaseInit()
        if (!ignoreState() && get(EStat.MAXAP) > 0) {
            // Only units that refill AP are made ACTIVE for the phase.
            state = EUnitState.ACTIVE // activate a unit
            setAP(get(EStat.MAXAP)) // init AP at the start of each phase.
            setArrows(get(EStat.MaxArrows))
            inventory?.setBasicWeaponAbility()
        }
    }

    fun increasePerkPhases() {
        perks?.let { perks->
            perks.begin().forEach {perk ->
                if (perk?.toRemove == false) (perk as Perk).increasePhase()
            }
            perks.end()
        }
        inventory?.let{ inventory->
            inventory.slots?.let{slots1->
                slots1.forEach{slot->
                    slot?.getItemModel()?.let{itemModel->
                        itemModel.getPerks()?.forEach{perk->
                            if (perk.getToRemove() == false) perk.increasePhase()
                        }
                    }
                }
            }
        }
    }

    override fun onPhaseEnd() {
        super.onPhaseEnd()
    }

    fun decreaseCoolingTimes() {
        for (ability in abilities) {
            ability.decreaseCoolingTime()
        }
        equipAbilities?.let{
            for(ab in it) ab.decreaseCoolingTime()
        }
        for(e in basicAttackAbilities) e.value.decreaseCoolingTime()
        moveAbility?.decreaseCoolingTime()
        inventory?.let{ inventory->
            inventory.getClassSkillSlot()?.let{ classSkillSlot->
                classSkillSlot.getAbility()?.decreaseCoolingTime()
            }
        }
    }

    fun onLevelUp() {
        //레벨업 메시지
        //현재 화면에 보이는 유닛에 대해서만 레벨업 표시를 한다.
            (view as? UnitView)?.let{view1->
                if (view1.isShown) {
                    view1.showLevelUpImage()
                    if ((view as? UnitView)?.getShowedLevelUp() == false) SoundManager.playSound("level_up.wav")
                    else {
                        MessageManager.showBigMessage(I18NManager.getBundle("level_up_message", getNameToShow()),
                            2.0f, null, MessageManager.EMessageType.Positive)
                        (view as? UnitView)?.setShowedLevelUp(false)
                    }
                }
            }
        // Each level-up gives one point, spent by learnLevelUpAbility or learnLevelUpStat.
        ++skillPoint

        addClassHistory()

        unitClass?.addStatGrowths(this)
        unitRace?.addStatGrowths(this)
        // Runs after the growths so the refill uses the new MAXHP.
        stats.setCurrHP(get(EStat.MAXHP)) // 레벨업 시 체력을 모두 회복한다.
        if(!TutorialManager.isRunning) InGameTipManager.onLevelUp(this)
    }

    fun onBattleEnd(win: Boolean) {
        perks?.let{ perks->
            perks.begin().forEach {perk ->
                perk?.onBattleEnd(win)
            }
            perks.end()
        }
        // Only abilities and basic attacks have their cooling state cleared; equipped, move and
        // class-skill abilities keep theirs.
        removeCoolingTimes() // 그리고, Coolingtime 등 전투와 관련한 정보를 지운다.
    }

    fun removeCoolingTimes() {
        abilities?.let {iterator ->
            iterator.forEach {ability ->
                ability.removeCoolingState()
            }
        }
        basicAttackAbilities.forEach {it1 ->
                it1.value.removeCoolingState()
        }
    }

    /**
     * If the unit has a skill point, raises one random upgradeable stat by one.
     * The skill point is used up only when decSkillPoint is true.
     */
    fun learnLevelUpStat(decSkillPoint : Boolean=true) {
        val lvl = get(EStat.LVL)
        if (skillPoint> 0) {
            // With false the point is kept, so learnLevelUpAbility spends it once, in its own
            // decrement.
            if (decSkillPoint) --skillPoint
            val stat_to_raise: EStat=upgradeStat.getRandom()
            getStat(stat_to_raise)?.let { eStat ->
                eStat.addBaseStat(1)
                eStat.computeStat()
            }
        }
    }

    fun learnLevelUpAbility() {
        //기본 스킬, 클래스 스킬 순으로 배울 수 있는 스킬을 찾고, 없으면 스텟을 올린다. 그 후 skillPoint를 1 줄인다.
        if (skillPoint > 0) {
            //가장 기본적인 ability 부터 잡는다.
            val lvl = get(EStat.LVL)
            // Basic abilities are checked against LVL and class abilities against CLASSLVL;
            // shuffling picks a random learnable one.
            val listBasic = learnableAbilities.filter { !it.needClassLevel }.filter { it.isInLevel(lvl) }.shuffled(Randomizer.getStatic())
            var learned = false
            for (ac in listBasic) {
                if (learnSkill(ac, false, false, true)) {
                    learned = true
                    break
                }
            }
            //기본 스킬을 못 배웠다면 클래스 스킬을 시도한다.
            if (!learned) {
                val classLvl = get(EStat.CLASSLVL)
                val listClass = learnableAbilities.filter { it.needClassLevel }.filter { it.isInLevel(classLvl) }.shuffled(Randomizer.getStatic())
                for (ac in listClass) {
                    if (learnSkill(ac, false, false, true)) {
                        learned = true
                        break
                    }
                }
            }
            //어떤 스킬도 배움이 없다면 스텟을 업그레이드 수행한다.
            if (!learned) learnLevelUpStat(false)
            // One point is spent per call, whether a skill or a stat was gained.
            --skillPoint
        }
    }


    fun leaveRoom(room: Room?) {
            if (onRoom && !ignoreState()) {
                // runAfter lets the current command finish before the unit is removed.
                Global.cm.runAfter(CRemove(this))
            }
    }

    /**
     * Use the move ability to reach a door floor and leave the room.
     * If no door can be reached, show an effect and run a remove command.
     */
    fun findExitAndLeaveRoom(room: Room?) {
        if (!isDead) {
            if (onRoom && room == Global.mc.currentRoom) {
                if (!ignoreState()) {
                    moveAbility?.let {moveAbility->
                        val rangeList: List<ModelNode> = TargetComputer.computeInspectionRange(this, moveAbility)
                        // Only the first three door floors are tried.
                        for(i in 0..2){
                            room?.getDoorFloors()?.getOrNull(i)?.let { df->
                                if (rangeList.any{ it.model.coord == df.coord }) {
                                    val td = TargetData(moveAbility)
                                    td.setCaster(this)
                                    td.setRangeList(rangeList)
                                    td.setPrimaryTarget(df)
                                    val afterCommands = ArrayList<Command?>()
                                    // The remove runs after the move reaches the door.
                                    afterCommands.add(CRemove(this))
                                    td.setAfterCommands(afterCommands)
                                    Global.cm.runTargetData(td)
                                    // Skips the fallback effect once a door move is queued.
                                    return
                                }
                            }
                        }
                    }
                }
                // Reached with no move ability, an ignored state, or no door floor in range.
                Global.cm.runCommands(
                    CShowEffect("dark_hit", this, null, Vector3(0f, 0f, 15f), 0f).apply {
                        setLight(80f, "P")
                        setSoundName("dark_magic.wav")
                    },
                    CRemove(this)
                )
            } else {
                // Outside the current room the unit is dropped at once, with no commands or
                // effects.
                removeFromRoom()
                onRoom = false
                matchView()
            }
        }
    }

    fun undoDead(room: Room?) {
        currAnim = EAnim.IDLE
        // HP stays as applyKill or createCorpse left it; only state, animation and position are
        // restored.
        state = stateBefore
        room?.setUnit(this, xx, yy, true)
    }

    fun setObstacle(){
        animNames[EAnim.IDLE] = "obstacle"
    }

}
