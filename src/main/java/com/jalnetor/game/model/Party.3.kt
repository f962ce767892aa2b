package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.generators.CardGenerator.CardSlot
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class Party: Model() {

    private val CARD_SIZE = 3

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

    val stats = HashMap<EStat, PartyStat>()
    val members = SnapshotArray<UnitModel>()

    val inventory = PartyInventory(this)

    private var cardSlots: Array<CardSlot>? = Array(CARD_SIZE) { CardSlot() }

    private var cards: ArrayList<ActionCard>? = null

    var membersBefore: com.badlogic.gdx.utils.Array<UnitModel>? = null

    var membersSelected: com.badlogic.gdx.utils.Array<UnitModel>? = null

    var membersTown: com.badlogic.gdx.utils.Array<UnitModel>? = null

    var loots: Array<String>? = null
    var hungryCounter = 0
    var exp = 0
    var expWeightSum = 0f
    var leader: UnitModel? = null
    var hostile: Boolean = false
    var partyType: EPartyType = EPartyType.Neutral

    private var info: PartyInformation? = null

    open class PartyStat(partyStat: EStat, owner: Party): Stat(partyStat) {
        val ownerParty: Party = owner

        override fun changed(init: Boolean, log: Boolean) {
            val statBefore = finalStat
            super.changed(init, false)
            val statAfter = finalStat

            // Only the player's party logs resource changes. The super call gets false so the
            // change is logged once, here, with the before and after values.
            if (Global.mc.getPlayerParty() == ownerParty) {
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, statType, statBefore, statAfter)
            }

            ownerParty.updateUI()
        }
    }

    constructor(leader: UnitModel): this() {
        addMember(leader, addToMembersBefore = true)
        leader.className?.let { Global.assets.unitClassMap.getOrNull(it) }?.setParty(this)
    }

    fun addBannerMan(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo?) {
        if (Randomizer.static.isInRatio(1f)) {
            // With 75% odds a party trait is tried first. If none is picked, a random dungeon
            // enemy aura is used instead.
            val traitOrNull = if (Randomizer.static.isInRatio(.75f)) info?.possibleTraits?.let { getRandom(it) } else null
            val auraOrNull = traitOrNull ?: dungeonInfo?.enemyAuraMap?.let { getRandom(it) }
            val race = findRaceName() ?: Global.assets.unitRaceMap["Kronasle"]
            val isGnome = race?.isA("Gnome") ?: true
            if (race != null) {
                val unit = UnitGenerator.createUnit(race.name + "/"
                        + if (isGnome) "GenericBannerSlave"
                        else if (partyType == EPartyType.Hostile) "GenericEvilBannerMan"
                        else "GenericBannerMan")
                unit?.let { unitM ->
                    auraOrNull?.let {
                        unitM[EInventorySlots.GEAR_MAIN_HAND]?.addPerk(it)
                        unitM.inventory?.getSlot(EInventorySlots.GEAR_MAIN_HAND)?.update()
                        // The banner man is added only when a trait or aura was picked. Otherwise
                        // the created unit is dropped.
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

    fun addLeaderAura(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo) {
        val traitOrNull = if (Randomizer.static.isInRatio(.75f)) info?.possibleTraits?.let { getRandom(it) } else null
        val auraOrNull = traitOrNull ?: dungeonInfo.enemyAuraMap?.let { getRandom(it) }
        val aura = PerkGenerator.createPerk(auraOrNull)
        aura?.let { leader?.addPerk(it) }
    }

    fun addEnemyTraitAndAura(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo) {
        val ratio = Difficulty.amount(EDifficultyElt.EnemyAuraOdd)
        if (Randomizer.static.isInPercent(ratio)) {
            addBannerMan(dungeonLevel, dungeonInfo)
        }
    }

    fun initCardSlots() {
        if (cardSlots == null) {
            cardSlots = Array(CARD_SIZE) { CardSlot() }
        }
    }

    fun addCard(newCard: ActionCard) {
        initCardSlots()
        if (cards == null) {
            cards = ArrayList()
        }

        // The first empty slot of the CARD_SIZE slots takes the card. When all slots are full, the
        // card goes to the overflow list.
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

    fun addCard(name: String) {
        CardGenerator.createCard(name)?.let { addCard(it) }
    }

    fun removeCard(card: ActionCard?) {
        if (card != null) {
            cardSlots?.forEach {
                if (it.card == card) { it.card = null }
            }
            // A card is taken out of both the slots and the overflow list.
            cards?.remove(card)
        }
    }

    fun resetCards() {
        cards?.let {
            cards?.forEach { it.usable = true }
            cardSlots?.forEach { it.card?.usable = true }
        }
    }

    fun addBasicCards() {
        // These card names must be creatable; a null result throws here.
        addCard(CardGenerator.createCard("move_object")!!)
        addCard(CardGenerator.createCard("move_object")!!)
        addCard(CardGenerator.createCard("heal")!!)
    }

    operator fun get(stat: EStat): PartyStat? {
        return stats[stat]
    }

    fun isLearnable(abilityInfo: SkillInfo): Boolean {
        members.forEach {
            if (it.satisfiesSchoolRequirement(abilityInfo)) {
                return true
            }
        }

        return false
    }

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
            // Adding partySize keeps the index non-negative when stepping backwards, e.g. 4
            // members, index 0, reverse: (0 - 1 + 4) % 4 = 3. When current is null or not a
            // member, the start is -1, so forward picks index 0 and reverse picks index size - 2.
            // An empty party skips the loop and returns null.
            nextModelID = (nextModelID + increment + partySize) % partySize
            val nextModel = members[nextModelID]
            if (nextModel.isInventoryOpenable && (!onlyActable || nextModel.canAct())) {
                return nextModel
            }
        }

        return null
    }

    fun getPartySize(gameMode: EGameMode = Global.gameMode): Int {
        // In Quest mode the size comes from the town's teleport count, not from members.
        return if (gameMode == EGameMode.Quest) {
            Global.mc.town.nMembersToTeleport
        } else {
            members.size
        }
    }

    fun getMeanLevel(): Int {
        var answer = 0
        members.forEach { myM ->
            answer += myM[EStat.LVL]
        }

        // This is integer division, and the max guards an empty party, e.g. levels 3, 4, 4 give 11
        // / 3 = 3.
        return answer / Math.max(1, members.size)
    }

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
     * The unit goes into the first empty entry among the first slotSize entries. slotSize must not
     * exceed the size set by initSelectedMembers.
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

    fun updateMembers(slotSize: Int) {
        membersSelected?.let { selectedM ->
            for (i in selectedM.withIndex()) {
                if (i.value != null) {
                    // Entries at or past slotSize are cleared, and so are entries that are no
                    // longer members.
                    if (i.index >= slotSize) {
                        membersSelected?.set(i.index, null)
                    } else if (members == null || !members.contains(i.value!!)) {
                        membersSelected?.set(i.index, null)
                    }
                }
            }
        }
    }

    fun reserveAndSetMembersToQuest() {
        // Logging stays paused for the whole member swap and resumes only at the end.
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

        membersSelected?.forEach { addMember(it, generateID = false) }
        LogManager.resumeLogging()
    }

    fun restoreMembersFromTown() {
        LogManager.stopLogging()

        membersTown?.let { membersT ->
            if (membersT.size > 0) {
                val remainingMembers = ArrayList<UnitModel>()
                // Every current member is removed. Living non-summon units that were not in the
                // town list are kept aside and re-added after the town members, so town members
                // come first in order.
                val memberItems = members.begin()
                for (myM in memberItems) {
                    myM?.let { myModel ->
                        removeMember(myModel, false)
                        if (!myModel.isDead() && myModel.summonedType != ESummonType.Summon) {
                            // The second argument makes this an identity comparison. Units that
                            // came from the town list are left out here because the town loop
                            // below adds them back.
                            if (membersTown?.contains(myModel, true) != true) {
                                remainingMembers.add(myModel)
                            }
                        }
                    }
                }
                members.end()

                membersTown?.forEach { memberBefore ->
                    val summoner = memberBefore.summoner
                    // Dead town members are not restored, and neither are familiars whose summoner
                    // is dead.
                    if (!memberBefore.isDead() &&
                            !(memberBefore.summonedType == ESummonType.Familiar && summoner != null && summoner.isDead())) {
                        addMember(memberBefore, fromTown = true, generateID = false, log = false)
                    }
                }

                remainingMembers.forEach { remainingMember ->
                    addMember(remainingMember)
                }
            }
        }

        // The town list is cleared even when it was empty, so a later restore finds nothing to
        // bring back.
        membersTown?.clear()
        LogManager.resumeLogging()
    }

    fun getMostPreciousItemSlot(typeFunc: ((ItemModel) -> Boolean)? = null): Slot? {
        // This copies the party inventory slots, so adding member slots below leaves
        // inventory.slots unchanged.
        val slots: com.badlogic.gdx.utils.Array<Slot> = com.badlogic.gdx.utils.Array(inventory.slots)

        members.forEach { memberM ->
            if (!memberM.isGuest() && !memberM.temporal) {
                memberM.inventory?.slots?.forEach { slot ->
                    slots.add(slot)
                }
            }
        }

        val candidateItemSlots = ArrayList<Slot>()
        slots.forEach { slot ->
            if (slot.itemModel != null && (typeFunc == null || typeFunc(slot.itemModel!!))) {
                // Only grades above Rare qualify. An item with no grade counts as Normal and is
                // skipped.
                if ((slot.itemModel?.weaponGrade ?: ItemModel.EWeaponGrade.Normal) > ItemModel.EWeaponGrade.Rare) {
                    candidateItemSlots.add(slot)
                }
            }
        }

        // Sorting by negated ordinal puts the highest grade first. With equal grades, party
        // inventory slots come before member slots. The result is null when nothing qualifies.
        return candidateItemSlots.sortedBy { -(it.itemModel?.weaponGrade?.ordinal ?: 0) }.getOrNull(0)
    }

}
