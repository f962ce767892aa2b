/*
 * Runs a party through dungeon floors with no player input and reports or applies the results.
 * `simulate` builds a new party of "Adventurer" units and generates twelve floors. On each floor
 * it treats enemies in about 80% of the shuffled rooms as defeated and returns a text report of
 * gold, xp, item sell value and unit levels. `clearDungeon` works on the live player party and
 * current dungeon instead, handling shop rooms directly and passing fight rooms to `clearRoom`,
 * which enters the room, starts a battle and kills every enemy. Both work through shared globals
 * and `RewardGenerator`'s last results.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.World
import com.jalnetor.game.model.shops_dungeon.ItemShopModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import java.util.Collections

object ResourceSimulator {

    // Simulates rewards and unit levels over 12 dungeon levels, one unit per positive weight
    fun simulate(vararg weights:Float):String{
        // Each floor gets a row with six slots for unit levels, filled by party index at the end
        // of that floor.
        val levels = ArrayList<IntArray>()
        val rewards = IntArray(12)
        val itemsellValues = IntArray(12)
        for (i in 0 until  12)
            levels.add(IntArray(6))
        var result = ""
        val party = Party()
        run {
            // Only positive weights add a unit, so simulate(1f, 0f, 2f) builds a party of two.
            weights.forEach {
                if (it>0)
                    party.addMember(UnitGenerator.createUnit("Adventurer")!!)
            }

        }
        // The player party is set on Global.mc so that code reading it there finds this party.
        Global.mc.playerParty = party
        for (i in 0 until  12) {
            val level = i+1
            val style = pick(arrayOf("ruin", "forest", "catacomb", "river_side", "cavern"))
            val node = World.DungeonNode()
            val dungeon = DungeonFloorGenerator.createDungeon(level, node, party, Global.gameMode, true)
            val rooms = dungeon.rooms.values.toMutableList().apply {
                // Randomizer.static is a java.util.Random, so the room order follows the shared
                // randomizer.
                Collections.shuffle(this, Randomizer.static)
            }
            // toInt truncates, so a floor with 11 rooms visits the first 8 shuffled rooms.
            var cutoff = (0.8f * rooms.size).toInt()
            var mString = "====LVL $level====\n"
            var rewardSum = 0
            var monsterXpSum = 0
            var monsterItemSellValue = 0
            for (i in 0 until cutoff) {
                val room = rooms.getOrNull(i) ?: continue
                when (room.type) {
                    ERoomType.CREEP, ERoomType.HOSTILE_EVENT -> {
                        // Rooms of these types that have no primary enemy party are skipped.
                        val enemies = room.primaryEnemyParty ?: continue
                        run {
                            enemies.members.forEach {
                                // Enemies are marked dead before the reward is computed, standing
                                // in for a won fight.
                                it.state = EUnitState.DEAD
                            }
                            // Each unit's exp weight comes from the positive weights by index;
                            // simulate(2f, 0f, 1f) gives weights 2 and 1, and any extra unit gets
                            // 1f.
                            party.members.forEachIndexed { index, unit ->
                                unit.expWeight = weights.filter { it>0 }.getOrNull(index)?:1f
                            }
                            RewardGenerator.computeReward(party, listOf(enemies), room.type, dungeon, true)
                            // These fields hold the results of the computeReward call just above,
                            // so they must be read before the next room computes new ones.
                            mString += "Gold:${RewardGenerator.goldReward}//" +
                                    "Xp:${RewardGenerator.xpReward}"
                            enemies.members.forEach { mString += "${it.raceName}-${it.get(EStat.LVL)}(${it.weight})//"}
                            mString+="\n"
                            rewardSum += RewardGenerator.goldReward
                            monsterXpSum += RewardGenerator.xpReward
                            monsterItemSellValue += RewardGenerator.itemSellValueSum
                            RewardGenerator.giveReward(party, true)
                        }
                    }
                    else -> {}
                }
            }
            for (j in 0 until party.members.size)
                // Levels are read after every room on the floor has given its rewards.
                levels[i][j] = party.members[j].get(EStat.LVL)
            mString += "DungeonType:${dungeon.info.name ?: ""}\n"
            // Each level is prefixed with "/", so levels 3 and 2 with four empty slots print as
            // "/3/2/0/0/0/0".
            mString += "unit levels${levels[i].joinToString("") { "/$it" }}\n"
            rewards[i] = rewardSum
            itemsellValues[i] = monsterItemSellValue
            mString+="Sum of Xp:$monsterXpSum\n"
            mString+="itemSelValue:${itemsellValues[i]}\n"
            mString += "gold reward:${rewards[i]}\n"
            mString += "\n"
            result+=mString
        }
        return result
    }

    // Runs the player party through the given number of dungeon levels; a town visit does not count as one
    suspend fun clearDungeon(time:Int = 1){
        // The flag is set before the party check and cleared straight away if there is no party.
        Global.simulate = true
        val party = Global.mc.playerParty
        if (party==null)
            Global.simulate = false
        else{
            Global.debugSkipMotion = true
            var ran = 0
            while (ran < time) {
                // A town turn only runs townAct and does not add to the count of cleared levels.
                if (Global.mc.currentRoom is Town) {
                    party.townAct()
                    delay(50)
                } else {
                    Global.mc.currentDungeon?.run {
                        // Room ids are taken in corruption order, ids with no room are dropped,
                        // and only fight, boss and shop rooms are kept.
                        corruptionOrderList?.map { get(it) }?.filterNotNull()?.filter {
                            it.type == ERoomType.CREEP ||
                                    it.type == ERoomType.HOSTILE_EVENT ||
                                    it.type == ERoomType.BOSS||
                                    it.type == ERoomType.SHOP
                        }?.forEach {
                            val device = it.primaryModel?.device
                            if (device is ItemShopModel){
                                party.members.forEach {u -> device.autoInteract(u) }
                            }
                            else
                                clearRoom(it)
                            delay(100)
                            // After each room the party levels up, promotes and re-equips before
                            // the next room.
                            party.autoLevelUpAssignSkills()
                            party.autoPromote()
                            party.autoEquipAndLearn()
                        }
                    }
                    ran++
                }
                delay(100)
                // The loop ends when there is no world or when setNextLevel does not return true.
                if (Global.mc.world?.setNextLevel() != true)
                    break
                Global.cm.runCommands()
                delay(100)
            }
            Global.debugSkipMotion = false
            Global.simulate = false
        }
    }
    suspend fun clearRoom(room: Room){
        val party = Global.mc.playerParty
        // Battle effects and the battle-end reward are turned off before the battle starts.
        PrepareBattleState.skipEffect = true
        BattleEndState.skipReward = true
        Global.setRoom(room, Room.EArriveType.ENoMotion, false, true,null,true, true)
        Global.gsm?.currentState = BattleInit
        // A room with a bonus gives 3 souls 70% of the time and skips the xp stone branch.
        if (room.roomBonus!=null) {
            if (Randomizer.static.isInRatio(.7f))
                Global.mc.playerParty?.addSoul(3)
        }
        else if (room.type == ERoomType.BOSS||room.type== ERoomType.CREEP||room.type== ERoomType.HOSTILE_EVENT){
            //Finding xp stone
            party?.members?.getRandom()?.run {
                //Randomly distributing the xp
                getStat(EStat.EXP)?.addBaseStat(EconomyManager.getXPStoneXP(Global.mc.currentDungeon, Global.mc.playerParty))
            }
        }
        // All enemies are killed right after the battle state is entered, which ends the fight
        // without any combat.
        MyCommandExecutor.killThemAll()
        delay(50)
    }
}
