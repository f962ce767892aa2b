/*
 * Builds QuestNode.QuestInfo trees for shrine, hire, reward, invasion and filler encounters, and
 * places finished quests into rooms. Each create function fills a root QuestInfo with a fixed
 * choices array. Each choice carries result strings in slash-separated form, with tokens between #
 * signs passed through unchanged. setQuest turns a QuestInfo into a QuestNode through createQuest,
 * puts any device, item or item shrine on a free floor, adds the quest's parties to the room, and
 * links the quest back to its party and the room's primary model. The shared nr randomizer and the
 * ShrineResult effect entries are the only state the object holds.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.NonRepeatRandomizer
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getWeightedRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.devices.ItemShrineModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.quest.BattleCondition
import com.jalnetor.game.quest.QuestNode

object QuestGenerator {
    /**
     * Object-level state used only by createFillerQuestInfo, which calls reset() right before each
     * next(). A next() value of 0 or 1 picks one exchange direction, and any other value picks the
     * opposite one.
     */
    var nr = NonRepeatRandomizer(3)

    /**
     * The root offers two choices: "activate", which applies one positive and one negative shrine
     * effect and then RemoveRoomType, and a link to "choice_none". The positive pool falls back in
     * three stages: the dungeon's own names, then the "default" dungeon info, then every positive
     * result. Each stage keeps only the effects that pass checkCondition. The negative pool falls
     * back the same way but without condition checks.
     */
    fun createShrineQuestInfo(dungeon: Dungeon, dungeonInfo: Dungeon.DungeonInfo, level: Int, deterministic: Boolean = true): QuestNode.QuestInfo {
        val questInfo = QuestNode.QuestInfo()
        questInfo.questBehaviour = QuestNode.EQuestBehaviour.ChoiceContinuous
        questInfo.deviceName = "shrine_statue"
        questInfo.name = "shrine_quest"

        val choices = Array<QuestNode.QuestInfo?>(2){null}
        val enemyInfoResult: QuestNode.QuestInfo = QuestNode.QuestInfo()
        enemyInfoResult.name = "activate"

        var ss: List<ShrineResult>? = null
        val positiveNames = dungeonInfo.positiveShrineEffects
        if (positiveNames != null) {
            // Unknown names map to null. The "== true" filter drops both the nulls and the failing
            // conditions, so filterNotNull here only narrows the type.
            ss = positiveNames.map { Global.assets.positiveShrineResultsMap.getOrNull(it) }.filter { it?.checkCondition(dungeon) == true }.filterNotNull().toList()
        }

        // An empty list counts as missing, so a dungeon whose listed effects all fail their
        // conditions still falls back to the defaults.
        if (ss == null || ss.isEmpty()) {
            ss = Global.assets.dungeonInfoMap.get("default")?.positiveShrineEffects?.map {
                Global.assets.positiveShrineResultsMap.getOrNull(it)
            }?.filter { it?.checkCondition(dungeon) == true }?.filterNotNull()?.toList()
        }

        // Last resort: every registered positive effect that passes its conditions, whatever the
        // dungeon lists.
        if (ss == null || ss.isEmpty()) {
            ss =
                Global.assets.positiveShrineResultsMap.values().filter { it?.checkCondition(dungeon) == true }
                    .filterNotNull().toList()
        }


        var ll: List<ShrineResult>? = null
        val negativeNames = dungeonInfo.negativeShrineEffects
        if (negativeNames != null) {
            ll = negativeNames.map { Global.assets.negativeShrineResultsMap.getOrNull(it) }.filterNotNull().toList()
        }

        if (ll == null || ll.isEmpty())
            ll = Global.assets.dungeonInfoMap.get("default")?.negativeShrineEffects?.map {
                Global.assets.negativeShrineResultsMap.getOrNull(it)
            }?.filterNotNull()?.toList()

        if (ll == null || ll.isEmpty())
            ll = Global.assets.negativeShrineResultsMap.values().filterNotNull().toList()

        var lList = ll
        // By this point ss has been assigned a non-null list in at least one branch, so the
        // weighted pick works on a List<ShrineResult>.
        val randomPositive = ss.getWeightedRandom()

        // Each toFilter entry is a name prefix. A positive with toFilter ["X"] removes negatives
        // named "X1" or "XY", so a positive can rule out negatives that clash with it.
        for (s in randomPositive.toFilter) {
            lList = lList?.filter { !it.name.startsWith(s) }
        }

        var randomNegative: ShrineResult? = null
        // Keeps only the negatives that isInLevel accepts for the chosen positive's maxLevel.
        lList = lList?.filter { it.isInLevel(randomPositive.maxLevel) }
        // If the prefix and level filters leave nothing, the pick falls back to the unfiltered ll
        // through pickOneLevelOf, and the prefix exclusions no longer apply.
        if ((lList?.size ?: 0) > 0)
            randomNegative = lList?.let { it.getWeightedRandom() }
        else
            randomNegative = ll.pickOneLevelOf(randomPositive.maxLevel)

        // randomPositive has a non-null type, so only a missing negative can skip this. In that
        // case "activate" has no result but is still deleted from its parent.
        if (randomPositive != null && randomNegative != null) {
            // Deterministic mode puts both effects and RemoveRoomType in one result array.
            // Otherwise results holds two single-effect arrays and result keeps only
            // RemoveRoomType.
            if (deterministic)
                enemyInfoResult.result = arrayOf(randomPositive.str, randomNegative.str, "RemoveRoomType")
            else {
                enemyInfoResult.results = arrayOf(arrayOf(randomPositive.str), arrayOf(randomNegative.str))
                enemyInfoResult.result = arrayOf("RemoveRoomType")
            }
        }
        enemyInfoResult.deleteFromParent = true
        choices[0] = enemyInfoResult

        val enemyInfoNone = QuestNode.QuestInfo()
        enemyInfoNone.link = "choice_none"
        choices[1] = enemyInfoNone
        questInfo.choices = choices

        return questInfo
    }

    /**
     * Hire offer with three choices: show the unit's info, hire (pay gold, hire the enemy leader,
     * remove the room type), or link to "choice_none".
     */
    fun createMercQuestInfo(ownerName: String): QuestNode.QuestInfo {
        val questInfo = QuestNode.QuestInfo()
        questInfo.ownerName = ownerName
        questInfo.name = "choice_hire"
        questInfo.genericQuestName = "generic_hire_quest"
        val choices = Array<QuestNode.QuestInfo?>(3){null}

        val enemyInfoResult = QuestNode.QuestInfo()
        enemyInfoResult.name = "choice_unit_info"
        enemyInfoResult.noResultInfo = true
        enemyInfoResult.result = arrayOf("ShowUnitInfo")
        choices[0] = enemyInfoResult

        val enemyInfoHire = QuestNode.QuestInfo()
        enemyInfoHire.name = "choice_hire"
        val template = Global.assets.getUnitTemplate(ownerName)
        // The price is negated and appended to the path. A basePrice of 120 gives
        // "Resource/Allies/Gold/-120", and a missing template gives "-50".
        enemyInfoHire.result = arrayOf("Resource/Allies/Gold/" + -(template?.basePrice?:50), "Hire/EnemyLeader", "RemoveRoomType")
        choices[1] = enemyInfoHire

        val enemyInfoNone = QuestNode.QuestInfo()
        enemyInfoNone.link = "choice_none"
        choices[2] = enemyInfoNone

        questInfo.choices = choices
        return questInfo
    }

    /**
     * The given results sit on the root itself, and createQuest runs at once. The caller gets the
     * QuestInfo back, not the QuestNode.
     */
    fun createRewardQuestInfo(dungeon: Dungeon, playerParty: Party?, results: Array<String>): QuestNode.QuestInfo {
        val questInfo = QuestNode.QuestInfo()
        questInfo.name = "reward_quest"
        questInfo.result = results
        questInfo.createQuest(dungeon, playerParty)
        return questInfo
    }

    /**
     * The invasion grows with the world's invasion count m and its worldDifficulty. A missing
     * world counts as m = 0 and difficulty 1.
     */
    fun createInvasionQuestInfo(): QuestNode.QuestInfo {
        val m = Global.mc.world?.invasionN?:0
        val worldLevel = Global.mc.world?.worldDifficulty?:1
        val questInfo = QuestNode.QuestInfo()
        questInfo.name = "invasion"
        questInfo.allowDuplication = true

        questInfo.result = arrayOf("AddQuestToGuild/ / /5")

        questInfo.type = World.DungeonNode.EQuestType.Invasion
        val dungeonInfo = World.DungeonNode()
        dungeonInfo.questType = World.DungeonNode.EQuestType.Invasion
        dungeonInfo.dungeonBiomeType = World.EDungeonBiomeType.Ruin
        // Worked values: m = 0 gives 2, m = 3 gives 8, and any m of 5 or more gives 12.
        dungeonInfo.difficultyMod = 2 + m.coerceIn(0, 5)*2
        // Worked values: worldLevel 10 and m = 2 give 6 + 2 + 2 = 10. The ceiling is 6 + 5 + 4 =
        // 15.
        dungeonInfo.defaultPartySize = 6+(worldLevel/4).coerceIn(0, 5) + m.coerceIn(0, 4)
        dungeonInfo.dungeonRewards = arrayOf("InvasionN")
        dungeonInfo.defeatResults = arrayOf("GameOver")
        dungeonInfo.roomTemplateNames = arrayOf("#TOWN_ENTRANCE#")
        dungeonInfo.length = 1

        // Worked values: worldLevel 10 and m = 3 give 3 + 2 + 1 = 6 enemy parties. The cap is 3 +
        // 3 + 2 = 8.
        val enemies = 3 + (worldLevel/4).coerceIn(0, 3) + (m/2).coerceIn(0, 2)

        // A random biome supplies the hostile party names. A missing entry or missing name list
        // falls back to "HumanPartyHostile1".
        val info = Global.assets.dungeonInfoMap.get(pick(arrayOf("forest", "ruin", "cavern",
            "catacomb", "snow_mountain", "desert", "river_side")))
        val firstEnemy = info?.hostilePartyNames?.let { it.pickOneLevelOf(worldLevel) }?:"HumanPartyHostile1"
        // The first party's name gets a direction name appended ("NORTH", "EAST" or "WEST"). SOUTH
        // is never chosen.
        val choiceInvasion = firstEnemy+""+pick(arrayOf(ModelDir.NORTH, ModelDir.EAST, ModelDir.WEST)).name
        // Only index 0 carries the direction suffix. The other entries are drawn independently at
        // the same level, so names can repeat.
        dungeonInfo.enemyPartyNames = Array(enemies){if(it == 0) choiceInvasion else info?.hostilePartyNames?.let { it.pickOneLevelOf(worldLevel) }?:"HumanPartyHostile1"}
        questInfo.questDungeonInfo = dungeonInfo
        return questInfo
    }

    /**
     * The root offers three choices: a bribe or exchange, show party info, and a link to
     * "choice_fight" (hostile) or "choice_none" (neutral). The party comes from the dungeon's
     * hostile or neutral names for this level. Every battle allows fleeing, and party 0 surrenders
     * under a set condition.
     */
    fun createFillerQuestInfo(dungeonInfo: Dungeon.DungeonInfo, level: Int, hostile: Boolean = true, threat: Party.PartyInformation.EThreat = Party.PartyInformation.EThreat.Normal): QuestNode.QuestInfo {
        val questInfo = QuestNode.QuestInfo()
        if (hostile) {
            questInfo.name = "hostile_filler"
            questInfo.partyType = Party.EPartyType.Hostile
        }
        else {
            questInfo.name = "neutral_filler"
            questInfo.partyType = Party.EPartyType.Neutral
        }
        questInfo.questBehaviour = QuestNode.EQuestBehaviour.ChoiceContinuous
        questInfo.rearrangeUnitPositions = true
        val choices = Array<QuestNode.QuestInfo?>(3){null}

        val enemyInfoResult = QuestNode.QuestInfo()
        if (!hostile)
            enemyInfoResult.deleteFromParent = true
        if (hostile) {
            // Half of hostile encounters offer a bribe: gold moves from the allies to the enemy.
            if (Randomizer.static.isInRatio(0.5f)) {
                enemyInfoResult.name = "give_bribe"
                enemyInfoResult.deleteFromParent = true
                enemyInfoResult.result = arrayOf("Resource/FromAllyToEnemy/Gold/#Bribe#")
            } else {
                enemyInfoResult.name = "exchange"
                enemyInfoResult.deleteFromParent = true
                nr.reset()

                // nextInt(4) gives 1 or 2 half the time, which offers an item for gold. The values
                // 0 and 3 fall to the resource swap below.
                when (Randomizer.static.nextInt(4)) {
                    1, 2 -> {
                        enemyInfoResult.result = arrayOf(
                            "Resource/FromAllyToEnemy/Gold/#ByItemHostile#",
                            pick(
                                arrayOf(
                                    "Item/Allies/#ITEM_FOR_DUNGEON#/#MAGIC_ITEM#",
                                    "Item/Allies/#BOOK_FOR_DUNGEON#",
                                    "Item/Allies/#BOOK_FOR_DUNGEON#"
                                )
                            )
                        )
                    }
                    else -> {
                        // Values 0 or 1 trade gold for soul, and any other value trades soul for
                        // gold.
                        when (nr.next()) {
                            0, 1 -> {
                                enemyInfoResult.result = arrayOf(
                                    "Resource/FromAllyToEnemy/Gold/#ForDungeon#",
                                    "Resource/Allies/Soul/#ForDungeon#"
                                )
                            }
                            else -> {
                                enemyInfoResult.result = arrayOf(
                                    "Resource/FromAllyToEnemy/Soul/#ForDungeon#",
                                    "Resource/Allies/Gold/#ForDungeon#"
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Neutral exchanges are already set to delete from the parent by the check above.
            // Their item pool also includes a card.
            enemyInfoResult.name = "exchange"
            nr.reset()

            when (Randomizer.static.nextInt(4)) {
                1, 2 -> {
                    enemyInfoResult.result = arrayOf(
                        "Resource/FromAllyToEnemy/Gold/#ByItem#",
                        pick(
                            arrayOf(
                                "Item/Allies/#ITEM_FOR_DUNGEON#/#MAGIC_ITEM#",
                                "Item/Allies/#BOOK_FOR_DUNGEON#",
                                "Item/Allies/#BOOK_FOR_DUNGEON#",
                                "Item/Allies/#CARD_FOR_DUNGEON#"
                            )
                        )
                    )
                }
                else -> {
                    when (nr.next()) {
                        0, 1 -> {
                            enemyInfoResult.result = arrayOf(
                                "Resource/FromAllyToEnemy/Gold/#ForDungeon#",
                                "Resource/Allies/Soul/#ForDungeon#"
                            )
                        }
                        else -> {
                            // Same trade as the hostile branch (pay soul, get gold), with the two
                            // entries in the other order.
                            enemyInfoResult.result = arrayOf(
                                "Resource/Allies/Gold/#ForDungeon#",
                                "Resource/FromAllyToEnemy/Soul/#ForDungeon#"
                            )
                        }
                    }
                }
            }
        }
        choices[0] = enemyInfoResult

        val enemyInfoResultShowInfo = QuestNode.QuestInfo()
        enemyInfoResultShowInfo.name = "show_party_info"
        enemyInfoResultShowInfo.noResultInfo = true
        enemyInfoResultShowInfo.result = arrayOf("ShowPartyInfo")
        choices[1] = enemyInfoResultShowInfo

        val enemyInfoLink = QuestNode.QuestInfo()
        enemyInfoLink.link = if (hostile) "choice_fight" else "choice_none"
        choices[2] = enemyInfoLink

        questInfo.choices = choices
        questInfo.partyThreat = threat
        if (hostile) {
            // Overrides the ChoiceContinuous set earlier, so only neutral quests keep it.
            questInfo.questBehaviour = QuestNode.EQuestBehaviour.ForceContinuous

            // The result is null when the dungeon lists no names of this kind.
            questInfo.partyName = dungeonInfo.hostilePartyNames?.let { it.pickOneLevelOf(level) }
        } else {
            questInfo.questBehaviour = QuestNode.EQuestBehaviour.ChoiceContinuous

            questInfo.partyName = dungeonInfo.neutralPartyNames?.let { it.pickOneLevelOf(level) }
        }
        val battleInfo = BattleCondition.BattleInfo()
        battleInfo.addSurrenderRuntime = true
        battleInfo.allowFlee = true
        // The single condition applies to party index 0. Its surrender test joins three clauses
        // with '&' (allies alive above 75, party members below 34, leader alive), and a surrender
        // removes the quest.
        val winLoseConditions = Array<BattleCondition.WinLoseCondition.WinLoseConditionInfo?>(1){null}
        var wlc = BattleCondition.WinLoseCondition.WinLoseConditionInfo()
        wlc.partyIndex = 0
        wlc.surrenderCondition = "LiveMoreThan/Allies/ /75&LiveLessThan/PartyMembers/ /34&IsAlive/Leader/ / "
        wlc.surrenderResults = arrayOf("RemoveQuest")
        winLoseConditions[0] = wlc
        // Slot 0 was filled just above, so requireNoNulls passes and yields the non-null array
        // type the field needs.
        battleInfo.winLoseConditions = winLoseConditions.requireNoNulls()
        questInfo.battleInfo = battleInfo

        return questInfo
    }

    /**
     * Looks the quest up by name and returns null when no QuestInfo is registered under it.
     */
    fun setQuest(questName: String, dungeon: Dungeon, playerParty: Party?, room: Room, dungeonLevel: Int, simulation: Boolean): QuestNode? {
        val questInfo = Global.assets.getQuestInfo(questName)
        if (questInfo != null) {
            return setQuest(questInfo, dungeon, playerParty, room, dungeonLevel, simulation)
        }
        return null
    }

    /**
     * Returns null when a required device, item or shrine finds no usable floor. In simulation
     * mode, ordinary devices are not placed and parties are not put on the floor, but the parties
     * are still recorded in room.parties.
     */
    fun setQuest(questInfo: QuestNode.QuestInfo, dungeon: Dungeon, playerParty: Party?, room: Room, dungeonLevel: Int, simulation: Boolean): QuestNode? {
        var equipped = false
        var item: ItemModel? = null
        var missile: UnitModel? = null

        // Passes a copy of the room's coord, so the quest does not share the room's Coord object.
        val quest = questInfo.createQuest(dungeon, playerParty, true, coord = Coord(room.coord), dungeonLevel = dungeonLevel)

        if (questInfo.deviceName != null) {
            // Item shrine: the token at index 1 of the split device name is first tried as an item
            // template at elite level, and failing that as an ability name for a BookModel.
            if (questInfo.deviceName!!.startsWith("#ITEMSHRINE")) {
                val item = questInfo.deviceName!!.split( *charArrayOf() ).getOrNull(1)
                if (item != null) {
                    val itemModel = Global.assets.getItemTemplate(item)?.createItem(
                        EconomyManager.getEliteItemLevel(
                            dungeonLevel
                        )
                    )
                    // Candidate floors from getEmptyFloorsFromCenter(10, false). The first floor
                    // that does not partition the room wins.
                    val floors = room.getEmptyFloorsFromCenter(10, false)
                    val itemShrine = ItemShrineModel()
                    if (itemModel != null) {
                        itemShrine.itemModel = itemModel
                    } else {
                        val abilityInfo = Global.assets.getAbilityInfo(item)
                        if (abilityInfo != null) {
                            itemShrine.itemModel = BookModel(abilityInfo.name)
                        }
                    }
                    for (floor in floors) {
                        if (!RoomGenerator.isRoomPartitioned(floor.xx, floor.yy, room)) {
                            room.setUnit(itemShrine, floor)
                            quest.owner = itemShrine
                            room.primaryModel = itemShrine
                            equipped = true
                            break
                        }
                    }
                    // Item shrines are placed even during simulation, and the quest is dropped if
                    // no floor fits.
                    if (!equipped) {
                        return null
                    }
                }
            }
            else {
                // The device name resolves in order: obstacle, then item template, then device
                // unit.
                missile = UnitGenerator.createObstacle(questInfo.deviceName!!, dungeonLevel)
                if (missile == null) {
                    val itemTemplate = Global.assets.getItemTemplate(questInfo.deviceName!!)
                    if (itemTemplate != null) {
                        item = itemTemplate.createItem(EconomyManager.getEliteItemLevel(dungeonLevel))
                    } else {
                        missile = UnitGenerator.createDeviceOfVU(questInfo.deviceName!!)
                    }
                }
                val floors = room.getEmptyFloorsFromCenter(10, false)
                if (!simulation) {
                    // the device goes on the first floor that does not partition the room
                    for (floor in floors) {
                        if (!RoomGenerator.isRoomPartitioned(floor.xx, floor.yy, room)) {
                            if (missile != null) {
                                room.setUnit(missile, floor)
                                equipped = true
                            } else if (item != null) {
                                room.setItem(item, floor)
                                equipped = true
                            }
                            break
                        }
                    }
                    if (!equipped) {
                        return null
                    }
                }
                // Set even in simulation. When only an item was placed, owner and primaryModel
                // become null.
                quest.owner = missile
                room.primaryModel = missile
            }
        }

        if (quest.parties != null) {
            for (party in quest.parties!!) {
                if (!simulation)
                    RoomGenerator.addPartyToRoom(room, party)
                room.parties.add(party)
                // Parties are always made non-hostile here. NEUTRAL_EVENT and HOSTILE_EVENT rooms
                // force the party type, and other room types keep whatever createQuest set.
                party.hostile = false
                if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.NEUTRAL_EVENT) {
                    party.partyType = Party.EPartyType.Neutral
                }
                else if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.HOSTILE_EVENT) {
                    party.partyType = Party.EPartyType.Hostile
                }
            }
        }
        // Back-links let the party and the room's primary model reach the quest before the
        // activation icons are set.
        quest.primaryParty?.quest = quest
        room.primaryModel?.quest = quest
        quest.owner?.setActivationIcon()
        quest.primaryParty?.leader?.setActivationIcon()
        return quest
    }

    /**
     * Places the hire quest's owner on the nearest empty floor, next to coord if one is given,
     * otherwise near the centre. Returns null when the quest has no owner. first() throws if no
     * empty floor is found.
     */
    fun setHireQuest(dungeon: Dungeon, playerParty: Party?, unitName: String, room: Room, coord: Coord? = null): QuestNode? {
        val q = createMercQuestInfo(unitName)
        val quest = q.createQuest(dungeon, playerParty, true)
        val owner: UnitModel? = quest.owner
        if (owner != null) {
            // Merc traits are added before the unit is placed in the room.
            MercTraitAdder.addMercTraits(owner)
            val floor: FloorModel
            if (coord != null) {
                floor = room.getEmptyFloorsFrom(coord.xx, coord.yy, 1, true, true).first()
            } else {
                floor = room.getEmptyFloorsFromCenter(1, true).first()
            }
            room.setUnit(owner, floor)
            room.primaryModel = owner
            room.primaryModel?.quest = quest
            return quest
        }
        return null
    }

    /**
     * A shrine effect entry. level and maxLevel set the LevelConstraint range, str is the result
     * string put into the quest, toFilter lists the negative-name prefixes it excludes, and
     * conditions are checked against the dungeon.
     */
    class ShrineResult(name: String, level: Int, maxLevel: Int, str: String, vararg toFilter: String) : LevelConstraint() {
        /**
         * No-argument form: empty name and str, level range 1 to 1, no filters.
         */
        constructor() : this("", 1, 1, "")

        var name = name
        var str = str
        /**
         * The vararg is copied into an Array<String> property so it can be reassigned later.
         */
        var toFilter = toFilter.toList().toTypedArray()
        var conditions: Array<String>? = null

        init {
            minLevel = level
            this.maxLevel = maxLevel
        }

        /**
         * Every condition of the form "Key/Value" must hold. Entries without '/' and unknown keys
         * or values are ignored, and null conditions pass. Example: "TemperatureIsNot/Hot" fails
         * in a Hot dungeon, while "TemperatureIs/Cold" fails in any dungeon that isn't Cold.
         */
        fun checkCondition(dungeon: Dungeon): Boolean {
            conditions?.let {
                for (s in it) {
                    if (s.contains('/')) {
                        val ss = s.split('/')
                        ss.getOrNull(0)?.let { s1 ->
                            when(s1) {
                                "TemperatureIsNot" -> {
                                    val s2 = ss.getOrNull(1)
                                    if (s2 == "Hot") {
                                        if (dungeon.defaultTemperature == Room.ETemperature.Hot)
                                            return false
                                    }
                                    else if (s2 == "Cold") {
                                        if (dungeon.defaultTemperature == Room.ETemperature.Cold)
                                            return false
                                    }
                                }
                                "TemperatureIs" -> {
                                    val s2 = ss.getOrNull(1)
                                    if (s2 == "Hot") {
                                        if (dungeon.defaultTemperature != Room.ETemperature.Hot)
                                            return false
                                    }
                                    else if (s2 == "Cold") {
                                        if (dungeon.defaultTemperature != Room.ETemperature.Cold)
                                            return false
                                    }
                                }
                                "WeatherIs" -> {
                                    val s2 = ss.getOrNull(1)
                                    if (s2 == "Pour") {
                                        if (dungeon.pourType == Dungeon.DungeonInfo.EPourType.None)
                                            return false
                                    }
                                    else if (s2 == "Clear") {
                                        if (dungeon.pourType != Dungeon.DungeonInfo.EPourType.None)
                                            return false
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true
        }
    }
}
