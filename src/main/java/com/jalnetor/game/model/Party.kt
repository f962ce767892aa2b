/*
 * Models a group of units and the resources they share, and moves that group through dungeons,
 * rooms and battles. Mana, rage, gold, soul, food and the other resources live in the stats map as
 * PartyStat objects; the typed properties below clamp or count values before writing them, and
 * each change refreshes the HUD. addMember and removeMember are the main path for membership
 * changes. They adjust the hire count, the leader perk and the difficulty and dungeon perks, and
 * they notify the perks of the unit, of this party and of allied or enemy parties. The lifecycle
 * hooks pass events on to members and their perks, and the formation methods place enemy members
 * on room floors.
 */
package com.jalnetor.game.model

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
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.OrderedMap
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global.ac
import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.gameMode
import com.jalnetor.game.Global.mc
import com.jalnetor.game.Global.vc
import com.jalnetor.game.UI.windows.SimulationWindow
import com.jalnetor.game.abilities.ECommands
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.add
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.intersection
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.basics.times
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CPlaySound
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.CWait
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.generators.CardGenerator.CardSlot
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.save.SaveManager
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ktx.actors.then
import ktx.collections.set

class Party() : Model() {

    /**
     * The party's lifecycle result. checkDefeated and checkLost return early once the state is
     * Defeated or Lose, so those two states stick. checkSurrenderCondition sets Surrendered.
     * defeat(), removeQuestAndSetDefeatedIfAllDead and isPlayerPartyAnnihilated set Defeated.
     */
    enum class EPartyState {
        Normal,
        Defeated,
        Surrendered,
        Lose,
        Win,
    }

    /**
     * The party's side and role. In addMember only Player gets the ally difficulty and
     * dungeon-node perks, and every other type gets the enemy versions. setEnemyFormation places
     * Creep parties randomly, addBannerMan picks the evil banner unit for Hostile, and onBattleEnd
     * counts a defeated Neutral party for an achievement. Neutral is the default.
     */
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

    /**
     * Stat that reports its changes to the owning party. changed() reads finalStat before and
     * after calling the parent with false as the log flag. It then logs the before and after
     * values itself, but only when the owner is the player party, and refreshes the HUD through
     * updateUI.
     */
    open class PartyStat(partyStat: EStat, owner: Party) : Stat(partyStat) {
        val ownerParty: Party = owner

        override fun changed(init: Boolean, log: Boolean) {
            val statBefore = finalStat
            super.changed(init, false)
            val statAfter = finalStat
            if( Global.mc.playerParty == ownerParty)
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, statType, statBefore, statAfter)
            ownerParty.updateUI()
        }
    }

    /**
     * Source of delayed reinforcements: party names to resolve later, or ready-made parties.
     * addReinforces uses the names when there are any and the parties otherwise.
     */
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

    /**
     * Fixed-size selection for a quest. initSelectedMembers fills it with nulls, and
     * addSelectedMember and removeSelectedMember fill and clear slots in place. Its size stays the
     * slot count, and null marks an empty slot.
     */
    var membersSelected : com.badlogic.gdx.utils.Array<UnitModel>? = null
    /**
     * Units that left through removeMember with addToMembersBefore set; summons and noCount units
     * are never recorded here. onDungeonEnd reads it to record former members that died, and both
     * onDungeonInit and onDungeonEnd clear it.
     */
    var membersBefore : com.badlogic.gdx.utils.Array<UnitModel>? = null
    /**
     * Members parked while a selected group is on a quest. reserveAndSetMembersToQuest fills it
     * and restoreMembersFromTown empties it.
     */
    var membersTown : com.badlogic.gdx.utils.Array<UnitModel>? = null
    /**
     * Setting a template also merges its params into params and replaces the leader lists with
     * fresh mutable copies. Each learnable ability constraint is copied through copy(), so edits
     * on this party go to the copies. setParam skips duplicates, so assigning the same template
     * twice does not double params. Assigning null leaves params unchanged but sets every leader
     * list to null.
     */
    var info : PartyInformation? = null
        set(value) {
            field = value
            setParams(value?.params)
            leaderSkills = value?.leaderSkills?.toMutableList()
            leaderLearnableSkills = value?.leaderLearnableSkills?.map {ability -> ability.copy()}?.toMutableList()
            leaderSchools = value?.leaderSchools?.toMutableList()
            leaderPerks = value?.leaderPerks?.toMutableList()
        }
    /**
     * Free-form flags and commands. Entries like "SoloRun" or "DebugMode" are tested by exact
     * match, while entries of the form "Name/arg/arg" are read by applyParams.
     */
    var params : ArrayList<String>? = null

    /**
     * Creates the list on first use and ignores null and any value already present.
     */
    fun setParam(str: String?) {
        str?.let {
            if(params == null)
                params = ArrayList()

            if(params?.contains(it) == false)
                params?.add(it)
        }
    }

    var quest : QuestNode? = null
    var partyState = EPartyState.Normal
    var defaultRaceName : String? = null
    /**
     * Looked up in the race map on every access, so it follows changes to defaultRaceName.
     */
    val defaultRace : UnitModel.Race? get() = Global.assets.unitRaceMap.getOrNull(defaultRaceName)
    var reinforceInfo : ReinforceInformation? = null
    /**
     * Slots created lazily by initCardSlots. addCard fills empty slots first and sends further
     * cards to cards.
     */
    var cardSlots : kotlin.Array<CardGenerator.CardSlot>? = null
    var partyType = EPartyType.Neutral
    var partyThreat = PartyInformation.EThreat.Normal
    /**
     * Leader perk built by addLeaderAbilityPerk. It is kept so the same instance can be taken off
     * the leader when it is rebuilt or when the leader leaves.
     */
    private var partyPerk: Perk? = null
    var defender : Boolean? = null
    var preferredDoorDir: ModelDir? = null
    /**
     * Number of card slots that initCardSlots creates.
     */
    val CARD_SIZE = 4
    /**
     * Overflow cards that found no free slot. The first addCard creates this list even when that
     * card lands in a slot.
     */
    var cards: ArrayList<CardGenerator.ActionCard>? = null
    /**
     * Set only by addMember with isLeader. removeMember does not clear it, so it can still name a
     * unit that has left.
     */
    var leader: UnitModel? = null
    var leaderSkills: MutableList<String>? = null
    var leaderLearnableSkills: List<UnitModel.UnitTemplate.AbilityConstraint>? = null
    var leaderSchools: MutableList<String>? = null
    var leaderPerks: MutableList<String>? = null
    var rearrangePosition: Boolean = true
    var cardUsable = false
    var battleReward: ArrayList<ItemModel>? = null
    /**
     * Set for corruption parties by the companion createParty and cleared for the whole team by
     * surrender. addDungeonPerks gives a non-player party the enemy node perk only while this is
     * set.
     */
    var hostile = false
    private var exp = 0
    private var expWeightSum = 0f
    /**
     * Raised by every increase made through the soul setter; decreases are never subtracted.
     * totalSoul is raised the same way.
     */
    var soulCollectedDuringRun = 0
    private var hungryCounter = 0
    var startSoul = 0
    var totalSoul = 0
    /**
     * One PartyStat per party resource, each owned by this party. The typed properties use !! on
     * these entries, so none of these keys may be removed. MaxRage starts with a base of 100.
     */
    val stats = hashMapOf(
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
    /**
     * Ordered member list. A leader is inserted at index 0, and setBackInvisibleMembers keeps
     * summons and guests at the end. Loops that may add or remove members use begin()/end(), which
     * iterate a snapshot while changes go to the live array. Every begin() needs its end(). The
     * returned backing array can be longer than size, with null entries past the end, which is why
     * those loops check for null.
     */
    val members = SnapshotArray<UnitModel>(UnitModel::class.java)
    // -1 means the party belongs to no team
    var teamIndex = -1
    var noReward = false
    var winLoseCondition: BattleCondition.WinLoseCondition? = null
    val inventory = PartyInventory(this)
    var loots: kotlin.Array<String>? = null
    /**
     * AI controller for this party. Its partyStrategy is set from the template's leaderStrategy
     * and by setEnemyFormation, and onRoomInit resets it.
     */
    val aic = AIController(this)
    var questFlags : HashSet<String>? = null
    @Transient
    var inputMethod: InputManager.InputMethodInfo?= null
    /**
     * Achievement counters per model. clearTemporalStats drops everything, while the per-battle
     * and per-dungeon clears drop only the stat keys that report perBattle() or perDungeon().
     */
    var statMap : HashMap<Model, HashMap<Achievements.ACHSTAT, Int>>? = null

    /**
     * Queues reinforcement arrivals in the room, each waiting one delay longer than the previous.
     * With the delay of 3, the first arrives after 4 turns, then 7, then 10. Names take priority
     * over ready-made parties. Only the names branch clears reinforceInfo; the parties stay
     * recorded. Afterwards the room's whole list is sorted by turns left, including entries queued
     * by other parties.
     */
    fun addReinforces(room: Room) {
        val defaultReinforceDelays: Int = 3
        var turnCost: Int = defaultReinforceDelays + 1

        val partyNames: ArrayList<String>? = reinforceInfo?.partyNames
        val parties: ArrayList<Party>? = reinforceInfo?.parties
        when {
            partyNames != null && partyNames.isNotEmpty() -> {
                room.apply {
                    if(reinforceElts == null)
                        reinforceElts = SnapshotArray<ReinforceElt>(ReinforceElt::class.java)

                    for(partyName in partyNames) {
                        reinforceElts?.add(ReinforceElt(this@Party, partyName, null).apply {
                            turnLeft = turnCost
                            turnCost += defaultReinforceDelays
                        })
                    }
                }
                reinforceInfo = null
            }
            parties != null && parties.isNotEmpty() -> {
                room.apply {
                    if(reinforceElts == null)
                        reinforceElts = SnapshotArray<ReinforceElt>(ReinforceElt::class.java)

                    for(party in parties) {
                        reinforceElts?.add(ReinforceElt(this@Party, null, party).apply {
                            turnLeft = turnCost
                            turnCost += defaultReinforceDelays
                        })
                    }

                }
            }
        }

        room.reinforceElts?.let {
            if(it.size > 1)
                it.sort(compareBy<ReinforceElt> { elt -> elt.turnLeft })
        }
    }

    /**
     * Building that sells units of this party's default race. A race with no entry, or a null
     * race, falls back to the tavern.
     */
    val unitShopName : String get() {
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
     * False when Global.mpm is not set.
     */
    fun isUnlocked() : Boolean = Global.mpm?.isUnlocked(name) ?: false
    /**
     * Removes every param that contains str anywhere, not only exact matches. For example,
     * removeParam("Solo") also drops "SoloRun".
     */
    fun removeParam(str: String?) {
        if(str != null)
            params?.removeAll {it.contains(str) }
    }

    /**
     * Exact match, unlike removeParam. findParamStarts below returns the first param that begins
     * with str.
     */
    fun hasParam(str: String?) : Boolean = if(str != null) params?.contains(str) ?: false else false
    fun findParamStarts(str: String?) : String? {
        if(str == null || params == null) return null
        return params?.find { it.startsWith(str) }
    }

    fun clearTemporalStats() { statMap?.values?.forEach { it.clear() }; statMap?.clear() }
    fun clearPerBattleStats() { statMap?.values?.forEach { it.keys.removeAll {stat-> stat.perBattle()} } }
    fun clearPerDungeonAchStats() { statMap?.values?.forEach { it.keys.removeAll {stat-> stat.perDungeon()} } }
    val debug : Boolean get() = this.hasParam("DebugMode")
    val isAchPossible : Boolean get() { return partyType == EPartyType.Player && Global.gameMode.isRegularMode()}
    fun findCard(str: String): CardGenerator.CardSlot? = cardSlots?.firstOrNull{it.card?.name == str}
    /**
     * Compares team indices only, so two parties that both have teamIndex -1 count as allies here.
     * isEnemyParty, by contrast, treats -1 as no team.
     */
    fun isAllyParty(party: Party?) = party != null && teamIndex == party.teamIndex
    /**
     * Only CHAR units count. A unit without a party compares null with teamIndex and is never an
     * ally.
     */
    fun isAlly(unit: Model?) = unit is UnitModel && unit.unitType == EUnitType.CHAR && unit.party?.teamIndex == teamIndex

    /**
     * Rebuilds the leader perk from four sources: leaderSkills as "AddSkill/Owner/<skill>" items;
     * leaderSchools, each raised by 1 and required to be an EStat name or the !! throws;
     * leaderPerks as "Perk/Owner/<perk>" items; and, for a "SoloRun" party, one extra MAXAP. When
     * none of these exist, the perk stays null.
     */
    fun addLeaderAbilityPerk(unit: UnitModel) {

        var perk: CustomPerk.PerkInfo? = null
        val soloParty = params?.contains("SoloRun") ?: false
        if (leaderSkills != null || leaderSchools != null || leaderPerks != null || soloParty) {
            perk = CustomPerk.PerkInfo().apply {
                perkName = "PartyLeaderPerk"
                perkType = Perk.EPerkType.LeaderTrait

                infos = ((leaderSkills?.map {
                    val enu = EStat.values().find { e -> e.name == it }
                    CustomPerk.PerkInfo.PerkItem().apply { apply = "AddSkill/Owner/" + it; add = 1 }
                }
                    ?: listOf()) + (leaderSchools?.map {
                    val enu = EStat.values().find { e -> e.name == it }!!
                    CustomPerk.PerkInfo.PerkItem().apply { statToChange = enu; add = 1 }
                }
                    ?: listOf()) + (leaderPerks?.map {
                    val enu = EStat.values().find { e -> e.name == it }
                    CustomPerk.PerkInfo.PerkItem().apply { apply = "Perk/Owner/" + it; add = 1 }
                }
                    ?: listOf()) + if (soloParty) listOf(CustomPerk.PerkInfo.PerkItem().apply {
                    statToChange = EStat.MAXAP; add = 1
                })
                else listOf()).toTypedArray()

            }
        }
        perk?.parsePerkItems()

        // Удаляем все персевки лидера, если они так или иначе созданы раннее
        unit.removePerk(partyPerk)

        // Created at level 1 and stored, so removeMember and later calls can take this exact
        // instance off again.
        partyPerk = perk?.createPerk(1, null)
        unit.addPerk(partyPerk)
    }

    /**
     * Adds the template's learnable abilities to the unit. A constraint with a non-negative
     * difficultyLevel is skipped while the game difficulty is below it: difficultyLevel 2 at
     * difficulty 1 is skipped, and -1 is always added. A constraint without multiple is skipped
     * when the unit already holds one with the same content.
     */
    fun assignLeaderLearnableAbilities(unit: UnitModel) {
        leaderLearnableSkills?.let {
            if (it.size > 0) {
                val skillList = unit.learnableAbilities
                for (skill in it) {
                    if (skill.difficultyLevel >= 0 && Global.mc.env.gameDifficultyLevel < skill.difficultyLevel) continue

                    // Constraints with a contents list are added without the duplicate check
                    if (skill.contents != null)
                        skillList.add(skill)
                    else {
                        if (!skill.multiple) {
                            val addedSkill = skillList.find { sk -> sk.content == skill.content }
                            if (addedSkill != null) continue
                        }

                        skillList.add(skill)
                    }
                }
            }
        }

        // A "SoloRun" party also gets a repeatable ap_up from level 5. It is tagged with this
        // template's name as className, so removeLeaderLearnableAbilities can find it again.
        if (params?.contains("SoloRun") ?: false) {
            val skillList = unit.learnableAbilities
            val skill = UnitModel.UnitTemplate.AbilityConstraint().apply {
                multiple = true
                setMax = false
                content = "ap_up"
                needClassLevel = false
                minLevel = 5
                className = info?.name
            }


            skillList.add(skill)
        }
    }

    /**
     * Matches on className equal to the template name, which covers the SoloRun ap_up above. It
     * iterates over a list copy of the snapshot so removeValue can change the array during the
     * loop. Without info or a unit, nothing is removed.
     */
    fun removeLeaderLearnableAbilities(unit: UnitModel?) {
        if (info == null || unit == null) return

        // Remove the abilities granted under this party's name
        val skillList = unit.learnableAbilities
        skillList?.begin()?.toList()?.mapNotNull { it }?.forEach {
            if (it.className == info!!.name) unit.learnableAbilities.removeValue(it, true)
        }
        skillList?.end()
    }

    fun setParams(s: Array<String>?) {

        if (s != null)
            for (string in s) {
                setParam(string)
            }
    }

    /**
     * Reads "Name/first/third" params. The third part is read both as an integer and as raw text.
     * Names not handled below are ignored. createParty runs this last, so it reaches every member
     * and the current room.
     */
    fun applyParams() {
        val room = Global.mc.currentRoom
        for (param in params ?: return) {

            val parts = param.split("/")
            val name = parts.getOrNull(0)
            val first = parts.getOrNull(1)
            val firstInt = parts.getOrNull(2)?.toIntOrNull()
            val firstMember = parts.getOrNull(2)

            when (name) {
                "Climate" -> {
                    // Sets both the base and the current climate of the current room. "pour"
                    // becomes snow when the room's base temperature is cold and rain otherwise.
                    // Unknown values change nothing.
                    val cr = Global.mc.currentRoom
                    when (first) {
                        "none" -> {
                            cr?.baseClimate = Room.EClimate.None; cr?.climate = Room.EClimate.None
                        }
                        "snow" -> {
                            cr?.baseClimate = Room.EClimate.Snow; cr?.climate = Room.EClimate.Snow
                        }
                        "rain" -> {
                            cr?.baseClimate = Room.EClimate.Rain; cr?.climate = Room.EClimate.Rain
                        }
                        "pour" -> {
                            if (cr?.baseTemperature == Room.ETemperature.Cold) {
                                cr?.baseClimate = Room.EClimate.Snow
                                cr?.climate = Room.EClimate.Snow
                            } else {
                                cr?.baseClimate = Room.EClimate.Rain; cr?.climate = Room.EClimate.Rain
                            }
                        }
                    }
                }
                "Temperature" -> {
                    // Needs the exact ETemperature name; any other text leaves the room as it is.
                    val state = first?.let { name -> Room.ETemperature.values().firstOrNull { n -> n.name == name } }


                    state?.let {
                        room?.baseTemperature = it
                        room?.temperature = it
                    }
                }
                "AddPerk" -> {
                    // Each member gets its own new perk. "#DuringBattle#" or "#DuringDungeon#" as
                    // the third part makes it last for that scope with duration -1. An integer
                    // sets the duration, so "AddPerk/x/5" lasts 5. Anything else lasts 2.
                    members.forEach {
                        val perk = PerkGenerator.createPerk(first)
                        if (perk != null) {
                            if (firstMember == "#DuringBattle#") {
                                perk.apply { removeAfterBattle = true; duration = -1 }
                            } else if (firstMember == "#DuringDungeon#") {
                                perk.apply { duringDungeon = true; duration = -1 }
                            } else {
                                perk.duration = firstInt
                                        ?: 2 // Default duration when none is given
                            }
                            it.addPerk(perk)
                        }
                    }
                }
                "HP" -> {
                    // Sets each member's HP to a percentage of its maximum: "HP/50" gives a ratio
                    // of 0.5.
                    first?.toIntOrNull()?.let {
                        members.forEach { unit ->
                            unit.setHPRatio(it.toFloat() * 0.01f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a totem obstacle that carries a party-wide perk. In 75% of calls the perk name comes
     * from the template's possibleTraits. When that roll fails or yields nothing, a random aura
     * from the dungeon's enemyAuraMap is used. Without a perk that can be created, no totem is
     * added. The perk goes to the party through addPerk, which accepts only party-target perks.
     */
    fun addTotem(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo?) {
        val types = if (Randomizer.static.isInRatio(0.75f))
            info?.possibleTraits else null

        val perkName = (if (types != null) types.getRandom() else null)
            ?: if (dungeonInfo == null) null else
                dungeonInfo.enemyAuraMap?.let { it.getRandom() }

        val perk = PerkGenerator.createPerk(perkName)


        if (perk != null) {
            val totem = UnitGenerator.createObstacle("totem", dungeonLevel)
            addPerk(perk)
            addMember(totem)
        }
    }

    /**
     * False for a null party or one with teamIndex -1. Otherwise any differing index means enemy,
     * so an unteamed party calling this sees every teamed party as an enemy.
     */
    fun isEnemyParty(party: Party?): Boolean {
        return if (party == null || party.teamIndex == -1) false
        else {
            teamIndex != party.teamIndex
        }
    }

    /**
     * Only CHAR units whose party has a team other than -1 that differs from this one. A unit with
     * no party is never an enemy, because the last check then sees -1.
     */
    fun isEnemy(unit: Model?): Boolean {
        if (unit !is UnitModel) return false

        return unit.unitType == EUnitType.CHAR &&
                (unit.party == null || teamIndex != unit.party?.teamIndex) &&
                (unit.party?.teamIndex ?: -1) != -1
    }

    /**
     * All CHAR members of every party sharing this team index, this party included, except those
     * in an ignored state. During the Inspection meta-state it returns just this party's members,
     * unfiltered. Without a team it returns null; with no party list it returns an empty list.
     */
    val allies: List<UnitModel>? get() {

        // During inspection every member counts as an ally
        if (Global.mc.metaState == Environment.EMetaState.Inspection) {
            return members.toList()
        }

        if (teamIndex == -1) return null

        return (Global.mc.parties?.flatMap { p -> if (p.teamIndex == teamIndex) p.members.toList() else listOf() }
                ?: listOf()).filter { it.unitType == EUnitType.CHAR && !it.state.ignore() }
    }

    /**
     * Compares team indices directly, so unlike enemyParties it also includes members of unteamed
     * parties (-1). Returns null when this party has no team.
     */
    fun getEnemies(room: Room? = Global.mc.currentRoom): List<UnitModel>? {

        if (teamIndex == -1) return null

        val playerParty = Global.mc.playerParty

        return (Global.mc.parties?.flatMap { p -> if (p.teamIndex != teamIndex) p.members.toList() else listOf() }
                ?: listOf()).filter { it.unitType == EUnitType.CHAR && !it.state.ignore() }
    }

    val enemyParties: List<Party>? get() {
        if (teamIndex == -1) return null
        return Global.mc.parties?.filter { p -> isEnemyParty(p) } ?: listOf()
    }

    /**
     * Race of the first non-leader member that is a Gnome or a Humanoid and whose equipType is All
     * or NoArmor. Returns null when no member qualifies. addBannerMan uses it to give the banner
     * unit the party's race.
     */
    fun findRaceName(): UnitModel.Race? {
        for (model in members) {
            if (model == leader) continue
            if (model.unitRace?.isA("Gnome") != true && model.unitRace?.isA("Humanoid") != true) continue
            if (model.equipType.equalsAmong(EEquipType.All, EEquipType.NoArmor)) return model.unitRace
        }
        return null
    }

    /**
     * Runs after every property initializer and the init block, so members and stats already exist
     * when the leader is added. The class entry for the leader's className also receives this
     * party through setParty.
     */
    constructor(leader: UnitModel): this() {
        addMember(leader, isLeader = true)
        leader.className?.let { Global.assets.unitClassMap.getOrNull(it) }?.setParty(this)
    }

    /**
     * Adds a banner unit whose race comes from findRaceName, or Kronasle when that gives null. In
     * the first branch, a trait (75% chance, from possibleTraits) or a dungeon aura goes onto the
     * unit's main-hand item, and the unit joins only when such a name exists. Gnomes get the slave
     * variant and Hostile parties the evil one. The second branch adds a plain BannerSlave or
     * BannerMan without any perk.
     */
    fun addBannerMan(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo?) {
        if (Randomizer.static.isInRatio(1f)) {
            val traitOrNull = if (Randomizer.static.isInRatio(.75f)) info?.possibleTraits?.let { it.getRandom() } else null
            val auraOrNull = traitOrNull ?: dungeonInfo?.enemyAuraMap?.let { it.getRandom() }
            val race = findRaceName() ?: Global.assets.unitRaceMap["Kronasle"]
            val isGnome = race?.isA("Gnome") ?: true
            if (race != null) {
                val unit = UnitGenerator.createUnit(race.name + "/"
                        + if (isGnome) "GenericBannerSlave"
                        else if (partyType == EPartyType.Hostile) "GenericEvilBannerMan"
                        else "GenericBannerMan")
                unit?.let { unitM ->
                    auraOrNull?.let {
                        unitM[EInventorySlots.GEAR_MAIN_HAND]?.addPerk(PerkGenerator.createPerk(it))
                        unitM.inventory?.getSlot(EInventorySlots.GEAR_MAIN_HAND)?.update()
                        addMember(unitM)
                    }
                }
            }
        } else {
            val race = findRaceName() ?: Global.assets.unitRaceMap["Kronasle"]
            val isGnome = race?.isA("Gnome") ?: true
            if (race != null) {
                val guest = UnitGenerator.createUnit(race.name + "/"
                        + if (isGnome) "BannerSlave" else "BannerMan")
                guest?.let { addMember(it) }
            }
        }
    }

    /**
     * Uses the same trait-or-aura pick as addBannerMan but puts the perk straight on the leader.
     * Nothing happens without a leader or a perk that can be created.
     */
    fun addLeaderAura(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo) {
        val traitOrNull = if (Randomizer.static.isInRatio(.75f)) info?.possibleTraits?.let { it.getRandom() } else null
        val auraOrNull = traitOrNull ?: dungeonInfo.enemyAuraMap?.let { it.getRandom() }
        val aura = PerkGenerator.createPerk(auraOrNull)
        aura?.let { leader?.addPerk(it) }
    }

    /**
     * Rolls the difficulty's EnemyAuraOdd percentage and, on success, calls addBannerMan;
     * dungeonLevel is passed on unchanged.
     */
    fun addEnemyTraitAndAura(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo) {
        val ratio = Difficulty.amount(EDifficultyElt.EnemyAuraOdd)
        if (Randomizer.static.isInPercent(ratio)) {
            addBannerMan(dungeonLevel, dungeonInfo)
        }
    }

    /**
     * Created once; later calls keep the existing slots and their cards.
     */
    fun initCardSlots() {
        if (cardSlots == null) {
            cardSlots = Array(CARD_SIZE) { CardSlot() }
        }
    }

    /**
     * Puts the card in the first empty slot. With all CARD_SIZE (4) slots taken, a fifth card goes
     * into the overflow list.
     */
    fun addCard(newCard: ActionCard) {
        initCardSlots()
        if (cards == null) {
            cards = ArrayList()
        }

        var placed = false
        cardSlots?.forEach {
            if (!placed && it.card == null) {
                it.card = newCard
                placed = true
            }
        }

        if (!placed) {
            cards?.add(newCard)
        }
    }

    /**
     * Names that CardGenerator cannot create are ignored.
     */
    fun addCard(name: String) {
        CardGenerator.createCard(name)?.let { addCard(it) }
    }

    /**
     * Clears every slot holding this card and removes the card from the overflow list.
     */
    fun removeCard(card: ActionCard?) {
        if (card != null) {
            cardSlots?.forEach {
                if (it.card == card) { it.card = null }
            }
            cards?.remove(card)
        }
    }

    /**
     * Marks overflow and slotted cards usable again. It runs only once the overflow list exists,
     * which the first addCard creates.
     */
    fun resetCards() {
        cards?.let {
            cards?.forEach { it.usable = true }
            cardSlots?.forEach { it.card?.usable = true }
        }
    }

    /**
     * Two move cards and one heal card; the !! throws if any of these names cannot be created.
     */
    fun addBasicCards() {
        addCard(CardGenerator.createCard("move_object")!!)
        addCard(CardGenerator.createCard("move_object")!!)
        addCard(CardGenerator.createCard("heal")!!)
    }

    /**
     * Nullable lookup into stats, used as party[EStat.X].
     */
    operator fun get(stat: EStat): PartyStat? {
        return stats[stat]
    }

    /**
     * True as soon as any member meets the skill's school requirement.
     */
    fun isLearnable(abilityInfo: SkillInfo): Boolean {
        members.forEach {
            if (it.satisfiesSchoolRequirement(abilityInfo)) {
                return true
            }
        }

        return false
    }

    /**
     * Steps from current's index through the members, wrapping around. It returns the first member
     * whose inventory can be opened and, with onlyActable, that can act. With four members and
     * current at index 1, forward checks 2, 3, 0, 1, so current itself comes last. A current not
     * in the party starts from -1: forward then checks 0 to 3, and reverse checks 2, 1, 0, 3. An
     * empty party returns null.
     */
    fun cycleToNextCharacter(current: UnitModel?, reverse: Boolean = false, onlyActable: Boolean = false): UnitModel? {
        val partySize = members.size
        var initMemberID = -1
        current?.let { curChar ->
            members.forEachIndexed { index, myC ->
                if (curChar == myC) {
                    initMemberID = index
                }
            }
        }
        val increment = if (reverse) -1 else 1

        var nextModelID = initMemberID
        for (i in 0 until partySize) {
            nextModelID = (nextModelID + increment + partySize) % partySize
            val nextModel = members[nextModelID]
            if (nextModel.isInventoryOpenable() && (!onlyActable || nextModel.canAct())) {
                return nextModel
            }
        }

        return null
    }

    /**
     * In Quest mode the size is the town's teleport count, not the actual member count.
     */
    fun getPartySize(gameMode: EGameMode = Global.gameMode): Int {
        return if (gameMode == EGameMode.Quest) {
            Global.mc.town.nMembersToTeleport
        } else {
            members.size
        }
    }

    /**
     * Integer average of member levels. Levels 3, 4 and 4 give 11 / 3 = 3; an empty party gives 0.
     */
    val meanLevel: Int get() {
        var answer = 0
        members.forEach { myM ->
            answer += myM[EStat.LVL]
        }

        return answer / Math.max(1, members.size)
    }

    /**
     * Replaces the selection with n empty slots.
     */
    fun initSelectedMembers(n: Int) {
        val list = com.badlogic.gdx.utils.Array<UnitModel>()
        for (i in 0 until n) {
            list.add(null)
        }
        membersSelected = list
    }

    fun isPartyExplorable(): Boolean {
        membersSelected?.let {
            for (i in 0 until it.size) {
                if (it.getOrNull(i) != null) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Fills the first empty slot among the first slotSize slots and reports success. slotSize must
     * not exceed the size given to initSelectedMembers, because indexing a gdx Array past its size
     * throws.
     */
    fun addSelectedMember(unit: UnitModel?, slotSize: Int): Boolean {
        val selectedM = membersSelected
        if (selectedM != null && unit != null) {
            for (i in 0 until slotSize) {
                if (selectedM[i] == null) {
                    selectedM[i] = unit
                    return true
                }
            }
        }
        return false
    }

    /**
     * Clears only the first slot holding the unit.
     */
    fun removeSelectedMember(unit: UnitModel?): Boolean {
        membersSelected?.let { selectedM ->
            unit?.let {
                for (i in 0 until selectedM.size) {
                    if (selectedM[i] == it) {
                        selectedM[i] = null
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Empties slots at or beyond slotSize and slots whose unit is no longer a member; the array
     * keeps its length.
     */
    fun updateMembers(slotSize: Int) {
        membersSelected?.let { selectedM ->
            for (i in selectedM.withIndex()) {
                if (i.value != null) {
                    if (i.index >= slotSize) {
                        membersSelected?.set(i.index, null)
                    } else if (members == null || !members.contains(i.value!!)) {
                        membersSelected?.set(i.index, null)
                    }
                }
            }
        }
    }

    /**
     * Swaps the party for the selected quest group, with logging paused around the swap. All
     * members are first copied to membersTown. They are then removed with addToMembersBefore
     * false, so they are not recorded as former members, but each still lowers the hire count. The
     * selected units are added afterwards, and null slots add nothing.
     */
    fun reserveAndSetMembersToQuest() {
        LogManager.stopLogging()
        if (membersTown == null) {
            membersTown = com.badlogic.gdx.utils.Array()
        }
        membersTown?.clear()
        membersTown?.addAll(members)
        // Iterate over a snapshot since removeMember modifies the members array
        val memberItems = members.begin()
        for (myMember in memberItems) {
            myMember?.let { it -> removeMember(it, false) }
        }
        members.end()
        removeMembersFromRoom()

        membersSelected?.forEach { addMember(it) }
        LogManager.resumeLogging()
    }

    /**
     * Reverses reserveAndSetMembersToQuest. Everyone currently in the party is removed. Living
     * non-summon units missing from membersTown are kept aside. Living town members are added back
     * first, in their stored order, except familiars whose summoner is dead; the kept units
     * follow. With an empty membersTown the current members stay as they are, and membersTown is
     * always emptied at the end.
     */
    fun restoreMembersFromTown() {
        LogManager.stopLogging()

        membersTown?.let { membersT ->
            if (membersT.size > 0) {
                val remainingMembers = ArrayList<UnitModel>()
                val memberItems = members.begin()
                for (myM in memberItems) {
                    myM?.let { myModel ->
                        removeMember(myModel, false)
                        if (!myModel.isDead && myModel.summonedType != ESummonType.Summon) {
                            if (membersTown?.contains(myModel, true) != true) {
                                remainingMembers.add(myModel)
                            }
                        }
                    }
                }
                members.end()

                membersTown?.forEach { memberBefore ->
                    val summoner = memberBefore.summoner
                    if (!memberBefore.isDead &&
                            !(memberBefore.summonedType == ESummonType.Familiar && summoner != null && summoner.isDead)) {
                        addMember(memberBefore)
                    }
                }

                remainingMembers.forEach { remainingMember ->
                    addMember(remainingMember)
                }
            }
        }

        membersTown?.clear()
        LogManager.resumeLogging()
    }

    /**
     * Collects the party inventory slots plus those of every member who is neither a guest nor
     * temporal. It keeps slots whose item passes typeFunc (or every item when typeFunc is null)
     * and whose weapon grade comes after Rare in enum order. An item without a grade counts as
     * Normal.
     */
    fun getMostPreciousItemSlot(typeFunc: ((ItemModel) -> Boolean)? = null): Slot? {
        val slots: com.badlogic.gdx.utils.Array<Slot> = com.badlogic.gdx.utils.Array(inventory.slots)

        members.forEach { memberM ->
            if (!memberM.isGuest && !memberM.temporal) {
                memberM.inventory?.slots?.forEach { slot ->
                    slots.add(slot)
                }
            }
        }

        val candidateItemSlots = ArrayList<Slot>()
        slots.forEach { slot ->
            if (slot.itemModel != null && (typeFunc == null || typeFunc(slot.itemModel!!))) {
                if ((slot.itemModel?.weaponGrade ?: ItemModel.EWeaponGrade.Normal) > ItemModel.EWeaponGrade.Rare) {
                    candidateItemSlots.add(slot)
                }
            }
        }

        // Sorted by price, the priciest last. The result is null when nothing qualifies.
        return candidateItemSlots.sortedWith(PartyGetMostPreciousItemSlotComparator()).lastOrNull()
    }

    /**
     * Clears the slot only once the item has gone somewhere. A use-on-pickup item is used at once
     * by the leader, or by the first member when there is no leader. Other items go to the party
     * inventory. When that fails, a final boss room sends them to town storage, and any other room
     * drops them into the current room for the same unit. If every option fails, the item stays in
     * the source slot.
     */
    fun receiveItem(slot: Slot?) {
        if (slot == null || slot.itemModel == null)
            return

        val itemModel = slot.itemModel!!

        if (itemModel.useOnPickup) {
            (leader ?: members.getOrNull(0)).also { itemModel.useItem(it, null) }
            slot.itemModel = null
        } else {
            (leader ?: members.getOrNull(0)).also {
                if (inventory.set(itemModel)) {
                    slot.itemModel = null
                } else if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
                    if (Global.mc.town.storage.set(itemModel)) {
                        slot.itemModel = null
                    }
                } else {
                    if (Global.mc.currentRoom?.setItem(it, itemModel) == true)
                        slot.itemModel = null
                }
            }
        }
    }

    /**
     * Same routing, but with no slot to clear and no town storage step. Whether the drop into the
     * room succeeds is not checked.
     */
    fun receiveItem(itemModel: ItemModel) {
        if (itemModel.useOnPickup) {
            (leader ?: members.getOrNull(0)).also { itemModel.useItem(it, null) }
        } else {
            (leader ?: members.getOrNull(0)).also {
                if (!inventory.set(itemModel)) {
                    Global.mc.currentRoom?.setItem(it, itemModel)
                }
            }
        }
    }

    /**
     * The setter writes a new base only when the value changes, and plays the purchase sound only
     * for the player party.
     */
    var gold: Int
        get() = stats[EStat.Gold]!!.value()
        set(g) {
            val stat = stats[EStat.Gold]!!
            if (stat.value() != g) {
                stat.setBase(g)
                if (this == Global.mc.playerParty)
                    SoundManager.playSoundRandomPitch("buy_item.wav")
                updateUI()
            }
        }

    /**
     * Returns the change actually applied. With 5 gold, addGold(-8, true) sets gold to 0 and
     * returns -5, while addGold(-8) leaves -3 and returns -8.
     */
    fun addGold(g: Int, nonNegative: Boolean = false): Int {
        val diff = gold
        if(nonNegative && gold + g < 0) {
            gold = 0
        } else {
            gold += g
        }
        return gold - diff
    }

    /**
     * Sets gold without the purchase sound, for parties being built.
     */
    fun setInitialGold(g: Int) {
        val stat = stats[EStat.Gold]!!
        if (stat.value() != g) {
            stat.setBase(g)
            updateUI()
        }
    }

    /**
     * Clamps to -4..4 like the alignment setter, but shows no messages and makes no member leave.
     */
    fun setInitialAlignment(g: Int) {
        val stat = stats[EStat.Alignment]!!
        var g2 = g
        if (g2 > 4) g2 = 4
        else if (g2 < -4) g2 = -4

        if (stat.value() != g2) {
            stat.setBase(g2)
            updateUI()
        }
    }

    /**
     * The setter clamps to 0..MaxMana before writing.
     */
    var mana: Int
        get() = stats[EStat.Mana]!!.value()
        set(mana) {
            var mana2 = mana
            val stat = stats[EStat.Mana]!!
            val mm = stats[EStat.MaxMana]!!.value()

            if (mana2 > mm)
                mana2 = mm
            else if (mana2 < 0)
                mana2 = 0

            if (stat.value() != mana2) {
                stat.setBase(mana2)
                updateUI()
            }
        }

    /**
     * Returns the change after clamping: with mana 10 and MaxMana 12, addMana(5) leaves 12 and
     * returns 2.
     */
    fun addMana(diff: Int): Int {
        val cm = mana
        mana += diff
        return mana - cm
    }

    /**
     * Floors at 0 but lets mana exceed MaxMana. Returns the applied change, or 0 when the stat is
     * missing, and does not refresh the HUD.
     */
    fun addManaIgnoreMax(diff: Int): Int {
        val stat = stats[EStat.Mana]
        return stat?.let {
            val a = stat.value()
            val amount = Math.max(0, a + diff)
            stat.setBase(amount)
            stat.value() - a
        } ?: 0
    }

    /**
     * Shifts the base by the gap between the requested value and the current value() instead of
     * replacing it. With a value of 8, a request of 10 adds 2 to the base. Current mana is not
     * reclamped when the maximum drops.
     */
    var maxMana: Int
        get() = stats[EStat.MaxMana]!!.value()
        set(mm) {
            val stat = stats[EStat.MaxMana]!!
            val am = stat.value()

            if (am != mm) {
                val diff = mm - am
                stat.addBaseStat(diff)
                updateUI()
            }
        }

    fun addMaxMana(diff: Int) {
        maxMana += diff
    }

    /**
     * Uses the same gap-based write as maxMana, without a HUD refresh. onPartyTurnInit adds this
     * amount to mana on each battle turn.
     */
    var manaCharge: Int
        get() = stats[EStat.ManaCharge]!!.value()
        set(mc) {
            var mc2 = mc
            val stat = stats[EStat.ManaCharge]!!
            val am = stat.value()
            if (am != mc2) {
                mc2 -= am
                stat.addBaseStat(mc2)
            }
        }

    fun addManaCharge(diff: Int) {
        manaCharge += diff
    }

    /**
     * Increases are added to soulCollectedDuringRun and totalSoul; decreases are not subtracted.
     * Going from 20 to 30 adds 10 to both and, since 30 is at least 25, sets the soul reserve
     * achievement.
     */
    var soul: Int
        get() = stats[EStat.Soul]!!.value()
        set(soul) {
            val stat = stats[EStat.Soul]!!
            val s = stat.value()
            if (s != soul) {
                if (soul > s) {
                    soulCollectedDuringRun += soul - s
                    totalSoul += soul - s
                }
                stat.setBase(soul)
                updateUI()

                if (soul >= 25) Global.ac?.setAchievement(Achievements.ACHIEVEMENT.ACH_RESERVE_SOUL_25)
            }
        }

    /**
     * Same floor-at-zero rule and return value as addGold. Increases made through here are counted
     * like any other setter write.
     */
    fun addSoul(v: Int, nonNegative: Boolean = false): Int {
        val p = soul
        if(nonNegative && p + v < 0) {
            soul = 0
        } else {
            soul += v
        }
        return soul - p
    }

    /**
     * Writes the base directly, leaving the run and total counters, the HUD and the achievement
     * untouched.
     */
    fun setInitialSoul(soul: Int) {
        val stat = stats[EStat.Soul]
        if (stat != null) {
            stat.setBase(soul)
        }
    }

    /**
     * Writes only on a change and refreshes the HUD; rest() spends from it.
     */
    var food: Int
        get() = stats[EStat.Food]!!.value()
        set(food) {
            val stat = stats[EStat.Food]!!
            if (stat.value() != food) {
                stat.setBase(food)
                updateUI()
            }
        }

    /**
     * Raises food to the leader class's base "Food" amount but never lowers it. Does nothing
     * without a leader, a class or that entry.
     */
    fun refillFood() {
        leader?.unitClass?.baseResources?.get("Food")?.let {
            if(it > food)
                food = it
        }
    }

    /**
     * The setter clamps to -4..4. A real change shows a gain or loss message. When the requested
     * value is below the old one, every non-leader member matching PartyAlignmentVirtuousFilter
     * also leaves the party and walks out of the current room. From 1, a change of -1 stores 0 and
     * sends those members away. At -4 a further drop changes nothing, so no one leaves.
     */
    var alignment: Int
        get() = stats[EStat.Alignment]?.value() ?: 0
        set (v) {
            val stat = stats[EStat.Alignment]!!
            val a = stat.value()
            val a2 = if(v > 4) 4 else if(v < -4) -4 else v

            if (a != a2) {
                stat.setBase(a2)
                updateUI()

                if (a < a2) {
                    MessageManager.showBigMessage(I18NManager.getBundle("alignment_inc_message"), 2f, type = MessageManager.EMessageType.Positive)
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("alignment_dec_message"), 2f)
                }

                if(v < a) {
                    // iterate over a snapshot so members can be removed inside the loop
                    members.begin().forEach {
                        if(it != null && it != leader && it.hasPerk(PartyAlignmentVirtuousFilter)) {
                            removeMember(it)
                            it.findExitAndLeaveRoom(Global.mc.currentRoom)
                        }
                    }
                    members.end()
                }
            }
        }

    fun addAlignment(diff: Int) {
        alignment += diff
    }

    /**
     * Clamped to -2..2. When the stat is missing, reads give 0 and writes do nothing.
     */
    var security : Int
        get() = stats[EStat.Security]?.value() ?: 0
        set (v) {
            val stat = stats[EStat.Security]
            stat?.let {
                val a = it.value()
                val innerV = if(v > 2) 2 else if(v < -2) -2 else v

                if(a != innerV) {
                    it.setBase(innerV)
                    updateUI()
                }
            }
        }

    fun addSecurity(diff: Int) {
        security += diff
    }

    /**
     * Backed by MaxHire, which addMember makes a child of the leader's CHA stat, so the value can
     * move with that CHA. Writes shift the base by the gap, as maxMana does.
     */
    var hirePoint: Int
        get() = stats[EStat.MaxHire]!!.value()
        set(lv) {
            val stat = stats[EStat.MaxHire]!!
            val av = stat.value()

            if (av != lv) {
                val diff = lv - av
                stat.addBaseStat(diff)
                updateUI()
            }
        }

    fun addHirePoint(diff: Int) {
        hirePoint += diff
    }

    /**
     * Count of counted members. addMember raises it and removeMember lowers it, except for summons
     * and noCount units.
     */
    var hired: Int
        get() = stats[EStat.Hire]!!.value()
        set(lv) {
            val stat = stats[EStat.Hire]!!
            val av = stat.value()

            if (av != lv) {
                stat.setBase(lv)
                updateUI()
            }
        }

    /**
     * Replaces the base; current rage is not reclamped.
     */
    var maxRage: Int
        get() = stats[EStat.MaxRage]!!.value()
        set(level) {
            val stat = stats[EStat.MaxRage]!!
            val av = stat.value()

            if (av != level) {
                stat.setBase(level)
                updateUI()
            }
        }

    /**
     * Clamped only from above, by MaxRage; negative values are stored as given.
     */
    var rage: Int
        get() = stats[EStat.Rage]!!.value()
        set(rage) {
            var rage = rage
            val stat = stats[EStat.Rage]!!
            val mr = stats[EStat.MaxRage]!!.value()

            rage = min(rage, mr)

            val av = stat.value()
            if (av != rage) {
                stat.setBase(rage)
                updateUI()
            }
        }

    /**
     * Returns the applied change: rage 90 with MaxRage 100 and addRage(20) gives 100 and returns
     * 10.
     */
    fun addRage(diff: Int): Int {
        val r = rage
        rage += diff
        return rage - r
    }

    fun addMaxRage(diff: Int) {
        maxRage += diff
    }

    /**
     * Gap-based write without a HUD refresh. onDungeonInit adds it to rage after resetting rage to
     * 0.
     */
    var rageCharge: Int
        get() = stats[EStat.RageCharge]!!.value()
        set(level) {
            val stat = stats[EStat.RageCharge]!!
            val av = stat.value()

            if (av != level) {
                stat.addBaseStat(level - av)
            }
        }

    fun addRageCharge(diff: Int) {
        rageCharge += diff
    }

    operator fun get(i: Int): UnitModel? {
        return members.getOrNull(i)
    }

    /**
     * True when any player-controlled member can still act.
     */
    fun hasAP(): Boolean {
        return members.any { it.controlled == EControlled.PLAYER && it.canAct() }
    }

    /**
     * Strictly below the limit, so a party already at MaxHire cannot hire more.
     */
    fun hasEnoughHire(): Boolean {
        return hired < hirePoint
    }

    /**
     * Check if perks agree the unit joins or not
     */
    fun isUnitHireable(unit: UnitModel?): Boolean {
        // Every perk of every member must agree. Members without perks do not object, and an empty
        // party accepts anyone.
        unit ?: return false

        return members.all { it.perks?.all { it.agreeHire(unit) } != false }
    }

    /**
     * Moves summons and guests to the end while keeping their relative order and everyone else's.
     * It runs at the end of every addMember call, even when nothing was added, and does nothing
     * with one member or none.
     */
    fun setBackInvisibleMembers() {
        if (members.size > 1) {
            val list = arrayListOf<UnitModel>()
            // iterate over a snapshot so members can be removed inside the loop
            members.begin().forEach {
                if (it != null && (it.summonedType == ESummonType.Summon || it.isGuest)) {
                    members.removeValue(it, true)
                    list.add(it)
                }
            }
            members.end()
            list.forEach { members.add(it) }
        }
    }

    /**
     * Swaps member i with the next one; the last index and out-of-range values are ignored.
     */
    fun swapMemberPosition(i: Int) {
        if(i >= 0 && i < members.size - 1) {
            members.swap(i, i + 1)
        }
    }

    /**
     * Puts the new member at the same index and gives it the same leader status. The quest is
     * saved first and reattached with this party as its primary party, because removing the last
     * member calls removeQuest. Nothing happens when existMember is not in the party.
     */
    fun exchangeMember(existMember: UnitModel?, newMember: UnitModel?) {
        if(existMember == null || newMember == null || existMember == newMember)
            return

        val i = members.indexOf(existMember, true)
        val isLeader = leader == existMember

        if(i >= 0) {
            val questNode = if(quest?.primaryParty == this) quest else null
            removeMember(existMember)
            addMember(newMember, isLeader, i)
            if(questNode != null) {
                quest = questNode
                questNode.primaryParty = this
            }
        }
    }


    /**
     * Reapplies the defence-stat limit and the difficulty perk to current members and to those
     * parked in membersTown. The leader gets the leader variant. Player parties use the ally
     * values; every other type uses the enemy ones.
     */
    fun renewDifficultyMods() {
        val allMembers = members.toSet().add(membersTown?.toSet())
        allMembers?.forEach { member ->
            if (partyType == EPartyType.Player) {
                member.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.AllyDefStatLimit))
                member.removeDifficultyPerk()
                member.addPerk(Difficulty.getDifficultyPerk(if (member == leader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
            } else {
                member.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.EnemyDefStatLimit))
                member.removeDifficultyPerk()
                member.addPerk(Difficulty.getDifficultyPerk(if (member == leader) Difficulty.EDiffiStatTarget.EnemyLeader else Difficulty.EDiffiStatTarget.Enemies))
            }
        }
    }


    /**
     * Joins a unit to the party. A unit already present stays in place, or moves to the end with
     * changePositionIfAlreadyMember, and nothing else changes. Otherwise the unit first leaves its
     * previous party. It is then inserted: at 0 for a leader, at insertIndex when that is
     * non-negative, and at the end otherwise. It gets side-specific defence limits and perks and
     * becomes ACTIVE with full AP. It counts toward hired unless it is a summon or noCount.
     * Finally its own perks, the party's perks and the perks of other units are notified.
     */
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
                return
            }
            unit.party?.removeMember(unit)  // remove unit if it was a member of another party
            if (isLeader) { // insert at first place
                members.insert(0, unit)
                // The leader perk and learnable abilities are applied only while
                // InputManager.inGame is false, so a leader added in game does not get them here.
                if (!InputManager.inGame) {
                    addLeaderAbilityPerk(unit)
                    assignLeaderLearnableAbilities(unit)
                }
            } else {
                if (insertIndex >= 0)   members.insert(insertIndex, unit)
                else                    members.add(unit)
            }
            if (this == Global.mc.playerParty) LogManager.addLog(LogManager.ELogType.LOG_AddMember, unit)
            if (partyType == EPartyType.Player) {
                // player party. dont give the unit enemy perk. But give difficulty wuthin reason and dungeon node perk
                unit.limitDefStats(Difficulty.amount(Difficulty.EDifficultyElt.AllyDefStatLimit))
                unit.removeDungeonPerk()
                unit.addPerk(Global.mc.currentDungeon?.createAllyNodeStatPerk())
                // With renewDifficultyPerk false the unit keeps its current difficulty perk, as
                // when addMemberIfMemberBefore brings a unit back.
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
            unit.party = this
            unit.state = EUnitState.ACTIVE        // if it was inactive before
            unit.setAP(unit.get(EStat.MAXAP))
            if (unit.summonedType != ESummonType.Summon && !unit.noCount) hired++
            val unitPerks = unit.perks
            if (unitPerks != null) {
                for (perk in unitPerks.begin()) {
                    if (perk != null) perk.onAddedToParty(this, activateMemberPerks)
                }
                unitPerks.end()
            }
            // Two leaders are not kept: the old leader is removed from the party. MaxHire is then
            // moved from the old leader's CHA to the new one's, so hirePoint follows the new
            // leader.
            if (isLeader) {
                if (leader != null && leader != unit) { // remove member as duplicate leader is not allowed
                    removeMember(leader)
                }
                leader?.getStat(EStat.CHA)?.removeChild(get(EStat.MaxHire)!!)
                unit.getStat(EStat.CHA)?.addChild(get(EStat.MaxHire)!!)
                leader = unit
            }
            perks?.forEach {
                it.onMemberAdded(unit)
            }
            // In game, the perks of every allied party's members get onAllyAdded. This party
            // counts as allied, so the new unit's own perks are included. Perks of enemy parties'
            // members get onEnemyAdded. Outside the game only this party's members are told, and
            // activateMemberPerks is not passed on there.
            if (InputManager.inGame) {
                Global.mc.parties?.forEach { party ->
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
        setBackInvisibleMembers()
    }

    /**
     * Replaces each member's dungeon-node perk. Player parties get the ally version and hostile
     * non-player parties the enemy version; all other parties are left untouched.
     */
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

    fun wasMember(unit: UnitModel) : Boolean = membersBefore?.contains(unit) ?: false

    /**
     * Re-adds a former member without renewing its difficulty perk and without activating member
     * perks. The leader flag is passed when the unit is still the leader.
     */
    fun addMemberIfMemberBefore(unit : UnitModel) {
        if (wasMember(unit)) {
            addMember(unit, unit == leader, changePositionIfAlreadyMember = false, renewDifficultyPerk = false, activateMemberPerks = false)
        }
    }


    /**
     * Acts only when the unit was actually in the party, compared by identity. Outside the game, a
     * departing leader loses the leader perk and the learnable abilities granted by the template.
     * The unit's perks are told it left, and it loses its dungeon perk and its party link. Unless
     * it is a summon or noCount, it lowers hired and, with addToMembersBefore, is recorded once in
     * membersBefore. Party perks attached to the unit are deactivated and the others are told.
     */
    fun removeMember(unit: UnitModel?, addToMembersBefore : Boolean = true) {
        if (unit != null && members.removeValue(unit, true)) {
            if (this == Global.mc.playerParty) LogManager.addLog(LogManager.ELogType.LOG_RemoveMember, unit)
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
            unit.removeDungeonPerk()
            unit.party = null
            if (unit.summonedType != ESummonType.Summon && !unit.noCount) {
                hired--
                if (addToMembersBefore) {
                    if (membersBefore == null) {
                        membersBefore = com.badlogic.gdx.utils.Array()
                    }
                    if (membersBefore?.contains(unit) == false) membersBefore?.add(unit)
                }
            }
            perks?.forEach {
                if (it.modelAttached == unit) {
                    it.deactivate()
                } else {
                    it.onMemberRemoved(unit)
                }
            }
            // Mirrors addMember. In game, members of allied and enemy parties are told. Otherwise
            // only the remaining members of this party are told, since the unit is already out of
            // members.
            if (InputManager.inGame) {
                Global.mc.parties?.forEach { party ->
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

            if (members.size <= 0) quest?.removeQuest()     // remove quests if everyone left
        }
    }

    /**
     * Clears the quest of each member and of the leader field, which can name a unit that has
     * already left.
     */
    fun removeQuests() {
        members.forEach {
            it.quest = null
        }
        leader?.quest = null
    }

    /**
     * Living members walk out through an exit of the given room. Returns false only for a null
     * room, and quests are cleared for every member, dead or alive.
     */
    override fun removeFromRoom(room: Room?) : Boolean? {
        if (room == null) return false
        for(model in members) {  // dead members stay in the room
            if (!model.isDead) {
                model?.findExitAndLeaveRoom(room)
            }
        }
        removeQuests()
        return true
    }

    /**
     * party + unit and party - unit call addMember and removeMember with their defaults.
     */
    operator fun plus(unit : UnitModel) {
        addMember(unit)
    }

    operator fun minus(unit : UnitModel) {
        removeMember(unit)
    }

    /**
     * Prepares the party for a new dungeon, and the order matters. Dungeon perks are applied and
     * membersBefore is cleared first, so only departures from this dungeon get recorded. Lives and
     * retries come from difficulty. Perks run onDungeonInit before healing (default 0%) and skill
     * charging (default 100%). Rage is set to 0 and then rageCharge is added, capped by MaxRage.
     * Finally cards become usable again.
     */
    fun onDungeonInit(healMemberPercent : Int = 0, chargeMemberPercent: Int = 100) {
        addDungeonPerks()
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


    /**
     * Closes a dungeon. Perks run onDungeonEnd first, then dungeon-end perks and the dungeon perk
     * are removed from each member. The no-magic achievement requires at least one dungeon turn,
     * Dungeon game mode, the player party and no magic use recorded for this dungeon. The
     * per-dungeon counters it reads are cleared only further down.
     */
    fun onDungeonEnd() {
        for (member in members.begin()) {
            if (member != null) {
                val memberPerks = member.perks
                if (memberPerks != null) {
                    for (perk in memberPerks.begin()) {
                        if (perk != null) perk.onDungeonEnd()
                    }
                    memberPerks.end()
                }
                member.dungeonEndRemovePerks()
                member.removeDungeonPerk()
            }
        }
        members.end()
        if ((Global.mc.currentDungeon?.dungeonTurn ?: 0) > 0) {
            if (Global.gameMode == Environment.EGameMode.Dungeon && this == Global.mc.playerParty && (Global.ac?.getPartyStat(this, Achievements.ACHSTAT.N_USE_MAGIC_PER_DUNGEON) ?: 0) <= 0) {
                Global.ac?.setAchievement(Achievements.ACHIEVEMENT.CLEAR_DUNGEON_WITHOUT_MAGIC)
            }
        }
        // This must run before membersBefore is cleared below. Summons and units with a
        // Subtitute perk are not recorded.
        membersBefore?.forEach {    // record dead former members in outside
            if (!members.contains(it) && it.isDead && it.summonedType == ESummonType.NotSummon && !it.hasPerk(PartyOnDungeonEndSubtituteFilter)) {
                Global.outside?.deadMembers?.add(it)
            }
        }
        // Saves the outside state after the dead former members were added to it.
        SaveManager.saveOutside(Global.outside)
        membersBefore?.clear()
        clearPerDungeonAchStats()
        resetCards()
    }

    /**
     * Writes the debug line only when the application's log level includes debug messages.
     */
    fun onPartyPhaseInit() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "On Phase Init")
        }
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

    /**
     * Runs the party's own turn start first, then each member's. During a battle the mana charge
     * is added, clamped by the mana setter.
     */
    fun onPartyTurnInit(){
        super.onTurnInit()
        for (unit in members.begin()) {
            unit?.onTurnInit()
        }
        members.end()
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

    /**
     * For the player party, records the member count at battle start. onBattleEnd grants the
     * one-man win achievement when that count is 1 or less.
     */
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

    /**
     * Battle cleanup runs in a fixed order. Party perks go first, then members lose temporary and
     * status perks and their death's-door flags. The player party recovers thrown weapons and may
     * get the one-man achievement outside Tutorial and Skirmish. Other parties drop their quests,
     * and a losing Neutral party counts as killed when every member died. Then each member's own
     * battle end and the death rules run, rewards are computed for a player win, and per-battle
     * counters are cleared.
     */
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

            if (!win && gameMode != Environment.EGameMode.Tutorial && gameMode != Environment.EGameMode.Skirmish
                    && partyType == EPartyType.Neutral && areAllMembersDied()) {
                ac?.addStat(Achievements.ACHSTAT.N_KILL_NEUTRAL_PARTIES)
            }
            for (unit in members) {
                unit.quest = null
            }
        }
        val selectedRoom = mc.currentRoom
        for (unit in members.begin()) {
            if (unit == null) continue
            unit.onBattleEnd(win)
            // A dead player member is revived only when all of these hold: the party won; its
            // corpse is still in the current room as the item at its own position; it is not
            // dead-after-battle, a guest or temporal; and difficulty allows revival or it has the
            // undead revive perk, which is then used up. Every other dead member is removed,
            // except in a final boss room.
            if (unit.state == EUnitState.DEAD) {
                val corpse = unit.corpse
                val hasCorpse =
                        corpse != null && mc.currentRoom?.get(corpse)?.itemModel == corpse
                val revivePerk = unit.findPerk(PartyUndeadReviveFilter)
                if (win && hasCorpse
                        && this == mc.playerParty && !unit.deadAfterBattle && !unit.isGuest && !unit.temporal
                        && (Difficulty.has(Difficulty.EDifficultyElt.ReviveAllyAfterBattle) || revivePerk != null)) {
                    revivePerk?.deactivate()
                    unit.revive(selectedRoom)
                    unit.matchView()
                } else {
                    if (selectedRoom?.type != DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
                        this.removeMember(unit)
                    }
                }
            }
            // Units marked to die after battle are killed with a CDead command and removed. If the
            // death rule above already removed them, this second removeMember does nothing.
            if (unit.deadAfterBattle) {
                unit.markToDeath()
                cm.runCommands(CDead(unit, null, true, false))
                this.removeMember(unit)
            }
        }
        members.end()
        // Rewards are computed from all current enemy parties and the room type, which is ELSE
        // when there is no current room.
        if (this == mc.playerParty && win) {
            RewardGenerator.computeReward(this, enemyParties,
                mc.currentRoom?.type ?: DungeonFloorGenerator.RoomInfo.ERoomType.ELSE,
                mc.currentDungeon)
        }
        clearPerBattleStats()
        updateUI()
    }

    /**
     * Applies the end-of-battle death rules without any revival: dead members are removed, and
     * dead-after-battle units are killed first.
     */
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

    /**
     * Reactivates NOTACTIVE members. With setRoom, each is put on a random floor from a pool of
     * empty floors near the room centre, one floor requested per member. A unit left without a
     * floor becomes active but is not placed.
     */
    fun restoreNonActiveMembers(room: Room?, setRoom: Boolean = true) {
        room ?: return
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

    /**
     * Costs 3 food and refuses with a message when there is less; the food is spent even when the
     * room has no view. The shared fade actions are reset so they can run again. The sequence is
     * fade out, a 0.3 s pause, fade in, then every non-ignored member heals half its MAXHP in
     * parallel, by integer division (25 from 51).
     */
    fun rest() {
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

    /**
     * Heals every member through healPercent, without any state check.
     */
    fun healMembersPercent(percent: Int) {
        for (u in members) {
            u.healPercent(percent)
        }
    }

    /**
     * Heals each non-ignored member by the difficulty percentage as a ratio, so 30 becomes 0.3. A
     * value of 0 or less heals no one.
     */
    fun healAfterBattle() {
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
     * Heals every non-ignored member by amount times MAXHP: 1.0 is a full heal, and 0.5 of 80 is
     * 40. It plays a healing sound and effect, sets the player leader as caster and sets noXp on
     * each heal, then waits 0.3 s. Nothing happens when the current room has no view or the party
     * is empty.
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

    /**
     * Per-room reset: cards become usable, member exp weights go to zero, newly-hired marks are
     * cleared and the AI is reset.
     */
    fun onRoomInit() {
        cardUsable = true
        for (unit in members) {
            unit.expWeight = 0.0f
            val inv = unit.inventory ?: continue
            inv.newlyHired = false
        }
        aic.reset()
    }

    /**
     * Sends temporal members back. Those with an original party rejoin it, and addMember then
     * takes them out of this one. The others are removed and taken off the current room. Both
     * flags are reset either way.
     */
    fun restoreTemporalBattleMembers() {
        for (unit in members.begin()) {
            if (unit == null) continue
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

    /**
     * Gives each CHAR member gold equal to weight × cube root of level × 14 for humanoids, or × 5
     * otherwise, times a random factor from 0.7 to 1.3, truncated. Weight 2 at level 8 gives 2 × 2
     * × 14 = 56 before the random factor. Reinforcements are queued afterwards.
     */
    fun onSetEnemyParty(room: Room) {
        for (member in members) {
            if (member.unitType == EUnitType.CHAR) {
                val level = member[EStat.LVL]
                if (member.isInCategory(EUnitCategory.Humanoid)) {
                    member.gold = (member.weight * Math.cbrt(level.toDouble()) * 14.0f * Randomizer.static.nextFloatFromTo(0.7f, 1.3f)).toInt()
                } else {
                    member.gold = (member.weight * Math.cbrt(level.toDouble()) * 5.0f * Randomizer.static.nextFloatFromTo(0.7f, 1.3f)).toInt()
                }
            }
        }
        addReinforces(room)
    }


    /**
     * Each living member with more than 5 HP loses a third of its HP, rounded down, so 20 HP loses
     * 6.
     */
    fun damagesParty() {
        for (u in members) {
            if (u.state != EUnitState.DEAD && u[EStat.HP] > 5) {
                u.damage(u[EStat.HP] / 3)
            }
        }
    }

    /**
     * Defeated sticks. The party counts as defeated when no CHAR member is either on the room in a
     * non-ignored state or dead but revivable next turn. A defeat always removes the quest.
     * setState stores Defeated, and removeFromRoom takes the members off the room with effects.
     */
    fun checkDefeated(removeFromRoom: Boolean = false, setState: Boolean = false): Boolean {
        if (partyState == EPartyState.Defeated) {
            return true
        }

        val defeated = !members.any {
            (!it.ignoreState() && it.onRoom || it.isDead && it.isRevivableOnTheNextTurn())
                    && it.unitType == EUnitType.CHAR
        }
        if (defeated) {
            if (setState) {
                partyState = EPartyState.Defeated
            }
            quest?.removeQuest()
            if (removeFromRoom) {
                removeMembersFromRoom()
            }
        }
        return defeated
    }

    init {
        partyState = EPartyState.Normal
    }

    /**
     * An empty party counts as all dead. With countRevive, a dead member that is revivable next
     * turn counts as alive.
     */
    fun areAllMembersDied(countRevive: Boolean = false): Boolean {
        members.forEach {
            if (!it.isDead || (countRevive && it.isRevivableOnTheNextTurn())) return false
        }
        return true
    }

    /**
     * Uses the revival-aware check; when every member is dead it sets Defeated and removes the
     * quest.
     */
    fun removeQuestAndSetDefeatedIfAllDead(): Boolean {
        return areAllMembersDied(true).also { allDead ->
            if (allDead) {
                partyState = EPartyState.Defeated
                if (quest != null) quest!!.removeQuest()
            }
        }
    }

    // Ölü liderin cesedi odada değilse grup yenilmiş sayılır; aksi halde tüm üyelerin ölmesi gerekir
    fun isPlayerPartyAnnihilated(): Boolean {
        // A living leader ends the check with false, whatever state the others are in. A null
        // corpse is treated like one on the room, so the all-dead check decides. With no leader,
        // that check alone decides.
        leader?.let {
            if (it.state == EUnitState.DEAD) {
                if (it.corpse?.onRoom != false
                    && !removeQuestAndSetDefeatedIfAllDead()
                ) {
                    return false
                }
                partyState = EPartyState.Defeated
                return true
            }
            return false
        }
        return removeQuestAndSetDefeatedIfAllDead()
    }

    // Kaybetme koşulu sağlandıysa true döner; setState ile durumu Lose yapar,
    // removeFromRoom ile üyeleri efekt göstermeden odadan çıkarır
    fun checkLost(removeFromRoom: Boolean = true, setState: Boolean = false): Boolean {
        // Lose sticks. Without a lose condition the result is false.
        if (partyState == EPartyState.Lose) return true
        winLoseCondition?.loseCondition?.let {
            if (winLoseCondition?.checkCondition(it) == true) {
                if (setState) partyState = EPartyState.Lose
                if (removeFromRoom) removeMembersFromRoom(showEffect = false)
                return true
            } else return false
        }
        return false
    }

    /**
     * Unlike checkLost, there is no early return when the state is already Surrendered; the
     * condition is evaluated again on each call.
     */
    fun checkSurrenderCondition(): Boolean {
        winLoseCondition?.surrenderCondition?.let {
            if (winLoseCondition?.checkCondition(it) == true) {
                partyState = EPartyState.Surrendered
                return true
            } else return false
        }
        return false
    }

    fun removeSurrenderCondition() {
        winLoseCondition?.surrenderCondition = null
    }

    /**
     * Null when there is no condition or it has no surrender condition.
     */
    val surrenderResultInfo: String? get() {
        winLoseCondition?.let {
            return if (it.surrenderCondition != null) it.getSurrenderResultInfo() else null
        }
        return null
    }

    /**
     * Gives the surrender result. Then, in this party's team list, every party, this one included,
     * is marked not hostile, and this party is removed from the list; teamIndex itself stays. The
     * condition is dropped, and living members become inactive rather than leaving.
     */
    fun surrender() {
        winLoseCondition?.giveResult(winLoseCondition!!.surrenderResult)
        if (teamIndex >= 0) {
            Global.mc.env.teamArray?.getOrNull(teamIndex)?.let {
                //takım içinden çıkartma
                it.forEach { party ->
                    if (party != null) {
                        party.hostile = false
                    }
                }
                it.remove(this)
            }
        }
        winLoseCondition = null

        removeMembersTemporally()
    }

    /**
     * Each result is given at most once, because the condition is cleared right after.
     */
    fun win() {
        winLoseCondition?.let {
            it.giveResult(it.winResult)
            winLoseCondition = null
        }
    }

    fun lose() {
        winLoseCondition?.let {
            it.giveResult(it.loseResult)
            winLoseCondition = null
        }
    }

    fun defeat() {
        partyState = EPartyState.Defeated
    }

    /**
     * With showLeaving, members walk to an exit. Otherwise they are taken off the room at once,
     * with a dark hit effect and sound only when the room is the current one and showEffect is
     * set. Quests are cleared either way.
     */
    fun removeMembersFromRoom(showLeaving: Boolean = false, room: Room? = Global.mc.currentRoom, showEffect: Boolean = true) {
        members.forEach {
            if (showLeaving) {
                it.findExitAndLeaveRoom(room)
            } else {
                it.removeFromRoom(room)
                if (room == Global.mc.currentRoom && showEffect) {
                    //hit effect
                    Global.cm.runCommand(CShowEffect("dark_hit", it, null, Vector3(0f, 0f, 15f), 0f).also { cmd ->
                        cmd.setLight(80f, "P")
                        cmd.soundName = "dark_magic.wav"
                    })
                }
                it.onRoom = false
                it.matchView()
            }
        }
        removeQuests()
    }

    /**
     * Living members become NOTACTIVE; restoreNonActiveMembers brings them back.
     */
    fun removeMembersTemporally() {
        members.forEach {
            if (!it.isDead) {
                it.setNotActive()
                it.matchView()
            }
        }
    }

    /**
     * Turns members that are still ACTIVE into DONE. isDone is true once no on-room member is
     * ACTIVE, which includes an empty party.
     */
    fun setDone() {
        members.forEach {
            if (it.state == EUnitState.ACTIVE) {
                it.state = EUnitState.DONE
            }
        }
    }

    fun isDone(): Boolean = members.none { it.onRoom && it.state == EUnitState.ACTIVE }

    val activeUnit: UnitModel? get() {
        return members.find { it.state == EUnitState.ACTIVE }
    }

    fun getAUnit(): UnitModel? {
        return members.find { it.isInventoryOpenable() }
    }

    /**
     * Prefers the leader. With aliveOnly, an ignored-state leader gives null without trying other
     * members. Without a leader, the first member that passes is returned.
     */
    fun getPrimaryUnit(aliveOnly: Boolean = true): UnitModel? {
        leader?.let {
            return if (aliveOnly && it.ignoreState()) {
                null
            } else it
        }
        return members.find { !(aliveOnly && it.ignoreState()) }
    }

    fun constructViews() {
        members.forEach {
            Global.vc.createView(it)
        }
        inventory.createViews()
    }

    /**
     * Refreshes the HUD only in game; the party panel position is updated only for the player
     * party.
     */
    fun updateUI() {
        if (InputManager.inGame) {
            Global.hud?.updateResources()
            if (this == Global.mc.playerParty) Global.hud?.updatePartyPanelPosition()
        }
    }


    /**
     * A party holds only party-target perks; any other perk, or null, is rejected with false.
     */
    override fun addPerk(perk: Perk?, log: Boolean): Boolean {
        if (perk?.targetType == Perk.ETargetType.EPartyTarget) return super.addPerk(perk, log)
        return false
    }

    /**
     * Re-places this party's CHAR members for an entry from startDir. They are first taken off the
     * room. The leader and role-matched members then take predetermined positions, leaving the
     * working list as they are placed. The rest go to random floors for Creep parties; other
     * parties place them far from existing parties, with random placement as a fallback. The
     * leader is passed on only while it is still off the room.
     */
    fun setEnemyFormation(room: Room, doorFloor: Model, startDir: ModelDir, partiesExist: List<Party>? = null, matchView: Boolean = false) {
        if (members.size > 0) {
            var enemyCharMembers = members.filter { it.unitType == EUnitType.CHAR }.toMutableList()
            enemyCharMembers.forEach {
                it.removeFromRoom()
                it.onRoom = false
                if (matchView) {
                    it.matchView()
                }
            }

            val leaderEnemy = leader

            setEnemiesOnPreDeterminedPosition(room, doorFloor, startDir, enemyCharMembers, leaderEnemy)
            // Set Random

            if (partyType == EPartyType.Creep) {
                setEnemiesRandomly(
                    room, doorFloor, startDir, enemyCharMembers,
                    if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, matchView
                )
            } else {
                if (!setEnemiesFarFromAllies(
                        room, doorFloor, startDir, enemyCharMembers,
                        if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, partiesExist
                    )
                ) {
                    setEnemiesRandomly(
                        room, doorFloor, startDir, enemyCharMembers,
                        if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, matchView
                    )
                }
            }

            if (matchView) {
                members.forEach {
                    if (it.unitType == EUnitType.CHAR) it.matchView()
                }
            }
        }

        // When startDir.v differs from the room's defending door, defensive members turn neutral;
        // when it matches, every member turns defensive. Both cases set the party strategy to
        // None.
        val defendingDoor = room.defendingDoorIndex
        if (defendingDoor != null) {
            val enterDoor = startDir.v
            if (enterDoor != defendingDoor) {
                aic.partyStrategy = AIController.EPartyStrategy.None
                members.forEach {
                    if (it.strategy == EStrategy.Defensive) {
                        it.strategy = EStrategy.Neutral
                        it.defaultStrategy = EStrategy.Neutral
                    }
                }
            } else {
                aic.partyStrategy = AIController.EPartyStrategy.None
                members.forEach {
                    it.strategy = EStrategy.Defensive
                    it.defaultStrategy = EStrategy.Defensive
                }
            }
        }
    }

    // Oyuncu grubuna 3 kareden yakın düşmanlar kapıdan uzak boş karelere taşınır, yer kalmazsa gruptan çıkarılır
    fun changeEnemyPositionNearPlayers(room: Room, doorFloor: Model) {
        // Each close enemy may be moved up to 11 times. After each move the distance is measured
        // again, and the enemy stays once it is more than 3 away. If the candidate taken from the
        // shuffled list is no longer empty, or the list is used up, the enemy leaves the party and
        // the room. After 11 moves the enemy stays where it is.
        Global.mc.playerParty?.members?.let { playerMembers ->
            var possibleEmptySteps = room.getEmptyFloors(true).filter {
                it.dist1(doorFloor) > 5 // 5 kare uzaklıktakileri getir
            }.toMutableList()
            possibleEmptySteps.shuffle(Randomizer.static)

            members.begin().forEach { enemy ->
                if (enemy != null && enemy.unitType == EUnitType.CHAR) {
                    repeat(11) {
                        val minTile = playerMembers.minValue { player -> player.dist1(enemy).toFloat() }
                        if (minTile != null && minTile <= 3f) {
                            if (possibleEmptySteps.isNotEmpty()) {
                                var newTile = possibleEmptySteps.first()
                                possibleEmptySteps.remove(newTile)
                                if (newTile.isEmpty()) {
                                    room.setUnit(enemy, newTile)
                                    return@repeat
                                }
                            }
                            removeMember(enemy)
                            enemy.removeFromRoom()
                            return@forEach
                        } else {
                            return@forEach
                        }
                    }
                }
            }
            members.end()
        }

    }


    /**
     * Places the leader on the room's leader position for the side opposite startDir, when that
     * floor is free. CHAR members, minus a placed leader, are then split into ranged or assist AI
     * and the rest. Both groups take from the shared deques, so the final pass gets only what is
     * left of each. Placed units are taken out of enemies, so later placement steps skip them.
     */
    fun setEnemiesOnPreDeterminedPosition(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?
    ) {
        if (members.size > 0) {
            var areLeaderPositioned = false

            val enemyLeaderPosition = room.leaderEnemyPositions[startDir.opposite().ordinal]
            enemyLeaderPosition?.let {
                if (leader != null) {
                    if (it.isEmpty()) {
                        room.setUnit(leader, it)
                        enemies.remove(leader)
                        areLeaderPositioned = true
                    }
                }
            }


            var rangedMembers = ArrayDeque(members.filter {
                if (it.unitType == EUnitType.CHAR && (!areLeaderPositioned || it != leader)) {
                    it.unitClass?.ai == EAIType.RANGED || it.unitClass?.ai == EAIType.ASSIST
                } else {
                    false
                }
            })

            var nonRangedMembers = ArrayDeque(members.filter {
                if (it.unitType == EUnitType.CHAR && (!areLeaderPositioned || it != leader)) {
                    !(it.unitClass?.ai == EAIType.RANGED || it.unitClass?.ai == EAIType.ASSIST)
                } else {
                    false
                }
            })


            val possibleRanged = room.rangedEnemyPositions[startDir.opposite().ordinal]
            val possibleMelee = room.meleeEnemyPositions[startDir.opposite().ordinal]


            // Önce kendi pozisyonlarına, kalanlar tüm boş pozisyonlara yerleştirilir
            assignEnemies(room, enemies, possibleRanged, rangedMembers)
            assignEnemies(room, enemies, possibleMelee, nonRangedMembers)
            rangedMembers.addAll(nonRangedMembers)

            assignEnemies(room, enemies, possibleRanged.add(possibleMelee), rangedMembers)

        }
    }

    // Boş pozisyonlara kuyruğun başındaki üye sırayla yerleştirilir
    private fun assignEnemies(
        room: Room,
        enemies: MutableList<UnitModel>,
        possiblePositions: Collection<FloorModel>?,
        unassignedMembers: ArrayDeque<UnitModel>
    ) {
        // Walks the positions in order and keeps the same queue head until an empty floor turns
        // up, so an occupied position is skipped rather than losing the unit. It stops as soon as
        // the queue is empty.
        var focusedEnemy: UnitModel? = null
        var m: UnitModel? = null
        possiblePositions?.forEach {
            if (focusedEnemy == null) {
                m = unassignedMembers.firstOrNull()
            }
            m?.let { pe ->
                if (it.isEmpty()) {
                    room.setUnit(pe, it)

                    enemies.remove(pe)
                    unassignedMembers.removeFirstOrNull()

                    focusedEnemy = null
                } else {
                    focusedEnemy = pe
                }
            } ?: return
        }
    }

    /**
     * Keeps floors in the part of the room away from the entry side, with ratio setting the cut.
     * For EAST with SIZE_X 20 and ratio 0.35 it keeps x > 7; for WEST it keeps x < 13.
     */
    fun filterPlayerNearRow(
        filterPlayerNearRow: List<FloorModel>,
        room: Room,
        startDir: ModelDir,
        ratio: Float,
    ) =
        when (startDir) {
            ModelDir.EAST -> filterPlayerNearRow.filter { it.xx > room.SIZE_X * ratio }
            ModelDir.NORTH -> filterPlayerNearRow.filter { it.yy > room.SIZE_Y * ratio }
            ModelDir.WEST -> filterPlayerNearRow.filter { it.xx < room.SIZE_X * (1 - ratio) }
            ModelDir.SOUTH -> filterPlayerNearRow.filter { it.yy < room.SIZE_Y * (1 - ratio) }
            else -> TODO()
        }


    /**
     * Drops the outer ring of floors; with SIZE_X 20, x from 1 to 18 is kept.
     */
    fun filterBoundaryRegion(filterBoundaryRegion: List<FloorModel>, room: Room) =
        filterBoundaryRegion.filter { floor ->
            (1 <= floor.xx && floor.xx < room.SIZE_X - 1 && 1 <= floor.yy && floor.yy < room.SIZE_Y - 1)
        }

    /**
     * Puts the leader on a random free inner floor beyond 0.67 of the room from the entry side.
     * Each remaining enemy then goes to a random inner floor beyond 0.35. An enemy whose drawn
     * floor is taken, or who finds none left, is removed from the party and the room.
     */
    fun setEnemiesRandomly(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        matchView: Boolean = true,
    ) {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true)
            val emptyBoundaryFloors =
                filterBoundaryRegion(
                    filterPlayerNearRow(
                        emptyFloors,
                        room,
                        startDir,
                        0.35f
                    ), room
                ).toMutableList()
            emptyBoundaryFloors.shuffle(Randomizer.static)

            leader?.let {
                val emptyHighBoundaryFloors =
                    filterBoundaryRegion(
                        filterPlayerNearRow(
                            emptyFloors,
                            room,
                            startDir,
                            0.67f
                        ), room
                    ).toMutableList()
                if (emptyHighBoundaryFloors.isNotEmpty()) {
                    val boss = emptyHighBoundaryFloors.getRandom()
                    if (boss.isEmpty()) {
                        room.setUnit(leader, boss)
                        enemies.remove(leader)
                        emptyBoundaryFloors.remove(boss)
                    }
                }
            }

            for (e in enemies) {
                if (emptyBoundaryFloors.isNotEmpty()) {
                    val floor = emptyBoundaryFloors.getRandom()
                    emptyBoundaryFloors.remove(floor)
                    if (floor.isEmpty()) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        if (matchView) {
                            e.matchView()
                        }
                    }

                } else {
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    if (matchView) {
                        e.matchView()
                    }
                }
            }
        }

    }

    /**
     * Places enemies on random floors from the start positions opposite the startDir entry,
     * requesting at least 8 or one per enemy. Enemies that cannot be placed leave the party.
     * Returns false when startDir has no start position, and true otherwise.
     */
    fun setEnemiesOppositeSide(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ): Boolean {
        if (members.size > 0) {
            val startPos = room.startPositions.getOrNull(startDir.v)
            val doorFloor = room.doorFloors.getOrNull(startDir.v)
            val oppositeDir = startDir.opposite()
            startPos?.let {
                val opFloors =
                    room.getStartPositions(
                        it,
                        startDir.opposite(),
                        max(8, enemies.size)
                    )
                for (e in enemies) {
                    if (opFloors.isNotEmpty()) {
                        val floor = opFloors.getRandom()
                        opFloors.remove(floor)
                        if (floor.isEmpty()) {
                            room.setUnit(e, floor)
                        } else {
                            removeMember(e)
                            e.onRoom = false
                            e.removeFromRoom(room)
                            e.matchView()
                        }

                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Picks a centre among free inner floors using the comparators below, and returns false when
     * there is none, which lets setEnemyFormation fall back. Before each pick there is a 50%
     * chance the nearest floor is skipped, which leaves gaps. With floors a, b, c, d, a skip
     * followed by no skip gives b to the first enemy and c to the second. Units without a usable
     * floor leave the party.
     */
    fun setEnemiesFarFromAllies(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ): Boolean {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true).toMutableList()
            // boundary floor farthest from the door (and from the existing parties)
            val centerFloor =
                if (partiesExist.isNullOrEmpty()) {
                    filterBoundaryRegion(emptyFloors, room).minElement(PartyCenterPositionNegDistance(doorFloor))
                } else {
                    filterBoundaryRegion(emptyFloors, room).minElement(PartyCenterPositionFloor(doorFloor, partiesExist))
                } ?: return false

            // Floors are taken nearest-first from the chosen center; far and uneven floors cost
            // more.
            val centerPosition = kotlin.jvm.internal.Ref.ObjectRef<FloorModel>()
            centerPosition.element = centerFloor
            emptyFloors.sortWith(PartySetEnemiesFarFromAlliesComparator(centerPosition))

            for (e in enemies) {
                if (emptyFloors.isNotEmpty() && Randomizer.static.isInRatio(0.5f)) {
                    emptyFloors.removeAt(0)
                }

                if (emptyFloors.isNotEmpty()) {
                    val floor = emptyFloors.removeAt(0)
                    if (floor.isEmpty()) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }

                } else {
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    e.matchView()
                }
            }
            return true
        }
        return false
    }

    /**
     * Sorts free inner floors beyond 0.45 by Manhattan distance to the door, plus the summed
     * distance to every member of existing parties; floor (5,3) with door (0,3) scores 5 before
     * that sum. In boss rooms the leader takes the first such floor beyond 0.67, sometimes after
     * the nearest general floor is dropped. The rest are re-sorted around the first remaining
     * floor, and each enemy takes the nearest after a random skip. Units without a floor leave the
     * party.
     */
    fun setEnemiesFromHighGround(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ) {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true)
            val emptyBoundaryFloors =
                filterBoundaryRegion(
                    filterPlayerNearRow(
                        emptyFloors,
                        room,
                        startDir,
                        0.45f
                    ), room
                ).toMutableList()
            if (partiesExist.isNullOrEmpty()) {
                emptyBoundaryFloors.sortBy { abs(it.xx - doorFloor.xx) + abs(it.yy - doorFloor.yy) }
            } else {
                emptyBoundaryFloors.sortBy { floor ->
                    abs(floor.xx - doorFloor.xx) + abs(floor.yy - doorFloor.yy) +
                        partiesExist.sumOf { party ->
                            party.members.sumOf { member -> abs(floor.xx - member.xx) + abs(floor.yy - member.yy) }
                        }
                }
            }

            leader?.let {
                if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
                    val emptyHighBoundaryFloors =
                        filterPlayerNearRow(
                            emptyBoundaryFloors,
                            room,
                            startDir,
                            0.67f
                        )
                    if (emptyHighBoundaryFloors.isNotEmpty()) {
                        val nearest = Randomizer.static.nextIntFromTo(-1, 1)
                        if (nearest > 0) {
                            for (i in 0 until nearest) {
                                emptyBoundaryFloors.removeAt(0)
                            }
                        }

                        val g = emptyHighBoundaryFloors.getOrNull(0)
                        if (g?.isEmpty() == true) {
                            room.setUnit(leader, g)
                            enemies.remove(leader)
                            emptyBoundaryFloors.remove(g)
                        }
                    }
                }
            }

            val center = emptyBoundaryFloors.firstOrNull()
            if (center != null)
                emptyBoundaryFloors.sortBy { abs(it.xx - center.xx) + abs(it.yy - center.yy) }

            for (e in enemies) {
                val nearest = Randomizer.static.nextIntFromTo(-1, 1)
                if (nearest > 0) {
                    for (i in 0 until nearest) {
                        if (emptyBoundaryFloors.size > 0) {
                            emptyBoundaryFloors.removeAt(0)
                        }
                    }

                }
                if (emptyBoundaryFloors.isNotEmpty()) {
                    val floor = emptyBoundaryFloors.removeAt(0)
                    if (floor.isEmpty()) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }

                } else {
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    e.matchView()
                }
            }
        }

    }

    /**
     * Runs the per-slot equip-or-learn pass over every party inventory slot.
     */
    fun autoEquipAndLearn() {
        for (slot in inventory.slots) {
            autoEquipAndLearn(slot)
        }
    }

    /**
     * Keeps only candidates for which isNeededBy holds, then ranks them for the item type. Types
     * not listed return null, and autoEquipAndLearn then discards the item. Staff ranks by INT.
     * Cloth and light armour rank by INT when the item gives INT and by DEX otherwise. Heavy
     * armour keeps only members with armour mastery, highest first.
     */
    fun getMembersThatNeed(
        item: ItemModel,
        members: List<UnitModel>?,
    ): List<UnitModel>? {
        val results = members?.filter { item.isNeededBy(it) }
        return when (item.weaponType) {
            ItemModel.EWeaponType.Sword,
            ItemModel.EWeaponType.Axe,
            ItemModel.EWeaponType.Club,
            ItemModel.EWeaponType.Spear,
            ItemModel.EWeaponType.Bow,
            ItemModel.EWeaponType.Shield -> {
                // Melee weapons rank by STR, bows by DEX and shields by MAXHP, each limited to the
                // listed roles. masteryType must exist for these types, or the !! throws.
                val mastery = item.weaponType.masteryType
                val stat = when (item.weaponType) {
                    ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Club, ItemModel.EWeaponType.Spear -> EStat.STR
                    ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Gun -> EStat.DEX
                    ItemModel.EWeaponType.Shield -> EStat.MAXHP
                    else -> null
                }
                val roles = when (item.weaponType) {
                    ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Club, ItemModel.EWeaponType.Spear ->
                        arrayOf(EUnitRole.Leader, EUnitRole.Protector, EUnitRole.Assassin, EUnitRole.Striker)
                    ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Gun -> arrayOf(EUnitRole.Sniper)
                    ItemModel.EWeaponType.Shield -> arrayOf(EUnitRole.Leader, EUnitRole.Protector, EUnitRole.Striker)
                    else -> null
                }
                // The class role wins over the race role. A member with neither role is excluded.
                // Ranking is mastery first, then the main stat, highest first.
                results?.filter { roles?.contains(it.unitClass?.unitRole ?: it.unitRace?.unitRole) ?: true }
                    ?.sortedWith(PartyGetMembersThatNeedComparator1(mastery!!, kotlin.jvm.internal.Ref.ObjectRef<EStat>().apply { element = stat!! }))
            }
            ItemModel.EWeaponType.Staff -> results?.sortedByDescending { it.get(EStat.INT) }
            ItemModel.EWeaponType.Gun -> results?.sortedWith(PartyGetMembersThatNeedComparator2())
            ItemModel.EWeaponType.ClothArmor,
            ItemModel.EWeaponType.LightArmor -> {
                if (item.get(EEquipStat.INT) > 0) {
                    results?.sortedByDescending { it.get(EStat.INT) }
                } else {
                    results?.sortedByDescending { it.get(EStat.DEX) }
                }
            }
            ItemModel.EWeaponType.HeavyArmor -> results?.filter { it.get(EStat.ARMOR_MASTERY) > 0 }
                ?.sortedByDescending { it.get(EStat.ARMOR_MASTERY) }
            else -> null
        }
    }

    /**
     * Hands a slot's item to the best member. With no members the item is removed, and a book is
     * used by every member able to learn it. Otherwise the first ranked candidate that qualifies
     * equips it and leaves the candidate list. A candidate qualifies when it has a comparable
     * equipped slot, the paired slot holds no two-handed item, and the item is better. If
     * equipping worked and the slot still holds an item, the call repeats with one fewer
     * candidate. In every other case the slot's item is removed, books included after use.
     */
    fun autoEquipAndLearn(slot: Slot, candidates: MutableList<UnitModel> = members.toMutableList()) {
        val item = slot.itemModel
        var equipFlag = false
        if (item != null) {
            if (members.isEmpty) {
                slot.removeItem()
            } else if (item is BookModel) {
                for (member in this.members) {
                    if (item.isLearnable(member, false)) {
                        item.useItem(member, null)
                    }
                }
            } else {
                val needers = getMembersThatNeed(item, candidates)
                if (needers == null) {
                    slot.removeItem()
                } else {
                    for (e in needers) {
                        val equipSlot = item.getEquippedSlotToCompare(e)
                        if (equipSlot != null) {
                            val dual = equipSlot.coupleSlot?.itemModel?.isTwoHanded ?: false
                            if (!dual && item.isBetterThan(equipSlot.itemModel, e)) {
                                equipFlag = e.inventory?.equip(slot) ?: false
                                equipSlot.itemModel?.matchView()
                                slot.itemModel?.matchView()
                                candidates.remove(e)
                                break
                            }
                        }
                    }
                }
            }
        }
        if (!equipFlag || slot.itemModel == null) {
            slot.removeItem()
        } else {// get better
            autoEquipAndLearn(slot, candidates)
        }
    }

	/**
	 * Lets every member pick its level-up abilities through learnLevelUpAbility.
	 */
	fun autoLevelUpAssignSkills()
	{
		for(m in this.members)
		{
			m.learnLevelUpAbility()
		}
	}

	fun autoPromote()
	{
		//Iterate a snapshot so members can change during promotion
		val items = this.members.begin()
		for(item in items)
		{
			val m = item ?: continue
			//Get unitClass and its info
			val unitClass = m.unitClass
			val classInfo = unitClass?.changeableClasses
			val partyInfo = SimulationWindow.classChangeInfo[m]
			val index = partyInfo?.indexOf(m.className)

			//Class Change
			if(classInfo != null && classInfo.isNotEmpty())
			{
				val names = classInfo.map { it.className }
				val intersection = partyInfo.intersection(names)
				//Prefer a class listed in the class change info
				val newClass = if(intersection?.isNotEmpty() == true)
				{
					intersection?.first()
				}
				else
				{
					null
				}
				// A class change applies only when isChangeableClass allows it for the unit's race
				// and sex and the class level reaches the constraint's minLevel. A unit with no
				// changeable classes is reborn into the first class of its history instead, once
				// it is rebirthable at class level 5 or more.
				val level = m[EStat.CLASSLVL]
				val c = if(newClass != null)
				{
					classInfo.firstOrNull { it.className == newClass }
				}
				else
				{
					classInfo.getRandom()
				}
				val constraint = c ?: continue
				if(isChangeableClass(m.raceName ?: "", constraint.className, m.sex) && constraint.minLevel <= level
				)
				{
					m.changeClass(constraint.className)
				}
			}//Rebirth
			else if(m.isRebirthable() && m[EStat.CLASSLVL] >= 5)
			{
				if(m.classHistory?.keys?.first() != null)
				{
					m.rebirthClass(m.classHistory?.keys?.first()!!)
				}
			}
		}
		this.members.end()
	}

	/**
	 * Does nothing outside a town. Otherwise it builds four buildings if missing and upgrades each
	 * on behalf of the player party. Every member then visits them in an order set by its role,
	 * where the class role wins over the race role. Strikers and assassins start at weapon_shop,
	 * protectors at armor_shop, snipers at ranged_weapon_shop, and blasters and supporters at
	 * portal. Any other role visits all four.
	 */
	fun townAct(spendResource: Boolean = false)
	{
		val town = Global.mc.town ?: return

		//Construct buildings
		val portal = town.constructBuildingIfNone("", this, true, spendResource)
		town.upgradeBuilding(portal, Global.mc.playerParty, spendResource)
		val w = town.constructBuildingIfNone("armor_shop", this, true, spendResource)
		town.upgradeBuilding(w, Global.mc.playerParty, spendResource)
		val a = town.constructBuildingIfNone("weapon_shop", this, true, spendResource)
		town.upgradeBuilding(a, Global.mc.playerParty, spendResource)
		val r = town.constructBuildingIfNone("ranged_weapon_shop", this, true, spendResource)
		town.upgradeBuilding(r, Global.mc.playerParty, spendResource)

		//Route each hero to appropriate shop
		members.forEach {
			val currentClass = it.unitClass
			val role = currentClass?.unitRole ?: it.unitRace?.unitRole
			when(role)
			{
				EUnitRole.Striker ->
				{
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Assassin ->
				{
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Protector->
				{
					w?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Sniper ->
				{
					r?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Blaster ->
				{
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
				}
				EUnitRole.Supporter ->
				{
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
				}
				else ->
				{
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					r?.autoInteract(it, spendResource)
				}
			}
		}
	}

	companion object
	{
		// Builds a party from a spec string. "#Creep" asks RoomGenerator for a creep party and
		// falls through to the normal lookup when it gets none. "#Corruption" returns a strong,
		// hostile, reward-less party whose template must exist. Otherwise slash-separated parts
		// can name the template and a race that replace the defaults. An unknown template gives
		// null. The template is instantiated, defender and door preference are copied, and
		// addEnemyTrait adds the enemy banner roll when the dungeon has info and noAura is not
		// set.
		fun createParty(str: String?, dungeon : Dungeon?, playerParty : Party?, threat : PartyInformation.EThreat = PartyInformation.EThreat.Normal, partyType : EPartyType? = null, defaultRaceName : String? = null, autoPromote : Boolean = false, baseParty : Party? = null, defaultWeight : Float? = null, addEnemyTrait : Boolean = false): Party?
		{
			var raceName : String? = defaultRaceName
			var defender = false
			var preferredDir : ModelDir? = null
			var count : Float? = defaultWeight
			var noAura = false
			var s = str ?: return null
			if(str == "#Creep")
			{
				val p = RoomGenerator.createCreepParty(baseParty, dungeon, playerParty)
				if(p != null)
				{
					return p
				}
			}
			if(str == "#Corruption")
			{
				//Corruption party level scales with dungeon difficulty, capped at 8
				val difficulty = dungeon?.dungeonDifficulty
				val level = minOf(7.times(difficulty) / 12 + 1, 8)
				val corruptionInfo = Global.assets.partyInfoMap["CorruptionParty$level"]!!
				val p = corruptionInfo.createParty(dungeon, playerParty, PartyInformation.EThreat.Strong, EPartyType.Corruption)
				p.hostile = true
				p.noReward = true
				return p
			}
			if(str.contains('/'))
			{
				val components = str.split('/')
				for(com in components)
				{
					//Check if is asset
					if(Global.assets.partyInfoMap.containsKey(com))
					{
						s = com
					}
					//Check if is race
					else if(Global.assets.unitRaceMap.containsKey(com))
					{
						raceName = com
					}
					//Check if is direction or defender
					else if(com.startsWith(""))
					{
						val dirStr = com.substring(3)
						if(dirStr == "#Defender")
						{
							defender = true
						}
						else
						{
							val dirs = ModelDir.values()
							preferredDir = dirs.firstOrNull { it.name == dirStr }
						}
					}
					//Check if is count
					else if(com.startsWith(""))
					{
						val countStr = com.substring(3)
						//Complement party for player
						if(countStr.startsWith("#Complement"))
						{
							val sections = countStr.split(' ')
							val defaultParty = sections.getOrNull(2)
							val c = defaultParty?.toFloatOrNull() ?: defaultWeight
							val playerSize = playerParty?.getPartySize(Global.gameMode) ?: 3
							count = if(c != null)
							{
								maxOf(1f, c - playerSize)
							}
							else
							{
								null
							}
						}
						else if(countStr.startsWith("#PlayerN"))
						{
							count = null
						}
						else
						{
							count = countStr.toFloat()
						}
					}
					else if(com == "#NoAura")
					{
						noAura = true
					}
				}

			}
			val info = Global.assets.getPartyInfo(s) ?: return null
			val p = info.createParty(dungeon, playerParty, threat, partyType, raceName, autoPromote, count)
			if(p != null)
			{
				if(defender)
				{
					p.defender = true
				}
				if(preferredDir != null)
				{
					p.preferredDoorDir = preferredDir
				}
				if(addEnemyTrait && !noAura)
				{
					dungeon?.dungeonDifficulty ?: 1
					dungeon?.info?.let { p.addEnemyTraitAndAura(dungeon?.dungeonDifficulty ?: 1, it) }
				}
			}
			return p
		}
	}

    /**
     * Template data for a party, kept in the assets' party map; createParty turns it into a Party.
     * weight overrides LevelConstraint's with 1.
     */
    class PartyInformation: LevelConstraint(){
        override var weight = 1f
        var name = ""
        var threatLevelMin =1
        var threatLevelMax =1

        var preferedResources : Array<Dungeon.OddsPair>? = null
        var possibleRoot: Array<Dungeon.OddsPair>? = null
        var exchangeableItems: Array<Dungeon.OddsPair>? = null
        var possibleTraits: Array<String>? = null

        var baseResources : HashMap<String,Int>? = null
        var baseItems : Array<String>? = null
        var cards : Array<String>? = null

        var leader : String? = null
        var members : Array<String>? = null
        var benchwarmers : Array<String>? = null

        var leaderStrategy: AIController.EPartyStrategy? = AIController.EPartyStrategy.Balanced

        var params : Array<String>? = null
        var reinforceInfo : ReinforceInformation? = null
        var leaderSkills : Array<String>? = null
        var leaderSchools : Array<String>? = null
        var leaderPerks : Array<String>? = null
        var leaderLearnableSkills: Array<UnitModel.UnitTemplate.AbilityConstraint>? = null

        var defaultRaceName : String? = null
    /**
     * Kryo's VersionFieldSerializer reads this field only from data written at or after the given
     * version, so older saved data keeps the default.
     */
    @VersionFieldSerializer.Since(260604)
    var altRaceNames : Array<String>? = null

        /**
         * Same versioned-field rule as altRaceNames; older data reads as false.
         */
        @VersionFieldSerializer.Since(260106)
        var unlocked = false

        var achToUnlock : Achievements.ACHIEVEMENT? = null

        enum class EThreat{Weak, Normal, Strong}

        /**
         * Fills the given party, or a new one, from the template at unitLevel, with the leader's
         * weight counted first. With a positive partyWeight, members are added in list order, then
         * random benchwarmers, then repeats of the last entry. This continues until the total
         * exceeds partyWeight or 101 tries have passed. A leader of weight 1, members of weight 1
         * and a partyWeight of 3 give totals 2, 3, 4 and stop at 4. Otherwise each listed member
         * is created once.
         */
        fun createParty(unitLevel: Int, partyWeight: Float = -1f, partyType: EPartyType? = null, defaultRaceName: String? = null, party: Party? = null, autoPromote: Boolean = false): Party {
            val result = party ?: Party()
            result.info = this
            result.partyType = partyType ?: EPartyType.Neutral
            result.name = name
            if (this.defaultRaceName != null){
                result.defaultRaceName = this.defaultRaceName!!
            }

            var weight = 0f

            val leaderModel = leader?.createUnit(unitLevel, defaultRaceName, autoPromote)

            if (leaderModel != null) {
                result.addMember(leaderModel, true)
                weight += leaderModel.weight
            }

            members?.let { members ->

                if (partyWeight > 0){

                    // Keep adding units until the requested weight is exceeded
                    for (i in 0..100){
                        if (weight > partyWeight){
                            break
                        }

                        val modelName: String? = if (i < members.size){
                            members.getOrNull(i)
                        }else if (benchwarmers != null && benchwarmers!!.isNotEmpty()){
                            benchwarmers!!.getRandom()
                        }else{
                            members.getOrNull(members.size - 1)
                        }

                        val model = modelName?.createUnit(unitLevel, defaultRaceName, autoPromote)

                        if (model != null){
                            result.addMember(model)
                            weight += model.weight
                        }

                    }

                }else {
                    members.forEach {
                        val model = it?.createUnit(unitLevel, defaultRaceName, autoPromote)
                        if (model != null) {
                            result.addMember(model)
                        }
                    }
                }
            }

            // Records whether the template gave MaxMana or ManaCharge, so the level-based defaults
            // below do not override them.
            var manaCharge = false
            var max = false
            baseResources?.let { map->
                map.forEach { (t, u) ->
                    when(t){
                        "Portal" -> {
                            result.get(EStat.Portal)?.setBase(u)
                        }
                        "MaxHire" -> {
                            result.get(EStat.MaxHire)?.setBase(u)
                        }
                        "MaxMana" -> {
                            result.maxMana = u
                            max = true
                        }
                        "MaxRage" -> {
                            result.get(EStat.MaxRage)?.setBase(u)
                        }
                        "MaxManaLimit" -> {
                            result.get(EStat.MaxMana)?.statLimitMax = u
                        }
                        "MaxHireLimit" -> {
                            result.get(EStat.MaxHire)?.statLimitMax = u
                        }
                        "ManaCharge" -> {
                            result.manaCharge = u
                            manaCharge = true
                        }
                        "Food" -> {
                            result.food = u
                        }
                        "Gold" -> {
                            // Gold and Soul use the initial setters, so no purchase sound plays
                            // and the soul run counters stay unchanged.
                            result.setInitialGold(u)
                        }
                        "Soul" -> {
                            result.setInitialSoul(u)
                        }
                    }
                }
            }

            // Entries are either "item" or "item/count"
            baseItems?.forEach {
                // Each copy is created from the template separately. A missing template skips the
                // entry, a count that is not a number throws, and copies that do not fit the
                // inventory are not stored.
                var itemName: String? = it
                var count = 1
                if (it.contains('/')){
                    val splits = it.split('/')
                    itemName = splits.getOrNull(0)
                    count = splits.getOrNull(1)?.toInt() ?: 1
                }
                itemName?.let { itemName ->
                    for (i in 0 until count){
                        val template = Global.assets.getItemTemplate(itemName)
                        template?.let { template ->
                            template.createItem()?.let {
                                result.inventory.set(it)
                            }
                        }
                    }
                }
            }

            if (cards != null){
                for (i in cards!!.indices){
                    result.addCard(cards!![i])
                }
            }

            // Default MaxMana is min(12, level) / 3 + 3 in integer maths: level 7 gives 5 and
            // level 20 gives 7.
            if (!max){
               result.maxMana = min(12,unitLevel) / 3 + 3
            }

            // Default charge is 1 + level / 8: level 7 gives 1 and level 16 gives 3.
            if (!manaCharge){
               result.manaCharge = 1 + (unitLevel) / 8
            }

            result.applyParams()

            return result
        }

        // A "name#n" entry raises the unit level by n - 1; a bare unit class name gets the default race prefixed
        fun String.createUnit(baseLevel: Int, defaultRaceName: String? = null, autoPromote: Boolean = false): UnitModel?{
            // For "name#3" at base level 5 the unit is created at level 7. The part after # must
            // be an integer, or toInt throws.
            var unitName = this
            var level = 0
            if (this@createUnit.contains('#')){
                val split = this@createUnit.split('#')
                level = split[1].toInt() - 1
                unitName = split[0]
            }

            if (defaultRaceName != null){
                val split = unitName.split('/')
                val first = split.getOrNull(0)
                if (first != null && Global.assets.unitClassMap.containsKey(first)){
                    unitName = defaultRaceName + "/" + unitName
                }
            }
            return UnitModel.UnitTemplate.createUnit(unitName, baseLevel + level, autoPromote = autoPromote)
        }


        /**
         * Sets the template, reinforce names, type, strategy, race and threat on a new party
         * before asking EconomyManager for the base level and weight, because both calls receive
         * this partly built party. An explicit weight replaces the economy weight. The second
         * createParty assigns info again, but setParam skips duplicates, so params are not
         * doubled.
         */
        fun createParty(dungeon: Dungeon?, playerParty: Party?, threat: EThreat = EThreat.Normal, partyType: EPartyType? = null, defaultRaceName: String? = null, autoPromote: Boolean = false, weight: Float? = null): Party{
            val party = Party()
            party.info = this
            party.reinforceInfo = reinforceInfo?.copy()
            partyType?.let { party.partyType = it }
            leaderStrategy?.let { party.aic.partyStrategy = it }
            this.defaultRaceName?.let { party.defaultRaceName = it }
            party.partyThreat = threat
            val baseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, party)
            return createParty(baseLevel, weight ?: EconomyManager.getEnemyPartyWeight(dungeon, playerParty, party), partyType, defaultRaceName, party, autoPromote)
        }

    }
}
