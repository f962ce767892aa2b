/*
 * Keeps the pending rewards of a battle or dungeon in one shared singleton and builds the item
 * rewards for dungeons, bosses and abyssal gates. computeReward clears the totals and then fills
 * gold, per-member XP and up to five reward item slots from the defeated enemy parties, choosing a
 * branch by room type and game mode. giveReward later applies those totals to a party and clears
 * them again, so the two calls must happen in that order and against the same member order. The
 * abyssal and final-boss branches instead fill abyssalRewardChoices with three Reward options for
 * the player to pick from. Other helpers place a one-off treasure chest or boss item in a room and
 * mark the dungeon so this happens once.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pickAmong
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.TresureChest
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView

import ktx.collections.set

/**
 * Every field is global mutable state, so a second computeReward before giveReward overwrites the
 * first result's totals.
 */
object RewardGenerator {
    /**
     * Summed over every enemy party in computeReward, then added to the party's gold by giveReward
     * when it is nonzero.
     */
    var goldReward = 0
    /**
     * Filled only in simulation runs, as the sum of sellPrice over all reward slots; reset by
     * clear.
     */
    var itemSellValueSum = 0
    /**
     * Along with soulReward and foodReward below, added to the party by giveReward only when
     * nonzero, and reset by clear.
     */
    var manaReward = 0
    var soulReward = 0
    var foodReward = 0
    var xpReward = 0
    /**
     * Passed to the world's addWorldDifficulty by giveReward when nonzero.
     */
    var worldDifficultyResult = 0
    /**
     * Holds one entry per biome, starting at 0. giveReward calls increaseDungeonExplorationRate
     * for every nonzero entry, and clear sets each entry back to 0.
     */
    var explorationRates = OrderedMap<World.EDungeonBiomeType, Int>().apply {
        World.EDungeonBiomeType.values().forEach {
            this[it] = 0
        }
    }
    /**
     * Indexed by a member's position in playerParty.members. Every write checks the index, so
     * members at position 30 or above never receive XP.
     */
    var memberXpReward = Array<Int>(30) { 0 }
    /**
     * Five slots that setItem fills first-empty-first. clear never empties them: a slot is emptied
     * only when giveReward delivers its item, so an undelivered item stays for the next call.
     */
    var rewardItems: Array<Slot> = Array(5) {
        Slot()
    }
    /**
     * Run at the floor where a boss treasure chest is placed, in setADungeonModeBossReward.
     */
    val itemEffectAbility = Ability("legendary_item_effect")
    var mvp: UnitModel? = null
    /**
     * Replaced on each create*Rewards call. clear does not reset it.
     */
    var abyssalRewardChoices: List<Reward>? = null

    /**
     * Gives the party every offered choice that carries an item slot whose item is not a
     * BookModel, so more than one choice can be granted and book rewards are never auto-picked.
     */
    fun autoPickAbyssalReward(party: Party) {
        abyssalRewardChoices?.forEach {
            if (it.itemSlot != null && it.itemSlot?.itemModel !is BookModel)
                it.giveResultTo(party)
        }
    }

    /**
     * Resets the numeric totals, per-member XP, exploration rates and mvp. It leaves rewardItems
     * and abyssalRewardChoices as they are.
     */
    fun clear() {
        goldReward = 0
        itemSellValueSum = 0
        manaReward = 0
        soulReward = 0
        foodReward = 0
        xpReward = 0
        worldDifficultyResult = 0
        for (i in memberXpReward.indices)
            memberXpReward[i] = 0
        World.EDungeonBiomeType.values().forEach {
            explorationRates[it] = 0
        }
        mvp = null
    }

    /**
     * The bonuses come from the current difficulty setting and fall back to 0f when none is set.
     * pickAmong is given 3 and the nine option factories, and each picked factory is invoked to
     * build the Reward that is stored.
     */
    fun createAbyssalRewards(dungeonDifficulty: Int) {
        val itemBonus = Global.mc.diffiSetting?.itemBonus() ?: 0f
        val expGoldBonus = Global.mc.diffiSetting?.expGoldBonus() ?: 0f
        abyssalRewardChoices =
            pickAmong(3,
                AbyssalRewardOption1,
                AbyssalRewardOption2,
                AbyssalRewardOption3(itemBonus, dungeonDifficulty),
                AbyssalRewardOption4(itemBonus, dungeonDifficulty),
                AbyssalRewardOption5(expGoldBonus),
                AbyssalRewardOption6,
                AbyssalRewardOption7,
                AbyssalRewardOption8,
                AbyssalRewardOption9(expGoldBonus),
            ).map { it.invoke() }
    }

    /**
     * Works like createAbyssalRewards with seven final-boss options, each built from the dungeon
     * difficulty and with no difficulty-setting bonus.
     */
    fun createFinalBossRewards(dungeonDifficulty: Int) {
        abyssalRewardChoices =
            pickAmong(3,
                FinalBossRewardOption1(dungeonDifficulty),
                FinalBossRewardOption2(dungeonDifficulty),
                FinalBossRewardOption3(dungeonDifficulty),
                FinalBossRewardOption4(dungeonDifficulty),
                FinalBossRewardOption5(dungeonDifficulty),
                FinalBossRewardOption6(dungeonDifficulty),
                FinalBossRewardOption7(dungeonDifficulty),
            ).map { it.invoke() }
    }

    /**
     * Draws three of the thirteen abyssal boss options. Only option 10 takes the exp/gold bonus,
     * and four options take the dungeon difficulty.
     */
    fun createAbyssalBossRewards(dungeonDifficulty: Int) {
        val itemBonus = Global.mc.diffiSetting?.itemBonus() ?: 0f
        val expGoldBonus = Global.mc.diffiSetting?.expGoldBonus() ?: 0f
        abyssalRewardChoices =
            pickAmong(3,
                AbyssalBossRewardOption1,
                AbyssalBossRewardOption2,
                AbyssalBossRewardOption3(dungeonDifficulty),
                AbyssalBossRewardOption4(dungeonDifficulty),
                AbyssalBossRewardOption5,
                AbyssalBossRewardOption6,
                AbyssalBossRewardOption7(dungeonDifficulty),
                AbyssalBossRewardOption8(dungeonDifficulty),
                AbyssalBossRewardOption9,
                AbyssalBossRewardOption10(expGoldBonus),
                AbyssalBossRewardOption11,
                AbyssalBossRewardOption12,
                AbyssalBossRewardOption13,
            ).map { it.invoke() }
    }

    /**
     * Builds one boss item, or null. doAmong gets the gear-or-book block with weight 4 and the
     * scroll block with weight 2, and each block writes itemReward, which is returned after
     * doAmong finishes.
     */
    fun createBossReward(): ItemModel? {
        val dungeon = Global.mc.currentDungeon
        // Without a current dungeon, the difficulty defaults to 1.
        var dungeonDifficulty = dungeon?.dungeonDifficulty ?: 1
        Global.mc.currentRoom

        var itemReward: ItemModel? = null

        doAmong(
            4/*significance*/ to {
                // nextInt(15) yields 0 to 14. 0 is a soul-bound mask and 1 to 3 are soul-bound
                // body, off-hand and main-hand gear, all at difficulty + 2. 4 to 13 are fixed stat
                // or mastery skill books, and 14 falls to the else branch.
                itemReward = when (Randomizer.static.nextInt(15)) {
                    0 -> getSoulBoundMask(dungeonDifficulty)
                    1 -> {
                        val model: ItemModel? =
                            Global.assets.getItemModelForDifficulty(
                                UnitInventory.EInventorySlots.GEAR_BODY,
                                dungeonDifficulty + 2,
                                false,
                                true
                            )
                        if (model != null) {
                            // Only a found model is marked soul-bound. A missing asset leaves
                            // itemReward null, so the boss gives nothing.
                            model.soulBound = true
                            model
                        } else null
                    }

                    2 -> {
                        val model: ItemModel? =
                            Global.assets.getItemModelForDifficulty(
                                UnitInventory.EInventorySlots.GEAR_OFF_HAND,
                                dungeonDifficulty + 2,
                                false,
                                true
                            )
                        if (model != null) {
                            model.soulBound = true
                            model
                        } else null
                    }

                    3 -> {
                        val model: ItemModel? =
                            Global.assets.getItemModelForDifficulty(
                                UnitInventory.EInventorySlots.GEAR_MAIN_HAND,
                                dungeonDifficulty + 2,
                                false,
                                true
                            )
                        if (model != null) {
                            model.soulBound = true
                            model
                        } else null
                    }

                    // The ability id is "s_" plus the enum name. If no such ability info exists,
                    // the result is null. The book level is getSkillBookLvl(difficulty + 2), for
                    // example difficulty 3 gives getSkillBookLvl(5).
                    4 -> Global.assets.getAbilityInfo("s_${EStat.CON.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    5 -> Global.assets.getAbilityInfo("s_${EStat.INT.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    6 -> Global.assets.getAbilityInfo("s_${EStat.AGI.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    7 -> Global.assets.getAbilityInfo("s_${EStat.CHA.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    8 -> Global.assets.getAbilityInfo("s_${EStat.DEX.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    9 -> Global.assets.getAbilityInfo("s_${EStat.CHA.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    10 -> Global.assets.getAbilityInfo("s_${EStat.WEAPON_MASTERY.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    11 -> Global.assets.getAbilityInfo("s_${EStat.SHIELD_MASTERY.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    12 -> Global.assets.getAbilityInfo("s_${EStat.ARMOR_MASTERY.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    // The id here is built from a weapon type name, not from an EStat.
                    13 -> Global.assets.getAbilityInfo("s_${ItemModel.EWeaponType.LightArmor.name}")?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(dungeonDifficulty + 2),
                            it
                        )
                    }

                    else -> Global.assets.getSkillNameForDungeonDifficulty(
                        dungeonDifficulty,
                        Global.mc.playerParty
                    )?.let {
                        SkillInfo.getSkillBook(
                            SkillInfo.getSkillBookLvl(
                                dungeonDifficulty + 2
                            ),
                            it
                        )
                    }
                }
            },
            2 to {
                // Uses the current dungeon's info. A null scroll info leaves itemReward null.
                itemReward =
                    Global.assets.getScrollInfoForDifficultyLevel(
                        dungeonDifficulty,
                        Global.mc.currentDungeon?.info
                    )?.let {
                        ScrollModel(it.name)
                    }
            }
        )
        return itemReward
    }

    /**
     * Wraps the boss item in a TresureChest, or returns null when no item was built.
     */
    fun createBossChest(): TresureChest? {
        val bossReward = createBossReward()
        if (bossReward != null) return TresureChest(bossReward)
        return null
    }

    /**
     * Builds a normal dungeon's one-off chest. The two blocks get weight 3 each: one mixed item
     * pick, or a skill book at the plain dungeon difficulty.
     */
    fun createDungeonReward(): TresureChest? {
        val dungeon = Global.mc.currentDungeon
        var dungeonDifficulty = dungeon?.dungeonDifficulty ?: 1
        Global.mc.currentRoom

        var itemReward: ItemModel? = null

        doAmong(
            3 to {
                // nextInt(4) gives 0 for a consumable, 1 for a scroll of a random Skill or
                // MagicSkill ability, 2 for an object item, and 3 for body gear.
                itemReward = when (Randomizer.static.nextInt(4)) {
                    0 -> {
                        Global.assets.getConsumableNameForLevel(
                            null,
                            dungeonDifficulty
                        )?.let { name: String ->
                            Global.assets.getItemTemplate(name)?.createItem()
                        }
                    }

                    1 -> {
                        Global.assets.getRandomAbilityInfo(
                            ESkillType.Skill, ESkillType.MagicSkill
                        )?.let { abilityInfo ->
                            abilityInfo.name?.let { name: String -> ScrollModel(name) }
                        }
                    }

                    2 -> {
                        Global.assets.getObjectItemForDifficulty(
                            dungeonDifficulty,
                            Global.mc.currentDungeon?.info
                        )
                    }

                    else -> {
                        // Body gear here is only one level above the dungeon, while boss gear is
                        // two levels above.
                        Global.assets.getItemModelForDifficulty(
                            UnitInventory.EInventorySlots.GEAR_BODY,
                            dungeonDifficulty + 1,
                            false
                        )
                    }
                }
            }, 3 to {
                itemReward = Global.assets.getRandomAbilityInfo(ESkillType.SkillBook)?.let {
                    SkillInfo.getSkillBook(
                        SkillInfo.getSkillBookLvl(dungeonDifficulty),
                        it.name
                    )
                }
            },
        )
        // The !! is needed because itemReward is a local var that lambdas write, so Kotlin cannot
        // smart-cast it after the null check.
        if (itemReward != null) return TresureChest(itemReward!!)
        return null
    }

    /**
     * Places at most one dungeon chest per dungeon, on the first floor that
     * getEmptyFloorsFromCenter returns.
     */
    fun setDungeonModeReward(
        room: Room? = Global.mc.currentRoom,
    ) {
        val dungeon = Global.mc.currentDungeon
        // The flag is shared with setADungeonModeBossReward, so only the first of the two to run
        // places anything in a given dungeon.
        if (dungeon != null && !dungeon.setDungeonReward) {
            // The flag is set before the chest is built, so a null reward or a room with no empty
            // floor still uses up the dungeon's one chance.
            dungeon.setDungeonReward = true
            val tresureReward = createDungeonReward()
            if (tresureReward != null) {
                val floor = room?.getEmptyFloorsFromCenter()?.getOrNull(0)
                if (floor != null) {
                    room?.setUnit(tresureReward, floor)
                }
            }
        }
    }

    /**
     * Gives the boss item once per dungeon, either straight into the player party's inventory or
     * as a chest in the room.
     */
    fun setADungeonModeBossReward(
        room: Room? = Global.mc.currentRoom,
        autoPickup: Boolean = false,
    ) {
        val dungeon = Global.mc.currentDungeon
        if (dungeon != null && !dungeon.setDungeonReward) {
            dungeon.setDungeonReward = true
            val item = createBossReward()
            if (item != null) {
                // On auto-pickup, the Boolean result of inventory.set is not checked, so a full
                // inventory gets no fallback here.
                if (autoPickup) {
                    Global.mc.playerParty?.inventory?.set(item)
                } else {
                    val floor = room?.getEmptyFloorsFromCenter()?.getOrNull(0)
                    if (floor != null) {
                        // The item and the chest both need views matched before the room shows
                        // them.
                        val tresure = TresureChest(item)
                        room?.setUnit(tresure, floor)
                        item.matchView()
                        tresure.matchView()
                        val v = item.view
                        if (v is UnitView) {
                        }
                        // Plays the legendary item effect at the chest's floor.
                        Global.cm.runAbility(itemEffectAbility, null, floor)
                    }
                }
            }
        }
    }

    /**
     * Applies the dungeon's reward quest results immediately. It does nothing when the dungeon or
     * its quest is null.
     */
    fun giveQuestDungeonReward(dungeon: Dungeon?) {
        dungeon?.dungeonRewardQuest?.let { q ->
            q.giveResult(q.results)
        }
    }

    /**
     * Same as giveQuestDungeonReward, but for the dungeon's fail-result quest.
     */
    fun giveQuestFailResult(dungeon: Dungeon?) {
        dungeon?.dungeonFailResult?.let { q ->
            q.giveResult(q.results)
        }
    }

    /**
     * Fills the shared reward state for one battle. It must be followed by giveReward to take
     * effect. With simulation = true, it also sums the reward slots' sell prices.
     */
    fun computeReward(
        playerParty: Party, enemyParties: List<Party>?, roomType: ERoomType,
        dungeon: Dungeon?, simulation: Boolean = false
    ) {
        // Starts from zero totals, but reward slots left over from earlier calls stay filled.
        clear()

        // The room's reward quest is granted right away, even in a simulation, and cleared on the
        // next line so it fires only once per room.
        Global.mc.currentRoom?.roomRewardQuest?.let { q -> q.giveResult(q.results) }
        Global.mc.currentRoom?.roomRewardQuest = null

        // Only living party members that are neither summons, familiars nor guests earn XP.
        val expWinners = playerParty.members.filter {
            !it.isDead && !it.summonedType.equalsAmong(ESummonType.Summon, ESummonType.Familiar)
                    && !it.isGuest
        }
        var expWeightSum = expWinners.sumOf {
            it.expWeight.toDouble()
        }.toFloat()
        // A near-zero total weight resets every winner's weight to 1. For example, two winners
        // with weight 0 become 1 each with a sum of 2. With no winners, the sum stays 0, so the
        // reward block below is skipped entirely.
        if (expWeightSum < 0.1f) {
            expWinners.forEach {
                it.expWeight = 1f
            }
            expWeightSum = expWinners.size.toFloat()
        }
        val avLvl = expWinners.map { it.get(EStat.LVL) }.average().toFloat()
        var expWeightInvCountSum = 0f
        // With two or more winners, each weight is rewritten as weight / sum + 1, flattening the
        // shares into the range 1 to 2. For example, weights 3 and 1 become 1.75 and 1.25, summing
        // to 3. These weights are stored on the members themselves.
        if (expWinners.size > 1) {
            playerParty.members.forEach { partyMember ->
                if (expWinners.contains(partyMember)) {
                    partyMember.expWeight = (partyMember.expWeight / expWeightSum) + 1
                    expWeightInvCountSum += partyMember.expWeight
                } else {
                    // Non-winners get weight 0, so the split below gives them no XP.
                    partyMember.expWeight = 0f
                }
            }
        }
        // When there are no XP winners, no gold, items or XP are computed at all.
        if (expWeightSum > 0) {
            enemyParties?.forEach { enemyParty ->
                val defeatedEnemies = enemyParty.members.filter {
                    it.isDead && !it.summonedType.equalsAmong(
                        ESummonType.Summon,
                        ESummonType.Familiar
                    )
                }
                // A noReward party, or one with no defeated non-summon members, gives no XP. Gold
                // and items below are still computed for it.
                if (!enemyParty.noReward && expWinners.isNotEmpty() && defeatedEnemies.isNotEmpty()) {
                    // Assigned, not accumulated: xpReward holds only the latest party's total,
                    // while memberXpReward adds up across parties.
                    xpReward = defeatedEnemies.sumOf {
                        EconomyManager.getXPReward(
                            dungeon,
                            playerParty,
                            enemyParty,
                            it
                        )
                    }
                    // A single winner takes the whole party total at its own member index.
                    if (expWinners.size <= 1) {
                        val index = playerParty.members.indexOf(expWinners[0])
                        if (index >= 0 && index < memberXpReward.size) {
                            memberXpReward[index] = memberXpReward[index] + xpReward
                        }
                    } else if (expWeightInvCountSum > 0) {
                        playerParty.members.forEachIndexed { index, unit ->
                            val xpRewardMem = ((unit.expWeight / expWeightInvCountSum) * xpReward).toInt()
                            if (index >= 0 && index < memberXpReward.size) {
                                memberXpReward[index] = memberXpReward[index] + xpRewardMem
                            }
                        }
                    }
                }
                // Checks the current room's type, not the roomType argument. A final-boss room
                // offers final-boss choices instead of battle items.
                if (Global.mc.currentRoom?.type == ERoomType.FINAL_BOSS) {
                    goldReward += EconomyManager.computeGoldReward(dungeon, playerParty, enemyParty)
                    createFinalBossRewards(dungeon?.dungeonDifficulty ?: 1)
                } else if (Global.gameMode == Environment.EGameMode.Quest) {
                    goldReward += EconomyManager.computeGoldReward(dungeon, playerParty, enemyParty)
                    setQuestModeRewardItem(enemyParty, roomType, dungeon)
                } else if (Global.gameMode == Environment.EGameMode.AbyssalGate) {
                    // In the abyssal gate, gold is computed and then zeroed, so giveReward adds no
                    // gold, including gold from earlier enemy parties in the loop. Each party
                    // redraws the choices, and the last draw wins.
                    goldReward += EconomyManager.computeGoldReward(dungeon, playerParty, enemyParty)
                    if (roomType == ERoomType.BOSS) {
                        createAbyssalBossRewards(dungeon?.dungeonDifficulty ?: 1)
                    } else {
                        createAbyssalRewards(dungeon?.dungeonDifficulty ?: 1)
                    }
                    goldReward = 0
                } else if (roomType == ERoomType.CORRUPTED) {
                    goldReward += EconomyManager.computeGoldReward(dungeon, playerParty, enemyParty)
                    // Corrupted rooms size the item by the first enemy's level. Without enemies,
                    // they fall back to the dungeon difficulty, then to 1.
                    createBattleRewardItem(
                        playerParty, enemyParty, roomType, dungeon,
                        enemyParty.members.getOrNull(0)?.get(EStat.LVL)
                            ?: (dungeon?.dungeonDifficulty ?: 1)
                    )
                } else {
                    goldReward += EconomyManager.computeGoldReward(dungeon, playerParty, enemyParty)
                    createBattleRewardItem(playerParty, enemyParty, roomType, dungeon)
                }
                // Runs for every enemy party, including noReward ones, and moves the party's
                // preset battle rewards into the slots.
                setEnemyPartyRewards(enemyParty, roomType, dungeon)
            }

            // Familiars receive the same XP as their summoner
            for ((index, member) in playerParty.members.withIndex()) {
                if (member != null) {
                    if (member.summonedType == ESummonType.Familiar
                        && member.summoner != null
                    ) {
                        // Runs after every party is tallied, so a familiar copies its summoner's
                        // full total and overwrites any value it had.
                        val summonerIndex = playerParty.members.indexOf(member.summoner)
                        if (summonerIndex >= 0 && summonerIndex < memberXpReward.size) {
                            if (index >= 0 && index < memberXpReward.size) {
                                memberXpReward[index] = memberXpReward[summonerIndex]
                            }
                        }
                    }
                }
            }
        }
        // Sums sellPrice over all five slots, including ones that may be empty.
        if (simulation) rewardItems.forEach { itemSlot ->
            itemSellValueSum += itemSlot.sellPrice
        }
    }

    /**
     * Applies and then clears the totals from computeReward. XP is matched by member index, so the
     * party must list its members in the same order as during computeReward.
     */
    fun giveReward(party: Party?, simulation: Boolean = false, showMessage: Boolean = true) {
        if (party != null) {
            if (goldReward != 0) party.gold += goldReward
            if (manaReward != 0) party.mana += manaReward
            if (soulReward != 0) party.soul += soulReward
            if (foodReward != 0) party.food += foodReward
            // World difficulty and exploration rates go to the current world, whichever party is
            // passed in.
            if (worldDifficultyResult != 0) Global.mc.world?.addWorldDifficulty(worldDifficultyResult)
            explorationRates.forEach { rateEntry ->
                if (rateEntry.value != 0)
                    Global.mc.world?.increaseDungeonExplorationRate(rateEntry.key, rateEntry.value)
            }
            // Members whose ignoreState() is true get neither XP nor a message. Even in a
            // simulation, XP is added to the EXP stat's base value.
            party.members.forEachIndexed { i, member ->
                if (!member.ignoreState()) {
                    val xp = memberXpReward.getOrNull(i) ?: 0
                    if (xp > 0) member.getStat(EStat.EXP)?.addBaseStat(xp)
                    // The view is cast to UnitView without a check, and the message shows even
                    // when the XP is 0.
                    if (!simulation) (member.view as UnitView).showMessage("EXP: $xp")
                }
            }
            // Each filled slot is tried in order: use on pickup, then the party inventory, then
            // town storage in Quest mode, then the room floor. A slot is emptied only on success.
            rewardItems.forEach { itemSlot ->
                val item = itemSlot.itemModel
                if (item != null) {
                    if (item.useOnPickup) {
                        // Use-on-pickup items are used by the player party's leader, not by the
                        // party passed in.
                        item.useItem(Global.mc.playerParty?.leader, null)
                        itemSlot.itemModel = null
                    } else {
                        val playerParty = Global.mc.playerParty
                        val unit = playerParty?.members?.getOrNull(0)
                        // set returns false when the item cannot be stored, which moves to the
                        // next fallback.
                        if (party.inventory.set(item)) {
                            item.matchView()
                            itemSlot.itemModel = null
                        } else if (Global.gameMode == Environment.EGameMode.Quest
                            && Global.mc.town.storage.set(item)
                        ) {
                            if (showMessage) {
                                MessageManager.showBigMessage(
                                    bundle("item_set_on_the_storage"),
                                    2f
                                )
                            }
                            itemSlot.itemModel = null
                        } else if (!simulation) {
                            // A floor drop goes next to the player party's first member and is
                            // skipped in simulations. If it fails, the item stays in its slot.
                            if (Global.mc.currentRoom?.setItem(unit, item) == true) {
                                if (showMessage) {
                                    MessageManager.showBigMessage(
                                        bundle("item_set_on_the_floor_message"),
                                        2f
                                    )
                                }
                                itemSlot.itemModel = null
                            }
                        }
                    }
                }
            }
        }
        // Totals are reset here, but undelivered items remain in rewardItems.
        clear()
    }

    /**
     * Puts the item in the first empty slot. When all five are full, or the item is null, nothing
     * is stored.
     */
    fun setRewardItem(item: ItemModel?) {
        item?.let { m ->
            rewardItems.forEach { r ->
                if (r.itemModel == null) {
                    r.itemModel = m
                    // forEach is inline, so this return leaves setRewardItem after the first
                    // placement.
                    return
                }
            }
        }
    }

    /**
     * Copies each preset battle reward into the first free slot. The break only ends the inner
     * slot search.
     */
    fun setEnemyPartyRewards(enemyParty: Party, roomType: ERoomType, dungeon: Dungeon?) {
        enemyParty.battleReward?.forEach { i ->
            for (r in rewardItems) {
                if (r.itemModel == null) {
                    r.itemModel = i
                    break
                }
            }
        }
        // The list is cleared even when some items found no free slot, so those items are dropped.
        enemyParty.battleReward?.clear()
    }

    /**
     * Rolls four independent chances and routes each hit through setItem, so a battle can add zero
     * to four items.
     */
    fun setQuestModeRewardItem(enemyParty: Party, roomType: ERoomType, dungeon: Dungeon?) {
        if (enemyParty.members.isEmpty()) return
        var itemReward: ItemModel? = null
        val dunInfo = dungeon?.info

        val dungeonDifficulty =
            dungeon?.dungeonDifficulty ?: 1

        // 30% chance of a drop from one random enemy.
        if (Randomizer.static.isInRatio(0.3f)) {
            val enemyGear = enemyParty.members.getRandom().getUnitDrop()
            if (enemyGear != null) setItem(enemyGear)
        }

        // 20% chance of a scroll for the difficulty. It is added only if ability info exists under
        // the scroll's name.
        if (Randomizer.static.isInRatio(0.2f)) {
            val name = Global.assets.getScrollInfoForDifficultyLevel(dungeonDifficulty, dunInfo)?.name
            if (name != null) {
                Global.assets.getAbilityInfo(name)
                    ?.let { ScrollModel(name) }
                    ?.let { setItem(it) }
            }
        }

        // Two separate 30% rolls, each for a consumable chosen without dungeon info.
        if (Randomizer.static.isInRatio(0.3f)) {
            Global.assets.getConsumableNameForLevel(
                null,
                dungeonDifficulty
            )?.also { template: String ->
                setItem(Global.assets.getItemTemplate(template)?.createItem())
            }
        }

        if (Randomizer.static.isInRatio(0.3f)) {
            Global.assets.getConsumableNameForLevel(
                null,
                dungeonDifficulty
            )?.also { template: String ->
                setItem(Global.assets.getItemTemplate(template)?.createItem())
            }
        }
    }

    /**
     * Behaves like setRewardItem: it fills the first empty slot and returns from setItem, and a
     * null item or full slots store nothing.
     */
    fun setItem(item: ItemModel?) {
        item?.let { item ->
            rewardItems.forEach { r ->
                if (r.itemModel == null) {
                    r.itemModel = item
                    return
                }
            }
        }
    }

    /**
     * Picks at most one main item and one extra consumable for a battle. dungeonLevel can be
     * overridden, as the corrupted-room call does.
     */
    fun createBattleRewardItem(
        playerParty: Party, enemyParty: Party, roomType: ERoomType,
        dungeon: Dungeon?, dungeonLevel: Int = dungeon?.dungeonDifficulty ?: 1
    ) {
        if (enemyParty.members.isEmpty()) return
        var itemReward: ItemModel? = null
        val dunInfo = dungeon?.info

        // A 30% enemy drop takes precedence, and the weighted tables below run only when it fails.
        if (Randomizer.static.isInRatio(0.3f)) {
            val enemyGear = enemyParty.members.getRandom().getUnitDrop()
            if (enemyGear != null) itemReward = enemyGear
        }
        // Without dungeon info, nothing is added, not even an enemy drop already rolled.
        if (dunInfo != null) {
            if (itemReward == null) {
                if (roomType == ERoomType.CORRUPTED) {
                    // Corrupted rooms choose equipment with weight 8 or a skill book one level up
                    // with weight 2.
                    doAmong(
                        8 to {
                            itemReward = Global.assets.getEquipmentByRarity(
                                dungeonLevel,
                                rollEquipRarity(dungeonLevel)
                            )
                        },
                        2 to {
                            itemReward = Global.assets.getSkillNameForDungeonDifficulty(
                                dungeonLevel,
                                Global.mc.playerParty
                            )
                                ?.let { SkillInfo.getSkillBook(SkillInfo.getSkillBookLvl(dungeonLevel + 1), it) }
                        },
                    )
                } else if (roomType == ERoomType.HOSTILE_EVENT ||
                    roomType == ERoomType.NEUTRAL_EVENT
                ) {
                    // Event rooms use weights 3, 3, 8, 2, 2 and 2 across consumable, object,
                    // equipment, scroll, skill book and spell book.
                    doAmong(
                        3 to {
                            itemReward = Global.assets.getRandomConsumableByRarity(
                                dungeonLevel,
                                rollConsumableRarity(dungeonLevel)
                            )
                        },
                        3 to {
                            itemReward = Global.assets.getObjectItemByRarity(
                                dungeonLevel,
                                rollConsumableRarity(dungeonLevel)
                            )
                        },
                        8 to {
                            // Equipment level is the higher of dungeonLevel and the enemies'
                            // truncated average level. For example, level 3 against enemies of
                            // levels 4 and 7 gives 5.
                            itemReward = Global.assets.getEquipmentByRarity(
                                Math.max(dungeonLevel, enemyParty.members.map { it.get(EStat.LVL) }.average().toInt()),
                                rollEquipRarity(dungeonLevel)
                            )
                        },
                        2 to {
                            val scroll = Global.assets.getScrollInfoForDifficultyLevel(
                                dungeonLevel,
                                Global.mc.currentDungeon?.info
                            )
                            if (scroll != null) itemReward = ScrollModel(scroll.name)
                        },
                        2 to {
                            itemReward = getRewardSkillBook(dungeonLevel)
                        },
                        2 to {
                            itemReward = getRewardSpellBook(dungeonLevel)
                        },
                    )
                } else {
                    // Other rooms use weights 4, 3 and 5 for scroll, consumable and equipment.
                    doAmong(
                        4 to {
                            val scroll = Global.assets.getScrollInfoForDifficultyLevel(dungeonLevel, dunInfo)
                            if (scroll != null) itemReward = ScrollModel(scroll.name)
                        },
                        3 to {
                            itemReward = Global.assets.getRandomConsumableByRarity(
                                dungeonLevel,
                                rollConsumableRarity(dungeonLevel)
                            )
                        },
                        5 to {
                            itemReward =
                                Global.assets.getEquipmentByRarity(dungeonLevel, rollEquipRarity(dungeonLevel))
                        },
                    )
                }
            }
            // A null itemReward is ignored by setItem.
            setItem(itemReward)

            // 20% extra consumable, chosen with the current dungeon's info rather than the dungeon
            // argument.
            if (Randomizer.static.isInRatio(0.2f)) {
                Global.assets.getConsumableNameForLevel(
                    Global.mc.currentDungeon?.info,
                    dungeonLevel
                )?.also { template: String ->
                    itemReward = Global.assets.getItemTemplate(template)?.createItem()
                    setItem(itemReward)
                }
            }
        }
    }

    /**
     * Returns a BookModel only when ability info exists for the picked skill name, and null
     * otherwise.
     */
    fun getRewardSkillBook(dungeonLevel: Int): BookModel? {
        val skillName =
            Global.assets.getSkillNameForDungeonDifficulty(dungeonLevel, Global.mc.playerParty)
        return if (Global.assets.getAbilityInfo(skillName) != null)
            BookModel(skillName) else null
    }

    fun getRewardSpellBook(dungeonLevel: Int): BookModel? {
        val skillName =
            Global.assets.getSpellNameForDifficultyLevel(dungeonLevel, Global.mc.playerParty)
        return if (Global.assets.getAbilityInfo(skillName) != null)
            BookModel(skillName) else null
    }

    /**
     * Picks the skill at a level from nextIntFromTo(4, 8), independent of the dungeon, then checks
     * the ability info exists.
     */
    fun getAbyssalRewardSkillBook(): BookModel? {
        val skillName =
            Global.assets.getSkillNameForDungeonDifficulty(
                Randomizer.static.nextIntFromTo(4, 8),
                Global.mc.playerParty
            )
        return if (Global.assets.getAbilityInfo(skillName) != null)
            BookModel(skillName) else null
    }

    /**
     * A null spell name returns null before the ability lookup.
     */
    fun getAbyssalRewardSpellBook(): BookModel? {
        val skillName =
            Global.assets.getSpellNameForDifficultyLevel(
                Randomizer.static.nextIntFromTo(4, 8),
                Global.mc.playerParty
            ) ?: return null
        return if (Global.assets.getAbilityInfo(skillName) != null)
            BookModel(skillName) else null
    }

    /** Head gear two difficulty levels above the dungeon, soul-bound like the boss's other gear. */
    fun getSoulBoundMask(dungeonLevel: Int): ItemModel? =
        Global.assets.getItemModelForDifficulty(UnitInventory.EInventorySlots.GEAR_HEAD, dungeonLevel + 2, false, true)
            ?.also { it.soulBound = true }

    /**
     * Grade of battle-reward gear, at the odds of a hostile party's gear drop: Rare one roll in
     * twenty, Magic one in three of the rest, else Normal.
     */
    fun rollEquipRarity(dungeonLevel: Int): ItemModel.EWeaponGrade =
        if (Randomizer.static.isInRatio(0.05f)) ItemModel.EWeaponGrade.Rare
        else if (Randomizer.static.isInRatio(1f / 3)) ItemModel.EWeaponGrade.Magic
        else ItemModel.EWeaponGrade.Normal

    /** Grade of a battle-reward consumable or core: Magic one roll in three, else Normal. */
    fun rollConsumableRarity(dungeonLevel: Int): ItemModel.EWeaponGrade =
        if (Randomizer.static.isInRatio(1f / 3)) ItemModel.EWeaponGrade.Magic else ItemModel.EWeaponGrade.Normal
}
