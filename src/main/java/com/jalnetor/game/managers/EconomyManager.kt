/*
 * Answers economy and scaling questions by evaluating named MathEval formulas. Each call passes
 * dungeon, party, unit or item context, or named argMap keys such as "DungeonDifficulty". A few
 * methods apply Difficulty settings on top of the formula result, or use a built-in fallback when
 * no formula is defined. Where a stat is not Gold or Soul, the answer is 0.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.managers.MathEval.EMathExpression
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

object EconomyManager {

    /**
     * Gold is evaluated once for each member that is dead and not of the Summon type, and the
     * results are summed. Example: three members, two dead, one of those a Summon, give one
     * evaluation. A null party or member list yields 0.
     */
    fun computeGoldReward(dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?): Int {
        var gold: Int = 0

        enemyParty?.members?.forEach { model ->
            if(!model.isDead || model.summonedType == ESummonType.Summon){ return@forEach }
            gold += MathEval.eval(EMathExpression.GoldRewardFromEnemy, dungeon, playerParty, enemyParty, model)
        }
        return gold
    }

    fun bribeAmount(dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?): Int {
        return MathEval.eval(EMathExpression.BribeGoldCost, dungeon, playerParty, enemyParty)
    }

    /**
     * isReward chooses between the reward formula and the cost formula for the same stat.
     */
    fun getEventStatAmount(stat: EStat, dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?, isReward: Boolean = false): Int {
        return when(stat){
            EStat.Gold -> {
                MathEval.eval(
                    when (isReward) {
                        true -> EMathExpression.DungeonEventGoldReward
                        false -> EMathExpression.DungeonEventGoldCost
                    }
                    , dungeon, playerParty, enemyParty)
            }
            EStat.Soul -> {
                MathEval.eval(
                    when (isReward) {
                    true -> EMathExpression.DungeonEventSoulReward
                    false -> EMathExpression.DungeonEventSoulCost
                }
                    , dungeon, playerParty, enemyParty)
            }
            else -> {
                0
            }
        }
    }

    /**
     * questInfo is passed by name because the positional unit slot lies between the parties and
     * it.
     */
    fun getQuestModeStatAmount(stat: EStat, dungeon: Dungeon?, questInfo: QuestNode.QuestInfo?, playerParty: Party?, enemyParty: Party?): Int {
        return when(stat){
            EStat.Gold -> {
                MathEval.eval(EMathExpression.QuestGoldReward, dungeon, playerParty, enemyParty, questInfo = questInfo)
            }
            EStat.Soul -> {
                MathEval.eval(EMathExpression.QuestSoulReward, dungeon, playerParty, enemyParty, questInfo = questInfo)
            }
            else -> {
                0
            }
        }
    }
    
    /**
     * No dungeon is passed, so the formula reads the quest type and difficulty only from the
     * "QuestType" and "DungeonDifficulty" keys.
     */
    fun getQuestDungeonLength(questType: World.DungeonNode.EQuestType, dungeonDifficulty: Int, playerParty: Party?): Int {
        return MathEval.eval(
            type = EMathExpression.QuestDungeonLength, 
            playerParty = playerParty, 
            argMap = mapOf("QuestType" to questType, "DungeonDifficulty" to dungeonDifficulty))
    }

    fun getScrollPrice(scroll: ScrollModel): Int {
        return MathEval.eval(EMathExpression.ScrollPrice, item = scroll)
    }
    
    /**
     * Books without an ability skip the formula and cost 50 per unit. Example: amount 3 costs 150.
     */
    fun getBookPrice(book: BookModel): Int {
        if(book.ability != null){
            return MathEval.eval(EMathExpression.BookPrice, item = book)
        }

        return book.amount * 50
    }

    fun getEnemyPartyWeight(dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?): Float {
        // The formula is evaluated in double precision and then narrowed to Float.
        return MathEval.evalDouble(EMathExpression.EnemyPartyWeight, dungeon, playerParty = playerParty, enemyParty = enemyParty).toFloat()
    }
    
    fun getEnemyBaseLevel(dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?): Int {
        val baseLevel = MathEval.eval(EMathExpression.EnemyBaseLevel, dungeon,  playerParty, enemyParty)

        // The floor applies only in Quest mode with a non-null party and the difficulty flag set.
        // Example: a formula result of 5, mean level 8 and a bound of 1 give max(5, 9) = 9.
        if(Global.gameMode == Environment.EGameMode.Quest && playerParty != null
            && Difficulty.has(EDifficultyElt.EnemyLevelBoundBelowToPlayer)) {
            return baseLevel.coerceAtLeast(playerParty.meanLevel + Difficulty.amount(
                EDifficultyElt.EnemyPlayerBoundDiff))
        }

        return baseLevel
    }

    /**
     * Does nothing unless the difficulty flag is set. Unknown tiers give a bonus of 0 but still
     * heal. Example: level 5 at tier 1 gives 7 (7.5 truncated), and at tier 3 gives 22. A null
     * boss is skipped by the safe calls.
     */
    fun addBossConBonus(dungeonLevel: Int, boss: UnitModel?){
        if(Difficulty.has(EDifficultyElt.BossConBonus)){
            val amount = Difficulty.amount(EDifficultyElt.BossConBonus)

            val bonus = when(amount){
                1 -> (dungeonLevel * 1.5).toInt()
                2 -> (dungeonLevel * 2).toInt() + 2
                3 -> (dungeonLevel * 4).toInt() + 2
                4 -> (dungeonLevel * 6).toInt() + 2
                5 -> (dungeonLevel * 8).toInt() + 2
                else -> 0
            }

            boss?.getStat(EStat.CON)?.addBaseStat(bonus)
            // The heal runs after the CON change, so it acts on the raised stat.
            boss?.healRatio(1.0f)
        }
    }
    
    /**
     * This and the level getters below pass only "DungeonDifficulty", so their formulas cannot
     * depend on parties or items.
     */
    fun getSpellLevel(dungeonLevel: Int): Int{
       return MathEval.eval(EMathExpression.SpellLevel, argMap = mapOf("DungeonDifficulty" to dungeonLevel))
    }
    
    fun getSkillLevel(dungeonLevel: Int): Int{
        return MathEval.eval(EMathExpression.SkillLevel, argMap = mapOf("DungeonDifficulty" to dungeonLevel))
    }
    
    fun getMercLevel(dungeonLevel: Int): Int{
        return MathEval.eval(EMathExpression.MercLevel, argMap = mapOf("DungeonDifficulty" to dungeonLevel))
    }
    

    fun getScrollLevel(dungeonLevel: Int): Int{
        return MathEval.eval(EMathExpression.ScrollLevel, argMap = mapOf("DungeonDifficulty" to dungeonLevel))
    }
    fun getItemLevel(dungeonLevel: Int): Int{
        return MathEval.eval(EMathExpression.ItemLevel, argMap = mapOf("DungeonDifficulty" to dungeonLevel))
    }
    
    fun getEliteItemLevel(dungeonLevel: Int): Int{
        // Uses integer division, so item level 7 gives 1 and item level 20 gives 3.
        return (getItemLevel(dungeonLevel) / 8) + 1
    }
    
    fun getXPReward(dungeon: Dungeon?, playerParty: Party?, enemyParty: Party?, enemy: UnitModel): Int {
        val xp = MathEval.eval(EMathExpression.XPRewardFromEnemy, dungeon, playerParty, enemyParty, enemy)

        //apply difficulty
        val xpGainPercent = Difficulty.amount(EDifficultyElt.XpGainMultiplier)

        // A percent of zero or less leaves the XP unscaled.
        if(xpGainPercent <= 0) return xp

        // Multiplies before dividing so integer division truncates only once. Example: 150% of 33
        // is 4950 / 100 = 49.
        val realXP = xpGainPercent *xp / 100

        return realXP
    }

    fun getNextExp(playerParty: Party?, unit: UnitModel): Int {
        return MathEval.eval(EMathExpression.XPToLevelUp, playerParty = playerParty, unit = unit)
    }
    
    fun getXPStoneXP(dungeon: Dungeon?, playerParty: Party?): Int {
        return MathEval.eval(EMathExpression.XPOrbAmount, dungeon, playerParty)
    }

    fun getItemPrice(itemModel: ItemModel?): Int {
        return MathEval.eval(EMathExpression.ItemPrice, item = itemModel)
    }

    fun gtItemSellGoldPrice(itemModel: ItemModel?): Int {
        if(itemModel == null) return 0

        // A defined formula overrides the fallback of a quarter of the price, truncated. Example:
        // price 10 sells for 2.
        if(MathEval.hasFormula(EMathExpression.SellGoldPrice)) {
            return MathEval.eval(EMathExpression.SellGoldPrice, item = itemModel)
        }

        return itemModel.price/4
    }

    fun gtItemSellSoulPrice(itemModel: ItemModel?): Int {
        if(itemModel == null) return 0

        if(MathEval.hasFormula(EMathExpression.SellSoulPrice)) {
            return MathEval.eval(EMathExpression.SellSoulPrice, item = itemModel)
        }

        val price = itemModel.soulPrice

        // The fallback is a third of the soul price, but at least 1 when the price is positive.
        // Example: 2 gives 1 and 9 gives 3. Zero or negative gives 0.
        return if(price > 0)Math.max(1, price / 3) else 0
    }

    fun getShrineResourceForStat(stat: EStat, dungeon: Dungeon?, playerParty: Party?, eventLevel: Int): Int {
        return when(stat){
            EStat.Gold -> {
                // The event level reaches the formula only as the "ShrineEventLevel" key.
                MathEval.eval(EMathExpression.ShrineGold, dungeon, playerParty, argMap = mapOf("ShrineEventLevel" to eventLevel))
            }
            EStat.Soul -> {
                MathEval.eval(EMathExpression.ShrineSoul, dungeon, playerParty, argMap = mapOf("ShrineEventLevel" to eventLevel))
            }
            else -> {
                0
            }
        }
    }

    fun getAbyssalDungeonSoulAmount(dungeonLevel: Int):  Int{
        // The draw runs between dungeonLevel/4 and dungeonLevel/3 in integer division, then adds 1
        // and caps at 6. Example: level 12 draws between 3 and 4. Level 40 draws between 10 and
        // 13, so the cap decides.
        return min(6, Randomizer.static.nextIntFromTo(dungeonLevel/4, dungeonLevel/3) + 1)
    }
    
    fun getAbyssalBossSoulAmount(dungeonLevel: Int):  Int{
        // Doubles the same draw and caps it at 12. Example: level 12 gives 8 or 10.
        return min(12, 2 * (Randomizer.static.nextIntFromTo(dungeonLevel/4, dungeonLevel/3) + 1))
    }
    
}
