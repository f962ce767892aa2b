/*
 * Holds the state of one game run: mode and difficulty, the parties in play, the current room and
 * turn holder, play time, and lifetime player statistics. The parties list is rebuilt with the
 * player party first, followed by the current room's parties, and currentPartyIndex walks that
 * list to choose whose turn it is. Assigning metaState, currentParty or playerParty updates the
 * HUD, input or party list as a side effect, so these setters are not plain stores. Play time only
 * accumulates after startCheckTime, through repeated writeTime calls, and getRankingElt copies the
 * run's outcome into a ranking entry.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.utils.ArrayMap
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.perks.StatAddPerk
import com.jalnetor.game.stats.EStat

import java.util.LinkedList

import ktx.collections.set

class Environment {
    var teamArray : ArrayList<ArrayList<Party?>>? = null
    var tormentLevel : Int = 0
    var gameMode : EGameMode = EGameMode.Dungeon
    var gameDifficulty : EDifficulty = EDifficulty.Casual
    var currentDungeonDifficulty : Int = 0
    var retryLimit : Int? = null
    var difficultySetting : EnvDifficultySetting? = null
    /**
     * The HUD presenter gets the new value before the field is stored, while positioning and tips
     * read metaState after it is stored, so they see the new state. Tips are skipped while a
     * tutorial runs.
     */
    var metaState : EMetaState = EMetaState.Inspection
        set(value) {
            Global.hud?.metaStatePresenter?.setState(value)
            field = value
            Global.hud?.setUIPositionAccordingToMetaState(metaState)
            if(!TutorialManager.isRunning){
                InGameTipManager.onMetaStateChanged(metaState)
            }
        }
    var turnAfterBattle = 0
    /**
     * Kryo's VersionFieldSerializer handles this field only for data at or above this version, so
     * older saves keep the default PlayerStats.
     */
    @VersionFieldSerializer.Since(260325)
    var playerStats : PlayerStats = PlayerStats()
    var showTips = false
    var eltsShowedOnTip : HashSet<String> = HashSet()
    var questVisited : HashSet<String>? = null
    /**
     * Only a retryLimit of exactly 0 blocks a retry, so a null limit allows unlimited retries.
     */
    fun canRetry() : Boolean{
        return (Global.mc.metaState == EMetaState.Battle && Difficulty.has(Difficulty.EDifficultyElt.Retry) && retryLimit != 0)
    }
    var lives: Int? = null
    /**
     * A null lives becomes -1, so lives that were never set allow continuing, and only 0 refuses
     * it.
     */
    fun canContinue() : Boolean{
        return (Difficulty.has(Difficulty.EDifficultyElt.Continue) && (lives?:-1) != 0)
    }
    /**
     * This is true in Quest mode for every meta state except Town, including Inspection and
     * RoomInit.
     */
    fun isQuestBattle():Boolean
    {
       return gameMode == EGameMode.Quest && Global.mc.metaState != EMetaState.Town;
    }
    fun hasVisited(questName: String):Boolean{
        // A null set means no quest has been recorded yet; addVisitedQuest creates the set on
        // first use.
        val qv = questVisited ?: return false
        return qv.contains(questName)
    }
    fun addVisitedQuest(questName: String){
        if(questVisited == null) {
            questVisited = HashSet()
        }
        questVisited?.add(questName)
    }
    /**
     * Clears both records of quest progress, and does nothing for any part that is null.
     */
    fun clearQuestHistory() {
        questVisited?.clear()
        playerParty?.questFlags?.clear()
    }
    fun hasShownOnTip(str:String):Boolean{
        return eltsShowedOnTip.contains(str)
    }
    fun addOnTipShowed(str:String ){
        eltsShowedOnTip.add(str)
    }

    enum class EGameMode
    {
        Tutorial,
        Dungeon,
        Quest,
        AbyssalGate,
        Skirmish,;


        // Tutorial and Skirmish are the only modes that count as not regular.
        fun isRegularMode() : Boolean{
            return when(this){
                Tutorial -> false
                Dungeon -> true
                Quest -> true
                AbyssalGate -> true
                Skirmish -> false
            }
        }
        fun getName():String {
            return I18NManager.getBundle("EGameMode.$name");
        }
        fun getDesc():String {
            return I18NManager.getBundle("EGameMode.${name}_desc");
        }
    }
    enum class EMetaState{
        Inspection,Battle,Town,PrePareBattle,RoomInit
    }
    /**
     * Transient fields are not saved, so after a load they start again as false or 0, and timing
     * stays off until startCheckTime is called.
     */
    @Transient var initialTurn = false
    @Transient var timeCheckingStarted = false
    @Transient var startTime : Long = 0
    var elapsedTime : Long = 0
    /**
     * elapsedTime is kept in nanoseconds. For example, 3,723,000,000,000 ns is 3723 s, which
     * formats as 001:02:03. Hours are padded to at least three digits.
     */
    fun getElapsedTimeString(): String {
        val hours: Long = elapsedTime / 1_000_000_000 / 60 / 60
        val minutes: Long = elapsedTime / 1_000_000_000 / 60 % 60
        val seconds: Long = elapsedTime / 1_000_000_000 % 60
        return String.format("%03d:%02d:%02d", hours, minutes, seconds)
    }
    fun startCheckTime(){
        startTime = System.nanoTime()
        timeCheckingStarted = true
    }
    @Transient var currentElapsed : Long = 0;
    /**
     * Each call adds the time since startTime and then moves startTime to now, so repeated calls
     * never count the same interval twice. currentElapsed covers only this session, while
     * elapsedTime is saved.
     */
    fun writeTime(){
        if(timeCheckingStarted) {
            val now = System.nanoTime()
            val delta = now - startTime
            currentElapsed += delta
            elapsedTime += delta
            startTime = now
            saveTimeMillis = System.currentTimeMillis()
        }
    }
    @VersionFieldSerializer.Since(260712)
    var saveTimeMillis = 0L;
    /**
     * For example, Veteran (1) with tormentLevel 3 gives 4.
     */
    val gameDifficultyLevel : Int get() {
        return gameDifficulty.level + tormentLevel
    }
    var parties : ArrayList<Party> = ArrayList()
    /**
     * Returns false without changes when the owner is null, teamArray is null, or no team contains
     * the owner. Otherwise the new party joins the owner's team and teamIndex, is marked hostile,
     * and is added to parties.
     */
    fun addTeam(partyToAdd: Party, ownerParty: Party?) : Boolean{
        ownerParty ?: return false
        teamArray?.forEach {
            if(it.contains(ownerParty)){
                it.add(partyToAdd)
                partyToAdd.hostile = true
                partyToAdd.teamIndex = ownerParty.teamIndex
                parties.add(partyToAdd)
                return true
            }
        }
        return false
    }
    /**
     * Drops team data and leaves only the player party, if there is one.
     */
    fun clearParties(){
        parties.clear()
        teamArray = null
        playerParty?.run{
            parties.add(this)
        }
    }
    /**
     * The player party always goes first, so it sits at index 0 whenever it exists.
     */
    fun setParties(room: Room){
        parties.clear()
        playerParty?.run {
            parties.add(this)
        }
        room.parties.run {
            parties.addAll(this)
        }

    }

    /**
     * -1 means no party is selected, so the first setNextCurrentParty picks index 0.
     */
    var currentPartyIndex = -1
    @Transient var currentParty: Party?  = null
        set(value){
            field = value
            InputManager.setInputMethod(value)
            if(value?.partyType == Party.EPartyType.Player){
                PartyPanel.party = value
            }
        }
    fun setCurrentParty(){
        currentParty = parties.getBounded(currentPartyIndex)
    }
    /**
     * The index wraps around, so with 3 parties index 2 becomes 0. With no parties the index stays
     * the same, and getOrNull yields null.
     */
    fun setNextCurrentParty(){
        val sz =parties.size
        if(sz > 0) {
            currentPartyIndex = ((currentPartyIndex+1)%sz)
        }
        currentParty = parties.getOrNull(currentPartyIndex)

    }
    fun isCurrentPartyPrimaryPartyAlly() : Boolean? {
        return currentParty?.isAllyParty(playerParty)
    }
    fun resetCurrentParty(){
        currentPartyIndex = -1
        currentParty = null
    }
    /**
     * Picks the first Player party in the list. If there is none, the index and the current party
     * are left unchanged.
     */
    fun setCurrentPartyToPlayerParty(){
        parties.forEachIndexed { index, party ->
            if(party.partyType == Party.EPartyType.Player){
                currentPartyIndex = index
                currentParty =party
                return
            }
        }
    }
    // 현재 인덱스 다음의 플레이어 파티로 이동
    fun setNextPlayerParty(): Boolean {
        // The search does not wrap around. When no later Player party exists, it returns false and
        // changes nothing.
        val sz = parties.size
        for(i in currentPartyIndex + 1 until sz){
            val p = parties[i]
            if(p.partyType == Party.EPartyType.Player){
                currentPartyIndex = i
                currentParty = p
                return true
            }
        }
        return false
    }

    var currentRoom : Room? = null
    var currentCoord: Coord? = null
    var dungeonType : World.EDungeonBiomeType? = null
    var playerParty   : Party? = null
        set(value){
            value?.let {
                Global.hud?.setResources(value)
            }
            field = value
            currentRoom?.run {
                setParties(this)
            }
        }

    fun reset(){
        commandManager.reset()
    }
    fun removeOrphanAllies() {
        // First pass: clears any floor that holds a player member whose coord differs from that
        // floor's coord.
        currentRoom?.floors?.forEach { entry ->
            val targetFloor = entry.value
            val targetUnit = targetFloor.content as? UnitModel
            if(targetUnit != null){
                if(targetUnit.isPlayerMember() && targetUnit.coord != targetFloor.coord){
                    targetFloor.content = null
                }
            }

        }
        // Second pass: puts each living member that is on the room back onto its coord's floor,
        // but only if that floor is empty.
        playerParty?.members?.filter { unit -> unit.onRoom && !unit.isDead }?.forEach { unit ->
            currentRoom?.get(unit.coord)?.let {
                if(it.content == null){
                    it.content = unit
                }

            }
        }
    }
    fun createViews(){
        playerParty ?.run {
            Global.hud?.setResources(this)
            constructViews()
        }
    }
    fun removeThis(){
        playerParty?.members?.forEach { currentRoom?.remove(it) }
    }

    var commandManager = CommandManager()

    /**
     * Each member is mummified and then added to the entry as the same object. difficultyPoint
     * falls back to 0, and maxMemberLevel falls back to 1 when there are no members.
     */
    fun getRankingElt(): RankingElt {
        var ret = RankingElt();
        ret.difficultyPoint = Global.mc.diffiSetting?.abyssPoint ?:0;
        playerParty?.members?.let {
            it.forEach { unit ->
                unit.mummify()
            }
            ret.members.addAll(it)
        }
        ret.gameMode = gameMode

        ret.maxMemberLevel =ret.members.map { it[EStat.LVL] }.maxOrNull() ?: 1
        ret.gameDifficulty = gameDifficulty
        ret.tormentLevel = tormentLevel
        ret.dungeonType = dungeonType
        ret.elapsedTime = elapsedTime
        ret.currentDungeonDifficulty = currentDungeonDifficulty
        return ret
    }

    /**
     * Custom shares level 2 with Torment, so level comparisons cannot tell them apart.
     */
    enum class EDifficulty(var level: Int) {
        Casual(0),
        Veteran(1),
        Torment(2),
        Custom(2);
        fun getName():String {
            return I18NManager.getBundle("EDifficulty.$name");
        }
        val desc:String
            get() {
                return I18NManager.getBundle("EDifficulty.${name}_desc");
            }
        // null 과 비교하면 항상 더 높은 것으로 취급
        fun EDifficulty.compareTo(other: EDifficulty?): Int {
            if(other == null) return 1
            // Equal levels give 0, so comparing Torment with Custom returns 0.
            return this.level.compareTo(other.level)
        }
    }

    class EnvDifficultySetting{
        var enemyStatMods : Array<StatAddPerk.StatPerkInfo>? = null
        var allyStatMods : Array<StatAddPerk.StatPerkInfo>? = null
    }
    class PlayerStats {
        var totalDeath : Int = 0;
        var totalKill : Int = 0;
        var totalDungeon : Int = 0;
        var totalDungeonTurn : Int = 0;
        var totalBattle : Int = 0;
        var totalBattleTurn : Int = 0;
        var totalRoomVisited : Int = 0;
        var dungeonBiomes : ArrayMap<World.EDungeonBiomeType,Int> = com.badlogic.gdx.utils.ArrayMap<World.EDungeonBiomeType, Int>();
        var dungeonHistory : LinkedList<Pair<World.EDungeonBiomeType,Int>> = LinkedList();
        /**
         * Dungeons with a null type are not recorded. The biome count is incremented from 0 when
         * missing, and the history keeps only the newest 20 entries: a 21st add removes the oldest
         * with poll.
         */
        fun addDungeon(dungeon: Dungeon){
            dungeon.type?.let {
                dungeonBiomes[it] = (dungeonBiomes.get(it) ?: 0) + 1

                dungeonHistory.add(Pair(it, dungeon.dungeonDifficulty))
                if(dungeonHistory.size > 20){
                    dungeonHistory.poll()
                }
            }

        }
    }
}
