/*
 * Builds and queries the guild's quest board, which is kept in the shared list Global.mc.quests
 * and not in this object. updateBuilding calls createQuests, which clears the list and refills it
 * in two parts. First come three main-quest entries: exploration or boss dungeons, or the final
 * boss followed by two nulls. Then come three creep dungeons, so a full board has six entries and
 * may contain nulls. setQuestDungeon swaps one entry in, the other methods scan the list for
 * special events, invasions or defeat handling, and matchView turns a special event into an event
 * icon.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE.COMMERCIAL
import com.jalnetor.game.PROD_TYPE.DEMO
import com.jalnetor.game.StateMachine.GameWinState
import com.jalnetor.game.TargetComputer.PathComputer.EIconType
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.pick
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.World.DungeonNode
import com.jalnetor.game.model.World.EDungeonBiomeType
import com.jalnetor.game.view.UnitView
import kotlin.math.max

class GuildModel : BuildingModel() {
    var quests: ArrayList<Dungeon>? = null

    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.guildWindow

    init {
        name = "guild"
        vuName = "summoning_square"
        animNames[EAnim.IDLE] = "summoning_square"
        unitType = EUnitType.DEVICE
        haveBlobShadow = false
        modelHeight = Height(0.0f)
        outlineable = false
    }

    /**
     * Replaces the entry at index when the index is in range, otherwise the last entry, and
     * appends when the list is empty. For example, index -1 with three entries overwrites entry 2.
     * A null dungeon changes nothing, but the view is still refreshed.
     */
    fun setQuestDungeon(dungeon: Dungeon?, index: Int = -1){
        val list = Global.mc.quests
        if (dungeon != null){
            if (index >= 0 && index < list.size){
                list[index] = dungeon
            }
            else if (list.size > 0) list[list.size - 1] = dungeon
            else list.add(dungeon)
        }
        matchView()
    }

    fun createQuests(dungeonLevel: Int, playerParty: Party?) {
        Global.mc.quests.clear()
        // Saved here and restored at the end, because the dungeon generator calls below may move
        // the current room.
        val currentRoom = Global.mc.currentRoom
        val list = Global.mc.quests

        val world = Global.mc.world
        if (world == null) return
        val possibleDungeons = arrayListOf<EDungeonBiomeType>()
        val dungeonTypes = if (Global.productType == DEMO) {
            arrayOf(EDungeonBiomeType.Ruin, EDungeonBiomeType.Catacomb)
        }
        else arrayOf(EDungeonBiomeType.Ruin, EDungeonBiomeType.Forest, EDungeonBiomeType.RiverSide,
                     EDungeonBiomeType.Catacomb, EDungeonBiomeType.Cavern, EDungeonBiomeType.Desert, EDungeonBiomeType.SnowMt)
        var anyNewDungeons = false
        for (b in dungeonTypes) {
            val dungeonRate = world.getExplorationRate(b)
            // A biome stays eligible while its exploration rate is below 1 in demo builds or below
            // 3 in commercial builds. If no biome is eligible, the final-boss branch runs instead.
            if(Global.productType == DEMO && dungeonRate < 1 ||
               Global.productType == COMMERCIAL && dungeonRate < 3){
                possibleDungeons.add(b)
                anyNewDungeons = true
            }
        }
        if (anyNewDungeons) {
            var l = world.worldDifficulty
            // This branch always adds exactly three entries. Each pick removes its biome, so no
            // biome appears twice. Once the eligible biomes run out, the rest are null: two
            // eligible biomes give two dungeons and one null.
            for (i in 0..2) {
                if(possibleDungeons.size > 0) {
                    val dungeonType = possibleDungeons.popRandom() ?: continue
                    val dungeonRate = world.getExplorationRate(dungeonType)
                    // A biome at exploration rate 2 or more gets +3 over world difficulty and a
                    // boss quest; any other biome gets +2 and an exploration quest. For example,
                    // world difficulty 5 at rate 2 computes the length for difficulty 8.
                    val dMod = if (dungeonRate >= 2) 3 else 2
                    val dungeonNode = DungeonNode()
                    dungeonNode.difficultyMod = dMod //除了世界的难度以外还有这个副本自己也有难度
                    dungeonNode.dungeonBiomeType = dungeonType
                    val dungeonDifficulty = l + dMod
                    dungeonNode.length = EconomyManager.getQuestDungeonLength(DungeonNode.EQuestType.Exploration, dungeonDifficulty, playerParty)
                    if (dungeonRate >= 2) {
                        dungeonNode.questType = DungeonNode.EQuestType.Boss
                        // Boss rewards are an item that is rare or legendary with even odds, one
                        // exploration-rate step for this biome, soul, gold, the biome's boss
                        // unlock building (empty text if there is none) and a boss corruption
                        // counter.
                        val intermediateRewardSlot1 = "Item/DungeonReward/" + "#ITEM_FOR_DUNGEON#/" +
                                if (Randomizer.static.isInRatio(0.5f)) "#RARE_ITEM#" else "#LEGENDARY_ITEM#"
                        val intermediateRewardSlot2 = "ExplorationRate/DungeonReward/$dungeonType/1"
                        val restOfRewardSlots = arrayOf(
                                "Resource/DungeonReward/Soul/#ForQuest#",
                                "Resource/DungeonReward/Gold/#ForQuest#",
                                "BuildingUnlock/DungeonReward/${dungeonType.getBossUnlockBuilding() ?: ""}",
                                "CorruptionCounter/DungeonReward/#Boss#"
                        )
                        dungeonNode.dungeonRewards = arrayOf(intermediateRewardSlot1, intermediateRewardSlot2) + restOfRewardSlots
                    }
                    else {
                        dungeonNode.questType = DungeonNode.EQuestType.Exploration
                        // An exploration quest gives a rare item 75% of the time and a legendary
                        // item otherwise.
                        var intermediateRewardSlot1 = "Item/DungeonReward/" + "#ITEM_FOR_DUNGEON#/" +
                                if (Randomizer.static.isInRatio(0.75f)) "#RARE_ITEM#" else "#LEGENDARY_ITEM#"
                        val intermediateRewardSlot2 = "ExplorationRate/DungeonReward/$dungeonType/1"
                        // At rate exactly 1 the third slot unlocks the biome's building. At rate 0
                        // it is an item slot that names a card 20% of the time and has an empty
                        // tag otherwise.
                        val intermediateRewardSlot3 = if (dungeonRate == 1){
                            "BuildingUnlock/DungeonReward/${dungeonType.getUnlockBuilding() ?: ""}"
                        }
                        else {
                            "Item/DungeonReward/" + if (Randomizer.static.isInRatio(0.2f)) "#CARD_FOR_DUNGEON#" else ""
                        }
                        val restOfRewardSlots = arrayOf(
                                "WorldDifficulty/DungeonReward/ /1",
                                "Resource/DungeonReward/Soul/#ForQuest#",
                                "Resource/DungeonReward/Gold/#ForQuest#",
                                intermediateRewardSlot3,
                                "CorruptionCounter/DungeonReward/#Exploration#",
                                "InvasionN/ /Reset"
                        )
                        dungeonNode.dungeonRewards = arrayOf(intermediateRewardSlot1, intermediateRewardSlot2) + restOfRewardSlots
                    }
                    val dungeon = DungeonFloorGenerator.createQuestModeDungeon( dungeonNode, world.worldDifficulty)
                    list.add(dungeon)
                } else {
                    list.add(null)
                }
            }
        }
        else {
            // A demo build with nothing left to explore switches straight to the win state and
            // returns. This leaves the board empty and skips the creep quests.
            if (Global.productType == DEMO) {
                Global.gsm?.currentState = GameWinState
                return
            }
            // Always at least 13: world difficulty 9 gives 13, and world difficulty 12 gives 14.
            val dungeonDifficulty = max(13, world.worldDifficulty + 2)
            val finalBossDungeonNode = DungeonNode().also {
                it.dungeonBiomeType = EDungeonBiomeType.Catacomb
                it.questType = DungeonNode.EQuestType.FinalBoss
                it.startDirection = ModelDir.WEST
            }
            val finalBossDungeon = DungeonFloorGenerator.createDungeon(dungeonDifficulty, finalBossDungeonNode, Global.mc.playerParty, EGameMode.Quest)
            list.add(finalBossDungeon)
            // The two nulls pad the main-quest part to three entries, so in both branches the
            // creep quests start at index 3.
            list.add( null)
            list.add( null)
        }

        for (i in 0..2) { // Creeper's dungeon
            // Creep difficulty moves by -1 to +1 around world difficulty and is clamped to at
            // least 1. So world difficulty 1 with a roll of -1 still gives 1.
            val dungeonDifficultyMod = Randomizer.static.nextIntFromTo(-1, 1)
            val dungeonDifficulty = max(1, world.worldDifficulty + dungeonDifficultyMod)
            val dungeonNode = DungeonNode()
            dungeonNode.questType = DungeonNode.EQuestType.Creep
            dungeonNode.length = EconomyManager.getQuestDungeonLength( DungeonNode.EQuestType.Creep, dungeonDifficulty, playerParty)
            dungeonNode.dungeonBiomeType
            dungeonNode.difficultyMod = dungeonDifficultyMod
            // A creep quest has four reward slots. The first is a book 15% of the time, otherwise
            // an item that is magic 70% and normal 30% of the time. The second is either soul or
            // gold, and the third is security 2 only when QuestSecurity is on, else empty text.
            // The fourth is a card 20% of the time, else an item slot with an empty tag.
            dungeonNode.dungeonRewards =
                    arrayOf( "Item/DungeonReward/" + if (Randomizer.static.isInPercent(15)) "#BOOK_FOR_DUNGEON#" else
                                                      "#ITEM_FOR_DUNGEON#/" + if (Randomizer.static.isInRatio(0.7f)) "#MAGIC_ITEM#"
                                                      else "#NORMAL_ITEM#",
                            pick(arrayOf( "Resource/DungeonReward/Soul/#ForQuest#",
                                    "Resource/DungeonReward/Gold/#ForQuest#")),
                              if (Difficulty.has(Difficulty.EDifficultyElt.QuestSecurity)) "Resource/DungeonReward/Security/2" else "",
                              "Item/DungeonReward/" + if (Randomizer.static.isInRatio(0.2f)) "#CARD_FOR_DUNGEON#" else "")
            val dungeon = DungeonFloorGenerator.createQuestModeDungeon(dungeonNode, world.worldDifficulty)
            list.add(dungeon)
        }

        Global.mc.currentRoom = currentRoom
    }

    override fun updateBuilding(party: Party?) {
        buildingLevel
        val currentDungeon = Global.mc.currentDungeon

        // With no current dungeon, createQuests receives level 1; otherwise it receives the
        // current dungeon's difficulty.
        val dungeonDifficulty = if (currentDungeon == null) 1
        else currentDungeon.dungeonDifficulty
        createQuests( dungeonDifficulty, party)
    }

    override fun matchView() {
        super.matchView()
        // MatchView maybe could be called when object have error view=null, etc
        (view as? UnitView)?.let {
            // Shows the event icon while the board holds a special-event quest and clears it
            // otherwise, then re-applies the icon and the unit UI.
            if (getSpecialEvent() != null) iconType = EIconType.Event else iconType = null
            it.setIcon()
            it.addUnitUI()
        }
    }

    fun setDungeonDefeatResults(currentDungeon: Dungeon?) {
        // Every entry except the current dungeon, null entries included, is passed to
        // giveQuestFailResult. Non-null entries then have dungeonFailResult cleared.
        for (dungeon in Global.mc.quests){
            if (dungeon != currentDungeon){
                RewardGenerator.giveQuestFailResult(dungeon)
                dungeon ?: continue
                dungeon.dungeonFailResult = null
            }
        }
    }

    fun getSpecialEvent(): Dungeon?{
        // Returns the first non-null quest whose node is a SpecialEvent, or null when there is
        // none or the list is empty.
        for (dungeon in Global.mc.quests){
            dungeon ?: continue
            if (dungeon.dungeonNode?.questType == DungeonNode.EQuestType.SpecialEvent){
                return dungeon
            }
        }
        return null
    }

    fun findInvasion(): Dungeon? {
        // Null entries and null nodes fail the match through the safe calls, and the first
        // Invasion quest found is returned.
        return Global.mc.quests.find { it?.dungeonNode?.questType == DungeonNode.EQuestType.Invasion }
    }
}
