/*
 * Holds the configured numbers of one stat-changing ability effect and turns them into concrete
 * values for a given ability level. Per-level values live in numbers, and when it is null the flat
 * fields of the class are used instead. getAmountForLevel resolves the entry for a level, and past
 * the last defined level it extends amount, amountMax and amountPercent linearly. Both
 * getAbilityStatChangeInfo and getStatChangeInfo build on getAmountForLevel; getStatChangeInfo
 * also adds rage bonuses and produces a StatChangeInfo. getNumber reads single values in a similar
 * way, but it reuses the last entry instead of extending it.
 */
package com.jalnetor.game.abilities

import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.stats.EStat

class AbilityInfoStatChangeInfo {
    /**
     * Amount, crit and duration default to 0, while accuracy and the three percent fields default
     * to 100; these flat values are read only when numbers is null.
     */
    var amount = 0
    var amountMax = 0
    var crit = 0
    var accuracy = 100
    var amountPercent = 100
    var critPercent = 100
    var accPercent = 100
    var duration = 0

    var arg: String? = null
    var conditionalArgs: OrderedMap<String, String>? = null

    var amountType = EAmountType.Absolute
    var targetType = ETargetType.Primary
    var statChangeType = EStatChangeType.Damaging
    var dmgType = EDmgType.Abs
    var statToChange = EStat.HP
    var guardable = true
    var armorPiercing = false
    var effectInfo: SubCommandInfo? = null
    var derived = false
    // the package level target type, not the nested one
    var target = com.jalnetor.game.abilities.ETargetType.AllTargets

    /**
     * Entry i belongs to ability level i + 1; null means the flat fields above apply at every
     * level.
     */
    var numbers: Array<NumbersForLevel>? = null
    /**
     * Rage bonuses are added only when the caller passes raged = true. amountRageBonus is added to
     * both amount and amountMax, and the percent values never get a bonus.
     */
    var amountRageBonus = 0
    var critRageBonus = 0
    var accRageBonus = 0
    var durationRageBonus = 0

    var args: OrderedMap<String, String>? = null

    enum class ETargetType {
        Primary,
        Secondary,
        Penetrated
    }

    /**
     * The numbers of a single ability level.
     */
    class NumbersForLevel {
        var amount = 0
        var amountMax = 0
        var crit = 0
        var accuracy = 100
        var amountPercent = 100
        var critPercent = 100
        var accPercent = 100
        var duration = 0
        var arg: String? = null
        var conditionalArgs: OrderedMap<String, String>? = null

        /**
         * Creates a copy of these numbers (the conditional args are not copied).
         *
         * @return
         */
        fun copy(): NumbersForLevel {
            val ret = NumbersForLevel()
            ret.amount = amount
            ret.amountMax = amountMax
            ret.crit = crit
            ret.accuracy = accuracy
            ret.amountPercent = amountPercent
            ret.critPercent = critPercent
            ret.accPercent = accPercent
            ret.duration = duration
            ret.arg = arg

            return ret
        }
    }

    enum class EAmountType {
        Absolute,
        RelativeToStat,
        RelativeToMAXHP,
        RelativeToCurrHP,
        MainWeapon,
        OffWeapon,
        MaxAbsRel,
        @Suppress("unused")
        MaxAbsRelHP;

        fun isWeaponRelative(): Boolean {
            return this == MainWeapon || this == OffWeapon
        }
    }

    enum class ENumber {
        Amount,
        AmountMax,
        Crit,
        Accuracy,
        AmountPercent,
        CritPercent,
        AccuracyPercent,
        Duration;

        fun getName(): String {
            // The bundle key is the constant's name with a prefix, for example "ENumber.Crit" for
            // Crit.
            return I18NManager.getBundle("ENumber.$this")
        }
    }

    /**
     * Gets the number from this ability info model. When numbers for level exist they are used, if the level goes over the max defined level the last defined level is used.
     *
     * @param level
     * @param numberType
     * @param raged
     */
    fun getNumber(level: Int, numberType: ENumber, raged: Boolean): Int {
        // Levels are 1-based, and any level below 1 is read as level 1, so level 0 and level 1
        // both use index 0.
        val lev = if (level >= 1) level - 1 else 0
        var numbersForLevel: NumbersForLevel? = null
        numbers?.let {
            // Past the last defined level the last entry is used unchanged, with no extrapolation;
            // with three entries, level 5 reads index 2.
            numbersForLevel = if (it.size > lev) it[lev]
            else it[it.size - 1]
        }
        numbersForLevel?.let { nfl ->
            val rageBonus: Int
            // Returning from inside let skips the flat-field fallback below whenever a per-level
            // entry was found.
            return when (numberType) {
                ENumber.Amount -> {
                    rageBonus = if (raged) amountRageBonus else 0
                    nfl.amount + rageBonus
                }
                ENumber.AmountMax -> {
                    rageBonus = if (raged) amountRageBonus else 0
                    nfl.amountMax + rageBonus
                }
                ENumber.Crit -> {
                    rageBonus = if (raged) critRageBonus else 0
                    nfl.crit + rageBonus
                }
                ENumber.Accuracy -> {
                    rageBonus = if (raged) accRageBonus else 0
                    nfl.accuracy + rageBonus
                }
                ENumber.Duration -> {
                    rageBonus = if (raged) durationRageBonus else 0
                    nfl.duration + rageBonus
                }
                // The percent values are returned without any rage bonus, in both branches.
                ENumber.AmountPercent -> nfl.amountPercent
                ENumber.CritPercent -> nfl.critPercent
                ENumber.AccuracyPercent -> nfl.accPercent
            }
        }
        // numbersForLevel not set
        val rageBonus: Int
        return when (numberType) {
            ENumber.Amount -> {
                rageBonus = if (raged) amountRageBonus else 0
                amount + rageBonus
            }
            ENumber.AmountMax -> {
                rageBonus = if (raged) amountRageBonus else 0
                amountMax + rageBonus
            }
            ENumber.Crit -> {
                rageBonus = if (raged) critRageBonus else 0
                crit + rageBonus
            }
            ENumber.Accuracy -> {
                rageBonus = if (raged) accRageBonus else 0
                accuracy + rageBonus
            }
            ENumber.Duration -> {
                rageBonus = if (raged) durationRageBonus else 0
                duration + rageBonus
            }
            ENumber.AmountPercent -> amountPercent
            ENumber.CritPercent -> critPercent
            ENumber.AccuracyPercent -> accPercent
        }

    }

    /**
     * Determines whether the amount (important data) is upgradable or not.
     * @return
     */
    fun amountUpgradable(): Boolean {
        val nfls = numbers
        // With fewer than two entries there is nothing to compare, so the amount counts as not
        // upgradable.
        if (nfls != null && nfls.size >= 2) {
            val amountDiff = nfls[nfls.size - 1].amount - nfls[nfls.size - 2].amount
            val amountMaxDiff = nfls[nfls.size - 1].amountMax - nfls[nfls.size - 2].amountMax
            val percentDiff = nfls[nfls.size - 1].amountPercent - nfls[nfls.size - 2].amountPercent
            // Only the last two entries are compared, the same step getAmountForLevel extends. Any
            // change in amount, amountMax or amountPercent between them gives true, for example
            // amounts 15 then 20.
            if (!(amountDiff == 0 && amountMaxDiff == 0 && percentDiff == 0)) {
                return true
            }
        }
        return false
    }

    fun getAbilityStatChangeInfo(level: Int): AbilityInfoStatChangeInfo {
        val ret = AbilityInfoStatChangeInfo()
        ret.amount = amount
        ret.amountMax = amountMax
        ret.crit = crit
        ret.accuracy = accuracy
        ret.amountPercent = amountPercent
        ret.critPercent = critPercent
        ret.accPercent = accPercent

        ret.amountType = amountType
        ret.duration = duration
        ret.amountRageBonus = amountRageBonus
        ret.critRageBonus = critRageBonus
        ret.accRageBonus = accRageBonus
        ret.durationRageBonus = durationRageBonus
        ret.targetType = targetType
        ret.statChangeType = statChangeType
        ret.dmgType = EDmgType.Abs
        ret.statToChange = EStat.HP

        // The copy carries only the one resolved entry, possibly extrapolated, so getNumber on it
        // returns that entry for any level. If numbers is null, the copy keeps null numbers and
        // relies on the copied flat fields.
        val levelFlag = getAmountForLevel(level)
        if (levelFlag != null) {
            ret.numbers = arrayOf(levelFlag)
        }
        ret.arg = arg
        // The maps and effectInfo are assigned by reference, so the copy shares them with this
        // instance.
        ret.conditionalArgs = conditionalArgs
        ret.guardable = guardable
        ret.armorPiercing = armorPiercing
        ret.effectInfo = effectInfo
        ret.derived = derived
        ret.target = target
        ret.args = args
        return ret
    }

    /**
     * Fetches the NUmbersForLevel for the given ability level.
     * @param level
     * @return
     */
    fun getAmountForLevel(level: Int): NumbersForLevel? {
        numbers?.let { numbers ->
            val lev = if (level >= 1) level - 1 else 0
            // An in-range level returns the stored entry itself rather than a copy, so changes
            // made to the result alter this info.
            return if (numbers.size > lev) {
                numbers[lev]
            } else if (numbers.size >= 2) {
                // extrapolate
                val ret = numbers[numbers.size - 1].copy()
                val amountDiff = numbers[numbers.size - 1].amount - numbers[numbers.size - 2].amount
                val amountMaxDiff = numbers[numbers.size - 1].amountMax - numbers[numbers.size - 2].amountMax
                val percentDiff = numbers[numbers.size - 1].amountPercent - numbers[numbers.size - 2].amountPercent
                // extrapolate
                val diffCount = lev - numbers.size + 1
                ret.amount = ret.amount + amountDiff * diffCount
                ret.amountMax = ret.amountMax + amountMaxDiff * diffCount
                ret.amountPercent = ret.amountPercent + percentDiff * diffCount
                ret
            } else {
                // A single entry has no step to extend, so it applies to every level.
                numbers[numbers.size - 1]
            }
        }
        return null
    }

    /**
     * Create statchange info based on the ability BaseInfo and the current level of the ability.
     */
    fun getStatChangeInfo(level: Int, raged: Boolean): StatChangeInfo {
        // nfl is null only when numbers is null, and it may hold values extrapolated past the last
        // defined level.
        val nfl = getAmountForLevel(level)
        val scInfo = StatChangeInfo()

        scInfo.statChangeType = statChangeType
        scInfo.dmgType = dmgType
        scInfo.effectInfo = effectInfo
        scInfo.derived = derived
        scInfo.guardable = guardable
        scInfo.armorPiercing = armorPiercing
        scInfo.amountType = amountType
        scInfo.args = args
        scInfo.arg = arg
        // The class-level conditionalArgs are used in both branches; the entry's own
        // conditionalArgs are not read here.
        scInfo.conditionalArgs = conditionalArgs
        scInfo.target = target
        if (nfl != null) {
            scInfo.amount = nfl.amount + if (raged) amountRageBonus else 0
            scInfo.amountMax = nfl.amountMax + if (raged) amountRageBonus else 0
            scInfo.crit = nfl.crit + if (raged) critRageBonus else 0
            scInfo.accuracy = nfl.accuracy + if (raged) accRageBonus else 0
            scInfo.amountPercent = nfl.amountPercent
            scInfo.critPercent = nfl.critPercent
            scInfo.accPercent = nfl.accPercent
            // A positive class-level duration overrides the per-level one and gets no rage bonus,
            // so duration 3 with raged stays 3. With duration 0, entry duration 2 and
            // durationRageBonus 1, raged gives 3.
            if (duration > 0) scInfo.duration = duration
            else scInfo.duration = nfl.duration + if (raged) durationRageBonus else 0

            // A class-level arg takes precedence over the entry's arg.
            if (arg != null) {
                scInfo.arg = arg
            } else {
                scInfo.arg = nfl.arg
            }
        } else {
            scInfo.amount = amount + if (raged) amountRageBonus else 0
            scInfo.amountMax = amountMax + if (raged) amountRageBonus else 0
            scInfo.crit = crit + if (raged) critRageBonus else 0
            scInfo.accuracy = accuracy + if (raged) accRageBonus else 0
            scInfo.amountPercent = amountPercent
            scInfo.critPercent = critPercent
            scInfo.accPercent = accPercent
            scInfo.arg = arg
            scInfo.conditionalArgs = conditionalArgs
            scInfo.duration = duration + if (raged) durationRageBonus else 0
        }

        // The clamp runs after the rage bonuses, so amount 12 with amountMax 10 ends with
        // amountMax 12.
        if (scInfo.amountMax < scInfo.amount) { // max must not be smaller than amount
            scInfo.amountMax = scInfo.amount
        }
        return scInfo
    }
}
