package com.jalnetor.game.model

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.add
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class Party() : Model() {

    enum class EPartyType {
        Player,
        Creep,
        Neutral,
        Hostile,
        InAnimate,
        Boss,
        Corruption,
        SkirmishEnemy
    }

    private var leader                       : UnitModel? = null
    var partyType                                      = EPartyType.Neutral
    var hostile                                        = false
    val members                                        : SnapshotArray<UnitModel> = SnapshotArray<UnitModel>()
    var membersBefore : Array<UnitModel>?                = null
    var membersTown: Array<UnitModel>? = null   // town members
    var quest : QuestNode?                               = null
    var partyPerk                                      : Perk? = null


    class PartyStat(partyStat : EStat, val ownerParty : Party) : Stat(partyStat) {

        override fun changed(init: Boolean, log : Boolean) {
            val finalStatBefore = finalStat
            // log is passed as false so the base class does not log; the single log entry here
            // carries the before and after values and only for the player party.
            super.changed(init, false)
            val finalStatAfter = finalStat
            if (Global.mc.playerParty == ownerParty) {
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, statType, finalStatBefore, finalStatAfter)
            }
            ownerParty.updateUI()
        }

    }


    fun renewDifficultyMods() {
        // Town members are included so units left in town also get their difficulty perk renewed.
        val allMembers = members.toSet().add(membersTown?.toSet())
        allMembers?.forEach { member ->
            if (partyType == EPartyType.Player) {
                member.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.AllyDefStatLimit))
                member.removeDifficultyPerk()
                // Each unit's old difficulty perk is removed before adding so only one applies;
                // the leader gets the leader variant.
                member.addPerk(Difficulty.getDifficultyPerk(if (member == leader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
            } else {
                member.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.EnemyDefStatLimit))
                member.removeDifficultyPerk()
                member.addPerk(Difficulty.getDifficultyPerk(if (member == leader) Difficulty.EDiffiStatTarget.EnemyLeader else Difficulty.EDiffiStatTarget.Enemies))
            }
        }
    }


    fun addMember(unit : UnitModel?, isLeader : Boolean = false, insertIndex: Int = -1,
                  changePositionIfAlreadyMember : Boolean = false, renewDifficultyPerk : Boolean = true,
                  activateMemberPerks : Boolean = true
                  ) {
        if (unit != null) {
            if (unit in members) {  // dont add the same unit twice
                if (changePositionIfAlreadyMember) {
                    members.removeValue(unit, true)
                    members.add(unit)
                }
                // Early return skips all perk hooks, leader assignment and
                // setBackInvisibleMembers. A repeat call moves the unit to the end, ignoring
                // isLeader and insertIndex.
                return
            }
            unit.party?.removeMember(unit)  // remove unit if it was a member of another party
            if (isLeader) { // insert at first place
                // Leaders always go to the front and insertIndex is ignored.
                members.insert(0, unit)
                // Leader ability perks are only granted outside the game; removeMember removes
                // them under the same condition.
                if (!InputManager.inGame) {
                    addLeaderAbilityPerk(unit)
                    assignLeaderLearnableAbilities(unit)
                }
            } else {
                // An insertIndex above members.size throws; a negative one appends.
                if (insertIndex >= 0)   members.insert(insertIndex, unit)
                else                    members.add(unit)
            }
            if (this == Global.mc.playerParty) LogManager.addLog(LogManager.ELogType.LOG_AddMember, unit)
            if (partyType == EPartyType.Player) {
                // player party. dont give the unit enemy perk. But give difficulty wuthin reason and dungeon node perk
                unit.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.AllyDefStatLimit))
                // The old dungeon perk is removed first so node perks do not stack. With no
                // current dungeon, null is passed to addPerk.
                unit.removeDungeonPerk()
                unit.addPerk(Global.mc.currentDungeon?.createAllyNodeStatPerk())
                if (renewDifficultyPerk) {
                    unit.removeDifficultyPerk()
                    unit.addPerk(Difficulty.getDifficultyPerk(if (isLeader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
                }
            } else {     // other party
                unit.removeDungeonPerk()
                unit.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.EnemyDefStatLimit))
                if (renewDifficultyPerk) {
                    unit.removeDifficultyPerk()
                    unit.addPerk(Difficulty.getDifficultyPerk(if (isLeader) Difficulty.EDiffiStatTarget.EnemyLeader else Difficulty.EDiffiStatTarget.Enemies))
                }
                unit.addPerk(Global.mc.currentDungeon?.createEnemyNodeStatPerk())
            }
            // The party is set before onAddedToParty, so perks see the new party.
            unit.party = this
            unit.state = EUnitState.ACTIVE        // if it was inactive before
            unit.setAP(unit.get(EStat.MAXAP))
            // Summons and noCount units never change hired; removeMember uses the same test, so
            // the count stays balanced.
            if (unit.summonedType != ESummonType.Summon && !unit.noCount) hired++
            val unitPerks = unit.perks
            if (unitPerks != null) {
                // begin()/end() iterate a snapshot so callbacks may change the perk list; every
                // begin() must be paired with end().
                for (perk in unitPerks.begin()) {
                    if (perk != null) perk.onAddedToParty(this, activateMemberPerks)
                }
                unitPerks.end()
            }
            if (isLeader) {
                // The previous leader is removed from the party, not demoted, and by default is
                // recorded in membersBefore.
                if (leader != null && leader != unit) { // remove member as duplicate leader is not allowed
                    removeMember(leader)
                }
                // After a leader swap the field still holds the old leader, so MaxHire is detached
                // from the old leader's CHA before being re-parented; the hire cap then follows
                // the new leader's CHA. Both lines throw if the party has no MaxHire stat.
                leader?.getStat(EStat.CHA)?.removeChild(get(EStat.MaxHire)!!)
                unit.getStat(EStat.CHA)?.addChild(get(EStat.MaxHire)!!)
                leader = unit
            }
            perks?.forEach {
                it.onMemberAdded(unit)
            }
            // In game every ally or enemy party is notified. Outside it only this party's members
            // are, which now includes the new unit itself.
            if (InputManager.inGame) {
                Global.mc.parties.forEach { party ->
                    if (isAllyParty(party)) {
                        val partyMembers = party.members
                        for (other in partyMembers.begin()) {
                            if (other != null) {
                                val otherPerks = other.perks
                                if (otherPerks != null) {
                                    for (perk in otherPerks.begin()) {
                                        if (perk != null) perk.onAllyAdded(unit, activateMemberPerks)
                                    }
                                    otherPerks.end()
                                }
                            }
                        }
                        partyMembers.end()
                    } else if (isEnemyParty(party)) {
                        val partyMembers = party.members
                        for (other in partyMembers.begin()) {
                            if (other != null) {
                                val otherPerks = other.perks
                                if (otherPerks != null) {
                                    for (perk in otherPerks.begin()) {
                                        if (perk != null) perk.onEnemyAdded(unit)
                                    }
                                    otherPerks.end()
                                }
                            }
                        }
                        partyMembers.end()
                    }
                }
            } else {
                for (other in members.begin()) {
                    if (other != null) {
                        val otherPerks = other.perks
                        if (otherPerks != null) {
                            for (perk in otherPerks.begin()) {
                                if (perk != null) perk.onAllyAdded(unit)
                            }
                            otherPerks.end()
                        }
                    }
                }
                members.end()
            }
            updateUI()
        }
        // Runs also when unit is null, but not when the unit was already a member.
        setBackInvisibleMembers()
    }

    fun addDungeonPerks() {
        if (partyType == EPartyType.Player) {
            members.forEach { member ->
                member.removeDungeonPerk()
                member.addPerk(Global.mc.currentDungeon?.createAllyNodeStatPerk())
            }
        } else if (hostile) {
            members.forEach { member ->
                member.removeDungeonPerk()
                member.addPerk(Global.mc.currentDungeon?.createEnemyNodeStatPerk())
            }
        }
    }

    fun removeDungeonPerks() {
        if (partyType == EPartyType.Player) {
            members.forEach { member ->
                member.removeDungeonPerk()
                member.addPerk(Global.mc.currentDungeon?.createAllyNodeStatPerk())
            }
        }
    }

    /**
     * False when nobody has left since membersBefore was last cleared.
     */
    fun wasMember(unit: UnitModel) : Boolean = membersBefore?.contains(unit) ?: false

    fun addMemberIfMemberBefore(unit : UnitModel) {
        if (wasMember(unit)) {
            // The leader field keeps the old leader after removal, so a returning leader regains
            // leadership here. Difficulty perks are left untouched and member perks are not
            // activated.
            addMember(unit, unit == leader, changePositionIfAlreadyMember = false, renewDifficultyPerk = false, activateMemberPerks = false)
        }
    }


    fun removeMember(unit: UnitModel?, addToMembersBefore : Boolean = true) {
        if (unit != null && members.removeValue(unit, true)) {
            if (this == Global.mc.playerParty) LogManager.addLog(LogManager.ELogType.LOG_RemoveMember, unit)
            // The leader field is not cleared here, which removeQuests and addMemberIfMemberBefore
            // rely on.
            if (leader == unit && !InputManager.inGame) {   // remove leader perk from leader
                unit.removePerk(partyPerk)
                removeLeaderLearnableAbilities(leader)
            }
            val unitPerks = unit.perks
            if (unitPerks != null) {
                for (perk in unitPerks.begin()) {
                    if (perk != null) perk.onRemovedFromParty(this)
                }
                unitPerks.end()
            }
            // Only the dungeon perk is dropped; the difficulty perk stays on the unit.
            unit.removeDungeonPerk()
            unit.party = null
            if (unit.summonedType != ESummonType.Summon && !unit.noCount) {
                hired--
                if (addToMembersBefore) {
                    if (membersBefore == null) {
                        membersBefore = Array()
                    }
                    if (membersBefore?.contains(unit) == false) membersBefore?.add(unit)
                }
            }
            perks?.forEach {
                // A party perk attached to the leaving unit is deactivated instead of being told
                // about the removal.
                if (it.modelAttached == unit) {
                    it.deactivate()
                } else {
                    it.onMemberRemoved(unit)
                }
            }
            if (InputManager.inGame) {
                Global.mc.parties.forEach { party ->
                    if (isAllyParty(party)) {
                        val partyMembers = party.members
                        for (other in partyMembers.begin()) {
                            if (other != null) {
                                val otherPerks = other.perks
                                if (otherPerks != null) {
                                    for (perk in otherPerks.begin()) {
                                        if (perk != null) perk.onAllyRemoved(unit)
                                    }
                                    otherPerks.end()
                                }
                            }
                        }
                        partyMembers.end()
                    } else if (isEnemyParty(party)) {
                        val partyMembers = party.members
                        for (other in partyMembers.begin()) {
                            if (other != null) {
                                val otherPerks = other.perks
                                if (otherPerks != null) {
                                    for (perk in otherPerks.begin()) {
                                        if (perk != null) perk.onEnemyRemoved(unit)
                                    }
                                    otherPerks.end()
                                }
                            }
                        }
                        partyMembers.end()
                    }
                }
            } else {
                for (other in members.begin()) {
                    if (other != null) {
                        val otherPerks = other.perks
                        if (otherPerks != null) {
                            for (perk in otherPerks.begin()) {
                                if (perk != null) perk.onAllyRemoved(unit)
                            }
                            otherPerks.end()
                        }
                    }
                }
                members.end()
            }

            updateUI()

            // The quest is dropped only when the last member leaves.
            if (members.size <= 0) quest?.removeQuest()     // remove quests if everyone left
        }
    }

    fun removeQuests() {
        members.forEach {
            it.quest = null
        }
        // The leader may no longer be in members, so its quest is cleared separately.
        leader?.quest = null
    }

    override fun removeFromRoom(room: Room?) : Boolean? {
        if (room == null) return false
        // Dead members stay in the room and are not moved out.
        for(model in members) {  // dead members stay in the room
            if (!model.isDead) {
                model?.findExitAndLeaveRoom(room)
            }
        }
        // Quests are cleared for all members, including those who stayed because they were dead.
        removeQuests()
        return true
    }

    operator fun plus(unit : UnitModel) {
        addMember(unit)
    }

    operator fun minus(unit : UnitModel) {
        removeMember(unit)
    }

    fun onDungeonInit(healMemberPercent : Int = 0, chargeMemberPercent: Int = 100) {
        addDungeonPerks()
        // Cleared on entry so membersBefore only tracks departures during this dungeon.
        membersBefore?.clear()
        Global.mc.env.lives = Difficulty.amount(Difficulty.EDifficultyElt.Continue)
        Global.mc.env.retryLimit = Difficulty.amount(Difficulty.EDifficultyElt.Retry)
        for (member in members.begin()) {
            if (member != null) {
                val memberPerks = member.perks
                if (memberPerks != null) {
                    for (perk in memberPerks.begin()) {
                        if (perk != null) perk.onDungeonInit()
                    }
                    memberPerks.end()
                }
            }
        }
        members.end()
        healMembersPercent(healMemberPercent)
        chargeMemberSkills(chargeMemberPercent)
        // Rage restarts from zero and is then charged, so leftover rage never carries over.
        rage = 0
        addRage(rageCharge)
        resetCards()
    }

    fun chargeMemberSkills(percent: Int) {
        for (member in members.begin()) {
            if (member != null) member.chargeSkills(percent)
        }
        members.end()
    }


    fun onDungeonEnd() {
        for (member in members.begin()) {
            if (member != null) {
                val memberPerks = member.perks
                if (memberPerks != null) {
                    for (perk in memberPerks.begin()) {
                        // Perks get onDungeonEnd while still attached, before
                        // dungeonEndRemovePerks strips them.
                        if (perk != null) perk.onDungeonEnd()
                    }
                    memberPerks.end()
                }
                member.dungeonEndRemovePerks()
                member.removeDungeonPerk()
            }
        }
        members.end()
        // The no-magic achievement needs at least one dungeon turn, dungeon mode and the player
        // party. A missing stat counts as zero uses.
        if ((Global.mc.currentDungeon?.dungeonTurn ?: 0) > 0) {
            if (Global.gameMode == Environment.EGameMode.Dungeon && this == Global.mc.playerParty && (Global.ac?.getPartyStat(this, Achievements.ACHSTAT.N_USE_MAGIC_PER_DUNGEON) ?: 0) <= 0) {
                Global.ac?.setAchievement(Achievements.ACHIEVEMENT.CLEAR_DUNGEON_WITHOUT_MAGIC)
            }
        }
        // This must run before membersBefore is cleared below. Summons and units with a
        // noResurrect perk are not recorded.
        membersBefore?.forEach {    // record dead former members in outside
            if (!members.contains(it) && it.isDead && it.summonedType == ESummonType.NotSummon && !it.hasPerk { perk: Perk -> perk.noResurrect }) {
                Global.outside?.deadMembers?.add(it)
            }
        }
        SaveManager.saveOutside(Global.outside)
        membersBefore?.clear()
        // Per-dungeon achievement stats are cleared only after the achievement check above.
        clearPerDungeonAchStats()
        resetCards()
    }

}
