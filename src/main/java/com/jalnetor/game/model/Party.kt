package com.jalnetor.game.model

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.quest.BattleCondition
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class Party : Model() {

    enum class EPartyState {
        Normal,
        Defeated,
        Surrendered,
        Lose,
        Win,
    }

    enum class EPartyType {
        Player,
        Creep,
        Neutral,
        Hostile,
        InAnimate,
        Boss,
        Corruption,
        SkirmishEnemy,
    }

    open class PartyStat(partyStat: EStat, owner: Party) : Stat(partyStat) {
        val ownerParty: Party = owner

        /**
         * The base call gets log=false so this override does the logging instead, and only for the
         * player's party, using values captured before and after the change. The UI refresh runs
         * for every party.
         */
        override fun changed(init: Boolean, log: Boolean) {
            val statBefore = finalStat
            super.changed(init, false)
            val statAfter = finalStat
            if( Global.mc.playerParty == ownerParty)
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, statType, statBefore, statAfter)
            ownerParty.updateUI()
        }
    }

    class ReinforceInformation {
        var partyNames = ArrayList<String>()
        var parties = ArrayList<Party>()

        // Only the party names are carried over; resolved parties are not copied
        fun copy(): ReinforceInformation {
            val information = ReinforceInformation()
            information.partyNames = ArrayList(partyNames)
            return information
        }
    }

    private var membersSelected : Array<UnitModel>? = null
    private var membersBefore : Array<UnitModel>? = null
    private var membersTown : Array<UnitModel>? = null
    var info : PartyInformation? = null
        set(value) {
            field = value
            setParams(value?.params)
            leaderSkills = value?.leaderSkills?.toMutableList()
            leaderLearnableSkills = value?.leaderLearnableSkills?.map {ability -> ability.copy()}?.toMutableList()
            leaderSchools = value?.leaderSchools?.toMutableList()
            leaderPerks = value?.leaderPerks?.toMutableList()
        }
    var params : ArrayList<String>? = null

    fun setParam(str: String?) {
        str?.let {
            if(params == null)
                params = ArrayList()

            // The list is created on first use, and a value already present is not added again.
            if(params?.contains(it) == false)
                params?.add(it)
        }
    }

    var quest : QuestNode? = null
    var partyState = EPartyState.Normal
    var defaultRaceName : String? = null
    val defaultRace : UnitModel.Race? get() = Global.assets.unitRaceMap.getOrNull(defaultRaceName)
    var reinforceInfo : ReinforceInformation? = null
    var cardSlots : kotlin.Array<CardGenerator.CardSlot>? = null
    var partyType = EPartyType.Neutral
    var partyThreat = PartyInformation.EThreat.Normal
    private var partyPerk: Perk? = null
    var defender : Boolean? = null
    var preferredDoorDir: ModelDir? = null
    val CARD_SIZE = 4
    var cards: ArrayList<CardGenerator.ActionCard>? = null
    private var leader: UnitModel? = null
    var leaderSkills: List<String>? = null
    var leaderLearnableSkills: List<UnitModel.UnitTemplate.AbilityConstraint>? = null
    var leaderSchools: List<String>? = null
    var leaderPerks: List<String>? = null
    var rearrangePosition: Boolean = true
    var cardUsable = false
    var battleReward: ArrayList<ItemModel>? = null
    private var hostile = false
    private var exp = 0
    private var expWeightSum = 0f
    private var soulCollectedDuringRun = 0
    private var hungryCounter = 0
    var startSoul = 0
    var totalSoul = 0
    private val stats = hashMapOf(
        EStat.Mana to PartyStat(EStat.Mana, this),
        EStat.MaxMana to PartyStat(EStat.MaxMana, this),
        EStat.Rage to PartyStat(EStat.Rage, this),
        EStat.MaxRage to PartyStat(EStat.MaxRage, this).apply { setBase(100) },
        EStat.RageCharge to PartyStat(EStat.RageCharge, this),
        EStat.Gold to PartyStat(EStat.Gold, this),
        EStat.Soul to PartyStat(EStat.Soul, this),
        EStat.Hire to PartyStat(EStat.Hire, this),
        EStat.MaxHire to PartyStat(EStat.MaxHire, this),
        EStat.Food to PartyStat(EStat.Food, this),
        EStat.ManaCharge to PartyStat(EStat.ManaCharge, this),
        EStat.Alignment to PartyStat(EStat.Alignment, this),
        EStat.Security to PartyStat(EStat.Security, this),
        EStat.Portal to PartyStat(EStat.Portal, this)
    )
    val members = SnapshotArray<UnitModel>()
    var teamIndex = -1
    var noReward = false
    var winLoseCondition: BattleCondition.WinLoseCondition? = null
    val inventory = PartyInventory(this)
    var loots: kotlin.Array<String>? = null
    val aic = AIController(this)
    var questFlags : HashSet<String>? = null
    @Transient
    var inputMethod: InputManager.InputMethodInfo?= null
    var statMap : HashMap<Model, HashMap<Achievements.ACHSTAT, Int>>? = null

    /**
     * Reinforcements arrive staggered. The first one waits defaultReinforceDelays + 1 turns and
     * each later one waits 3 more, so three entries get 4, 7 and 10 turns.
     */
    fun addReinforces(room: Room) {
        val defaultReinforceDelays: Int = 3
        var turnCost: Int = defaultReinforceDelays + 1

        val partyNames: ArrayList<String>? = reinforceInfo?.partyNames
        val parties: ArrayList<Party>? = reinforceInfo?.parties
        when {
            // Names take priority. Resolved parties are queued only when there are no names.
            partyNames != null && partyNames.isNotEmpty() -> {
                room.apply {
                    if(reinforceElts == null)
                        reinforceElts = SnapshotArray()

                    for(partyName in partyNames) {
                        reinforceElts?.add(ReinforceElt(this@Party, partyName, null).apply {
                            turnLeft = turnCost
                            turnCost += defaultReinforceDelays
                        })
                    }
                }
                // Only the name-based path clears reinforceInfo, so the names are queued just
                // once. The parties list stays in place after queueing.
                reinforceInfo = null
            }
            parties != null && parties.isNotEmpty() -> {
                room.apply {
                    if(reinforceElts == null)
                        reinforceElts = SnapshotArray()

                    for(party in parties) {
                        reinforceElts?.add(ReinforceElt(this@Party, null, party).apply {
                            turnLeft = turnCost
                            turnCost += defaultReinforceDelays
                        })
                    }

                }
            }
        }

        // The room may already hold entries from other parties, so the merged list is reordered by
        // turnLeft to keep the soonest arrival first.
        room.reinforceElts?.let {
            if(it.size > 1)
                it.sort(compareBy<ReinforceElt> { elt -> elt.turnLeft })
        }
    }

    fun getUnitShopName() : String {
        // Any race not listed, including a null name, falls back to the tavern.
        return when(defaultRaceName) {
            "Hawkman" -> "hawkman_merc_camp"
            "Sardil" -> "sardil_merc_camp"
            "Fel" -> "fel_merc_camp"
            "Robot" -> "robot_merc_camp"
            "Taves" -> "taves_merc_camp"
            "Groffin" -> "groffin_merc_camp"
            "Catman" -> "feline_merc_camp"
            "Skeleton" -> "temple_of_the_dead"
            else -> "tavern"
        }

    }

    /**
     * This is false when Global.mpm is null.
     */
    fun isUnlocked() : Boolean = Global.mpm?.isUnlocked(name) ?: false
    fun removeParam(str: String?) {
        if(str != null)
            // This removes every param that contains str anywhere, not only exact matches as
            // hasParam checks.
            params?.removeAll {it.contains(str) }
    }

    fun hasParam(str: String?) : Boolean = if(str != null) params?.contains(str) ?: false else false
    /**
     * If several params share the prefix, the first in list order is returned.
     */
    fun findParamStarts(str: String?) : String? {
        if(str == null || params == null) return null
        return params?.find { it.startsWith(str) }
    }

    /**
     * The inner maps are emptied before the outer map is cleared.
     */
    fun clearTemporalStats() { statMap?.values?.forEach { it.clear() }; statMap?.clear() }
    /**
     * This keeps each model's entry and drops only the per-battle stat keys.
     */
    fun clearPerBattleStats() { statMap?.values?.forEach { it.keys.removeAll {stat-> stat.perBattle()} } }
    fun clearPerDungeonAchStats() { statMap?.values?.forEach { it.keys.removeAll {stat-> stat.perDungeon()} } }
    val debug : Boolean get() = this.hasParam("DebugMode")
    val isAchPossible : Boolean get() { return partyType == EPartyType.Player && Global.gameMode.isRegularMode()}
    fun findCard(str: String): CardGenerator.CardSlot? = cardSlots?.firstOrNull{it.card?.name == str}
    /**
     * Both parties still at the default teamIndex of -1 also count as allies.
     */
    fun isAllyParty(party: Party?) = party != null && teamIndex == party.teamIndex
    /**
     * Only CHAR units can be allies. Other unit types never match.
     */
    fun isAlly(unit: Model?) = unit is UnitModel && unit.unitType == EUnitType.CHAR && unit.party?.teamIndex == teamIndex
}
