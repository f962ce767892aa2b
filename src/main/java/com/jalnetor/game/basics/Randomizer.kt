/*
 * Extends java.util.Random with range helpers, percent and ratio checks that can log each roll,
 * and luck-weighted dice and coin tosses that can queue on-screen effects. The seed given to the
 * constructor or to setSeed is copied into seedStored so it can be read back, and reset reseeds
 * with 0. The shared companion instance supplies the default seed for new instances.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.statusEffects.buffs.Cheating
import com.jalnetor.game.stats.EStat
import java.util.Random

class Randomizer(
        var allowFlippedValue: Boolean = false,
        seed: Long = static.nextLong()) : Random(seed) {
    /**
     * The Random constructor may call the overridden setSeed before this class's initializers run,
     * and this initializer then resets the value to 0, so the init block stores the seed again.
     */
    var seedStored: Long = 0

    override fun setSeed(seed: Long) {
        super.setSeed(seed)
        seedStored = seed
    }

    init {
        this.seedStored = seed
    }


    /**
     * A bound of 1 returns 0 without drawing, so the sequence does not advance; nonpositive bounds
     * reach Random.nextInt, which throws.
     */
    fun nextIntUntil(upperBound: Int): Int = if (upperBound == 1) 0 else nextInt(upperBound)

    /**
     * Inclusive of largest: 5 gives 0..5.
     */
    fun nextIntTo(largest: Int): Int = nextInt(largest + 1)

    /**
     * The upper bound is exclusive: (3,7) gives 3 + nextInt(4), so 3..6, and (3,4) gives 3.
     * Reversed or equal arguments throw unless allowFlippedValue is set; then both ends are
     * included: (7,3) gives 3..7 and (5,5) gives 5.
     */
    override fun nextInt(minValue: Int, upperBound: Int): Int {
        return when {
            minValue < upperBound -1 -> minValue + nextInt(upperBound - minValue)
            minValue == upperBound -1 -> minValue
            !allowFlippedValue ->
                throw RandomizerException("Inappropriate range (min:$minValue,ub:$upperBound)")
            else -> upperBound + nextInt(minValue - upperBound + 1)
        }
    }

    /**
     * Both ends inclusive: (2,5) calls nextInt(2,6), giving 2..5. Equal values return without
     * drawing, and reversed values go to the flipped branch above.
     */
    fun nextIntFromTo(minValue: Int, maxValue: Int): Int {
        return when{
            minValue != maxValue -> nextInt(minValue, maxValue + 1)
            else -> minValue
        }
    }

    /**
     * Accepts either order and returns a value from the lower end up to, but not including, the
     * higher end.
     */
    fun nextFloatFromTo(minValue: Float, maxValue: Float): Float {
        return when {
            minValue < maxValue -> minValue + nextFloat() * (maxValue - minValue)
            minValue != maxValue -> maxValue + nextFloat() * (minValue - maxValue)
            else -> minValue
        }
    }

    fun nextF(bound: Float): Float = nextFloat() * bound

    fun nextDoubleFromTo(minValue: Double, maxValue: Double): Double {
        return when {
            minValue < maxValue -> minValue + nextFloat() * (maxValue - minValue)
            minValue != maxValue -> maxValue + nextFloat() * (minValue - maxValue)
            else -> minValue
        }
    }

    /**
     * Succeeds when the roll is below ratio, so 0 never succeeds and 1 or more always does;
     * logging happens only when rollName is given.
     */
    fun isInRatio(ratio: Float, rollName: String? = null): Boolean {
        val roll = nextFloat()
        if (rollName != null) {
            if (roll < ratio) LogManager.addLog(LogManager.ELogType.LOG_RollSuccess, rollName, roll, ratio)
            else LogManager.addLog(LogManager.ELogType.LOG_RollFail, rollName, roll, ratio)
        }
        return roll < ratio
    }

    /**
     * A null percent counts as 0, so it always fails. With percent 30, rolls 0..29 of 0..99
     * succeed. The log receives the original, possibly null, percent.
     */
    fun isInPercent(percent: Int?, rollName: String? = null): Boolean {
        val roll = nextIntUntil(100)
        val ret = roll < (percent ?: 0)
        if (rollName != null) {
            if (ret) LogManager.addLog(LogManager.ELogType.LOG_RollSuccess, rollName, roll, percent)
            else LogManager.addLog(LogManager.ELogType.LOG_RollFail, rollName, roll, percent)
        }
        return roll < (percent ?: 0)
    }

    fun rollADice(unit: UnitModel?, showEffect: Boolean = true, vararg failNums: Int): Int {
        // A null unit has luck 0, so every face gets weight 50.
        val luck = unit?.run { get(EStat.LCK) } ?: 0
        // faces 1..6, higher faces get more weight the luckier the unit is
        val weightedNumbers = (0..5).run {
            // Uses integer division of luck*index: luck 3 gives weights 50,50,51,51,52,53 for
            // faces 1..6, and negative luck favours low faces.
            map { Pair((50 + luck * it / 5), it + 1) }
        }
        // A unit with a Cheating perk always rolls 6 and draws nothing.
        val roll = if (unit?.findPerk { it is Cheating } == null) {
            weightedNumbers.weightedPickAmong()
        } else 6
        // Faces listed in failNums count as a failure and notify the unit before the effects are
        // queued.
        val failed = roll in failNums
        if (failed) unit?.onRollFailed()
        if (showEffect && unit != null) {
            Global.cm.runDerivedCommand(CSequence(
                    CShowEffect("dice_anim", unit, null, Vector3(0f, 0f, 40f)).apply {
                        duration = 1f
                        durationRatio = 1f
                        soundName = "dice.wav"
                    },
                    CShowEffect("dice$roll", unit, null, Vector3(0f, 0f, 40f)).apply {
                        duration = 1f
                        durationRatio = 1f
                        soundName = if (failed) "negative_blip.wav" else "positive_blip.wav"
                    }))
        }
        return roll
    }

    /**
     * LCK 10 gives 58, and LCK -7 gives 50 + (-5.6 truncated to -5) = 45.
     */
    fun getHeadOdds(unit: UnitModel?): Int = 50 + ((unit?.get(EStat.LCK) ?: 0) * 0.8).toInt()

    fun flipACoin(unit: UnitModel?, showEffect: Boolean = true): Boolean {
        val headPercent = getHeadOdds(unit)
        // Cheating forces heads without drawing; otherwise the toss is a logged percent check.
        val isHead = when (unit?.findPerk { it is Cheating }) {
            null -> isInPercent(headPercent, bundle("coin_toss_title"))
            else -> true
        }
        if (showEffect && unit != null) {
            Global.cm.runDerivedCommand(CSequence(
                    CShowEffect("coin_anim", unit, null, Vector3(0f, 0f, 40f)).apply {
                        duration = 1f
                        durationRatio = 1f
                        soundName = "buy_item.wav"
                    },
                    CShowEffect(if (isHead) "coin_head" else "coin_tail", unit, null, Vector3(0f, 0f, 40f)).apply {
                        duration = 1f
                        durationRatio = 1f
                        soundName = if (isHead) "positive_blip.wav" else "negative_blip.wav"
                    }))
        }
        if (!isHead) unit?.onRollFailed()
        return isHead
    }

    /**
     * Seed 0 replays the same sequence and also sets seedStored to 0.
     */
    fun reset() {
        setSeed(0)
    }

    /**
     * Runs doAmong 2000 times with two weight-4 actions and shows both tallies.
     */
    fun testRandomizer() {
        var a = 0
        var b = 0
        for (x in 0..1999) {
            doAmong(Pair(4, { a++ }), Pair(4, { b++ }))
        }
        MessageManager.showBigMessage("a:$a / b:$b")
    }

    companion object {
        /**
         * Seeded from a fresh Random, not from the default argument, which would read static while
         * it is still being built.
         */
        val static: Randomizer = Randomizer(false, Random().nextLong())
    }

}
