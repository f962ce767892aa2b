package com.jalnetor.game.model

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.OrderedMap
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global.ac
import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.gameMode
import com.jalnetor.game.Global.mc
import com.jalnetor.game.Global.vc
import com.jalnetor.game.abilities.ECommands
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CPlaySound
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.CWait
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import ktx.actors.then
import ktx.collections.set

class Party() : Model() {

    enum class EPartyType {
        Player, Creep, Neutral, Hostile, InAnimate, Boss, Corruption, SkirmishEnemy
    }

    enum class EPartyState {
        Normal, Defeated, Surrendered, Lose, Win
    }

    var cardUsable = false

    var info: PartyInformation? = null

    val members: SnapshotArray<UnitModel> = SnapshotArray();

    val inventory: PartyInventory = PartyInventory()

    var quest: QuestNode? = null

    var partyType = EPartyType.Neutral

    var partyState = EPartyState.Normal

    val aic = AIController();

    fun onPartyPhaseInit() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "On Phase Init")
        }
        // begin() hands out a snapshot, so members added or removed during the loop don't disturb
        // it. Slots past size may be null, hence unit?. Every begin() must be paired with end().
        for (unit in members.begin()) {
            unit?.onPhaseInit()
        }
        members.end()
    }

    fun onPartyPhaseEnd() {
        for (unit in members.begin()) {
            unit?.onPhaseEnd()
        }
        members.end()
    }

    fun increasePerkPhases() {
        for (unit in members.begin()) {
            unit?.increasePerkPhases()
        }
        members.end()
    }

    fun onPartyTurnInit(){
        super.onTurnInit()
        for (unit in members.begin()) {
            unit?.onTurnInit()
        }
        members.end()
        // Mana charge accrues only during battle turns. Outside battle it is ignored.
        if (mc.metaState == Environment.EMetaState.Battle && manaCharge > 0) {
            mana += manaCharge
        }
    }

    fun onPartyTurnEnd() {
        for (unit in members.begin()) {
            unit?.onTurnEnd()
        }
        members.end()
    }

    fun onBattleInit() {
        members?.let{
            for (unit in it.begin()) {
                unit?.perks?.let { perks ->
                    for (p in perks.begin()) {
                        p?.onBattleInit()
                    }
                    perks.end()
                }
            }
            it.end()
        }
        // Records the player's party size at battle start. onBattleEnd reads this to grant the
        // one-man victory achievement.
        if (this == mc.playerParty) {
            ac?.setStat(this, Achievements.ACHSTAT.N_PARTY_MEMBER_BATTLE_INIT, members.size)
        }

    }

    fun returnThrownWeapons() {
        for (unit in members) {
            if (unit.state != EUnitState.DEAD) {
                unit.returnThrownWeapon()
            }
        }
    }

    fun onBattleEnd(win: Boolean) {
        perks?.let {
            for (v in it.begin()) {
                v?.onBattleEnd(win)
            }
            it.end()
        }
        for (unit in members.begin()) {
            if (unit == null) continue
            unit.removeTemporalAndStatusEffectPerks()
            unit.removeTemporalAndStatusEffectPerks()
            if (unit.deathsDoor) {
                unit.deathsDoor = false
                unit.activated = false
            }
        }
        members.end()
        if (this == mc.playerParty) {
            returnThrownWeapons()
            if (win && gameMode != Environment.EGameMode.Tutorial && gameMode != Environment.EGameMode.Skirmish
                && (ac?.getPartyStat(this, Achievements.ACHSTAT.N_PARTY_MEMBER_BATTLE_INIT) ?: 0) <= 1) {
                ac?.setAchievement(Achievements.ACHIEVEMENT.ACH_WIN_A_BATTLE_WITH_ONE_MAN)
            }
        } else {

            // Counts only neutral parties that lost with every member dead, outside tutorial and
            // skirmish.
            if (!win && gameMode != Environment.EGameMode.Tutorial && gameMode != Environment.EGameMode.Skirmish
                    && partyType == EPartyType.Neutral && areAllMembersDied()) {
                ac?.addStat(Achievements.ACHSTAT.N_KILL_NEUTRAL_PARTIES)
            }
            for (unit in members) {
                unit.quest = null
            }
        }
        val selectedRoom = mc.currentRoom
        // Iterates a snapshot because dead members are removed inside this loop.
        for (unit in members.begin()) {
            if (unit == null) continue
            unit.onBattleEnd(win)
            if (unit.state == EUnitState.DEAD) {
                val corpse = unit.corpse
                // The corpse must still lie in the current room at its own spot. A corpse that was
                // taken or replaced blocks revival.
                val hasCorpse =
                        corpse != null && mc.currentRoom?.get(corpse)?.itemModel == corpse
                // Looked up before the branch so the same perk is deactivated when it is the
                // reason for the revive.
                val revivePerk = unit.findPerk { it.effectPerkType == MagicEffectPerk.MAEEffectPerkType.UndeadRevive }
                if (win && hasCorpse
                        && this == mc.playerParty && !unit.deadAfterBattle && !unit.isGuest() && !unit.temporal
                        && (Difficulty.has(Difficulty.EDifficultyElt.ReviveAllyAfterBattle) || revivePerk != null)) {
                    revivePerk?.deactivate()
                    unit.revive(selectedRoom)
                    unit.matchView()
                } else {
                    // In the final boss room dead members stay in the party and are not removed.
                    if (selectedRoom?.type != DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
                        this.removeMember(unit)
                    }
                }
            }
            // Units flagged deadAfterBattle die for good here, whether or not they won or were
            // revived.
            if (unit.deadAfterBattle) {
                unit.markToDeath()
                cm.runCommands(CDead(unit, null, true, false))
                this.removeMember(unit)
            }
        }
        members.end()
        // Rewards are computed after dead members have been removed, so only survivors remain in
        // this party.
        if (this == mc.playerParty && win) {
            RewardGenerator.computeReward(this, getEnemyParties(),
                mc.currentRoom?.type ?: DungeonFloorGenerator.RoomInfo.ERoomType.ELSE,
                mc.currentDungeon)
        }
        clearPerBattleStats()
        updateUI()
    }

    fun onRetreat() {
        for (unit in members.begin()) {
            if (unit == null) continue
            if (unit.state == EUnitState.DEAD) {
                this.removeMember(unit)
            }
            if (unit.deadAfterBattle) {
                unit.markToDeath()
                cm.runCommands(CDead(unit, null, true, false))
                this.removeMember(unit)
            }
        }
        members.end()
    }

    fun restoreNonActiveMembers(room: Room?, setRoom: Boolean = true) {
        room ?: return
        // Asks for as many floors as there are members, not just inactive ones. Once floors run
        // out, popRandom yields null and that unit stays off any floor.
        val floors = room.getEmptyFloorsFromCenter(members.size, false)
        for (u in members) {
            if (u.state == EUnitState.NOTACTIVE) {
                u.state = EUnitState.ACTIVE
                if (setRoom) {
                    u.onRoom = true
                    val floor = floors.popRandom()
                    if (floor != null) {
                        room.setUnit(u, floor)
                        u.matchView()
                    }
                }
            }
        }
    }

    fun rest() {
        // Resting costs 3 food. With less, nothing is spent and no healing happens.
        if (food < 3) {
            MessageManager.showBigMessage("Not Enough Food")
            return
        } else {
            food -= 3
        }
        mc.currentRoom?.view?.let { roomView ->
            vc.restFadeOutAction.reset()
            vc.restFadeInAction.reset()
            roomView.addAction(
                    vc.restFadeOutAction.then(Actions.delay(0.3f)).then(vc.restFadeInAction).then(
                            ExtActions.execute {
                                cm.runCommands(
                                        CParallel().also { parallel ->
                                            for (unit in members) {
                                                if (!unit.ignoreState()) {
                                                    val sic = StatChangeInfo()
                                                    // Heals half of MAXHP with integer division. For
                                                    // example, MAXHP 45 heals 22.
                                                    sic.amount = unit[EStat.MAXHP] / 2
                                                    sic.statChangeType = EStatChangeType.Healing
                                                    sic.accuracy = 400
                                                    sic.dmgType = EDmgType.Abs
                                                    parallel.addCommand(CStatChange(unit, null, sic))
                                                }
                                            }
                                        })
                            }))
        }
    }

    fun healMembersPercent(percent: Int) {
        for (u in members) {
            u.healPercent(percent)
        }
    }

    fun healAfterBattle() {
        // The difficulty value is a percentage. For example, 25 heals a quarter via
        // healRatio(0.25). Zero or less skips healing.
        val amount = Difficulty.amount(Difficulty.EDifficultyElt.HealAllyRatioAfterBattle)
        if (amount > 0) {
            for (u in members) {
                if (!u.ignoreState()) {
                    u.healRatio(0.01f * amount)
                }
            }
        }
    }

    /**
     * amount is a fraction of MAXHP, so 1.0 is a full heal and 0.5 half.
     */
    fun healAll(amount: Float = 1.0f) {
        mc.currentRoom?.view?.let { roomView ->
            vc.restFadeOutAction.reset()
            vc.restFadeInAction.reset()
            if (members.size > 0) {
                roomView.addAction(ExtActions.execute {
                            cm.runCommands(CPlaySound("healing.wav"), CParallel().also { parallel ->
                                for (unit in members) {
                                    if (!unit.ignoreState()) {
                                        val sic = StatChangeInfo()
                                        sic.amount = (unit[EStat.MAXHP] * amount).toInt()
                                        sic.statChangeType = EStatChangeType.Healing
                                        sic.accuracy = 400
                                        sic.dmgType = EDmgType.Holy
                                        sic.effectInfo = SubCommandInfo().also { arg ->
                                            arg.command = ECommands.ShowEffect
                                            arg.args = OrderedMap<String, String>().also { map ->
                                                map["effectName"] = "healing"
                                                map["durationRatio"] = "1.25"
                                                map["lightColor"] = "W"
                                                map["lightSize"] = "100f"
                                                map["offsetZ"] = "20f"
                                            }
                                        }
                                        // The heal is credited to the player party leader but
                                        // grants no experience.
                                        parallel.addCommand(CStatChange(unit, null, sic).also { comm ->
                                            comm.caster = mc.playerParty?.leader }.also { comm ->
                                            comm.noXp = true;
                                        })
                                    }
                                }
                            }, CWait(0.3f))
                        })
            }
        }
    }

    fun onRoomInit() {
        cardUsable = true
        for (unit in members) {
            unit.expWeight = 0.0f
            // Units without an inventory keep the expWeight reset and skip the newlyHired reset.
            val inv = unit.inventory ?: continue
            inv.newlyHired = false
        }
        aic.reset()
    }

    fun restoreTemporalBattleMembers() {
        for (unit in members.begin()) {
            if (unit == null) continue
            // Temporal members go back to their original party when it is known. Otherwise they
            // leave this party and the room. Both flags are cleared either way.
            if (unit.temporal) {
                if (unit.originalParty != null) {
                    unit.originalParty?.addMember(unit)
                } else {
                    this.removeMember(unit)
                    if (unit.onRoom) {
                        unit.removeFromRoom(mc.currentRoom)
                        unit.onRoom = false
                        unit.matchView()
                    }
                }
                unit.temporal = false
                unit.originalParty = null
            }
        }
        members.end()
    }

    fun onSetEnemyParty(room: Room) {
        for (member in members) {
            if (member.unitType == EUnitType.CHAR) {
                val level = member[EStat.LVL]
                if (member.isInCategory(EUnitCategory.Humanoid)) {
                    // Gold is weight times the cube root of level times 14, or 5 for
                    // non-humanoids, times a random 0.7–1.3. For example, weight 1 at level 8
                    // gives 2 × 14 = 28, so 19–36 after truncation.
                    member.gold = (member.weight * Math.cbrt(level.toDouble()) * 14.0f * Randomizer.static.nextFloatFromTo(0.7f, 1.3f)).toInt()
                } else {
                    member.gold = (member.weight * Math.cbrt(level.toDouble()) * 5.0f * Randomizer.static.nextFloatFromTo(0.7f, 1.3f)).toInt()
                }
            }
        }
        addReinforces(room)
    }


    fun damagesParty() {
        for (u in members) {
            // Units at 5 HP or less are spared. Others lose a third of current HP, rounded down.
            // For example, 30 HP takes 10.
            if (u.state != EUnitState.DEAD && u[EStat.HP] > 5) {
                u.damage(u[EStat.HP] / 3)
            }
        }
    }

    fun checkDefeated(removeFromRoom: Boolean = false, setState: Boolean = false): Boolean {
        // Once the state is Defeated, later calls return at once and skip the quest and room
        // cleanup.
        if (partyState == EPartyState.Defeated) {
            return true
        }

        // The party stands while any CHAR member is either present in the room and not ignored, or
        // dead but revivable next turn. Non-CHAR units never keep it alive.
        val defeated = !members.any {
            (!it.ignoreState() && it.onRoom || it.isDead() && it.isRevivableOnTheNextTurn())
                    && it.unitType == EUnitType.CHAR
        }
        if (defeated) {
            if (setState) {
                partyState = EPartyState.Defeated
            }
            // Without setState, every call that finds defeat removes the quest again.
            quest?.removeQuest()
            if (removeFromRoom) {
                // The party state is left to the setState flag rather than set by the room
                // removal.
                removeMembersFromRoom(setPartyState = false)
            }
        }
        return defeated
    }

}
