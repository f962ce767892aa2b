/*
 * Defines difficulty elements and a per-game setting that stores a chosen amount for each element.
 * DifficultyElement entries in elts, keyed by name, supply each element's allowed values, default,
 * neutral amount, weight and type. DifficultySetting reads its stored amounts against those
 * definitions to classify, score and compare settings, step one element harder, build
 * stat-modifier perks and build UI buttons. The object-level helpers forward to the setting at
 * Global.mc.diffiSetting or to presets from Global.assets, returning 0, false or null when that
 * setting is absent. Stat modifiers are cached in the setting until difficultyChanged clears them.
 */
package com.jalnetor.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.minus
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MathEval
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment.EDifficulty
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.StatAddPerk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier.EModType
import kotlin.math.abs
import kotlin.math.max

object Difficulty {
    /**
     * Element definitions keyed by name; EDifficultyElt constants are looked up through their
     * name. While this is null, every lookup through it yields null, so amounts fall back to
     * stored values or 0.
     */
    var elts: Map<String, DifficultyElement>? = null
    fun getElt(name: String): DifficultyElement? = elts?.getOrNull(name)
    fun getDefaultIndex(name: String): Int? = elts?.getOrNull(name)?.defaultIndex()
    /**
     * Null when the name is unknown or the element is boolean, since boolean elements have no
     * values array.
     */
    fun getEltValueOf(name: String, index: Int): Int? = getElt(name)?.values?.getOrNull(index)

    /**
     * Amounts come from the setting at Global.mc.diffiSetting; with no setting, 0 is returned and
     * has gives false.
     */
    fun amount(enumValue : EDifficultyElt?) = Global.mc.diffiSetting?.amount(enumValue) ?: 0
    fun amount(str: String) = Global.mc.diffiSetting?.amount(str) ?: 0
    fun has(enumValue : EDifficultyElt) = Global.mc.diffiSetting?.get(enumValue) ?: false

    /**
     * The preset is chosen by the sum of the difficulty level and the torment level, so level 2
     * with torment 1 reads preset 3.
     */
    fun getPresetAmount(gameMode: EGameMode, difficulty : EDifficulty, tormentLevel : Int, str: String) : Int
            = Global.assets.getDifficultySetting(gameMode, difficulty.level + tormentLevel).amount(str)
    fun getPresetAmount(gameMode: EGameMode, difficulty : EDifficulty, tormentLevel : Int, enumValue : EDifficultyElt) : Int
            = getPresetAmount(gameMode, difficulty, tormentLevel, enumValue.name)

    /**
     * These return null without effect when Global.mc.diffiSetting is null.
     */
    fun set(enumValue : EDifficultyElt, flag : Boolean) = Global.mc.diffiSetting?.set(enumValue, flag)
    fun set(enumValue : EDifficultyElt, amount : Int) = Global.mc.diffiSetting?.set(enumValue, amount)
    fun getDifficultyPerk(target : EDiffiStatTarget) = Global.mc.diffiSetting?.createDifficultyPerk(target)

    /**
     * addDiffElt colours Bonus, Penalty and Neutral entries with these three colours.
     */
    var posiColor = Color(0f, 0.8f, 0f, 1f)
    var negaColor = Color(1f, 0.2f, 0f, 1f)
    var neutralColor = Color.LIGHT_GRAY

    /**
     * Works on a copy so that editing the new setting's map leaves the preset's map untouched,
     * then stamps the requested game mode on it.
     */
    fun createDifficultySetting(gameMode: EGameMode, difficultyLevel: Int) : DifficultySetting {
        val result = Global.assets.getDifficultySetting(gameMode, difficultyLevel).copy()
        result.gameMode = gameMode
        return result
    }

    // index of the allowed value closest to the given one
    fun findNearestValueIndex(enumValue: EDifficultyElt, value: Int?) : Int? {
        if (value == null) return null
        return elts?.get(enumValue.name)?.values?.let { values ->
            values.minByOrNull { abs(it - value) }?.let { nearest -> values.indexOfFirst { it == nearest } }
        }
    }

    /**
     * One element's definition. Kryo's VersionFieldSerializer reads the fields marked Since only
     * from data at or above that version; older data keeps the defaults written here.
     */
    class DifficultyElement {
        var name : String = ""
        var gameMode : EGameMode? = null
        var type = DiffiEltType.Penalty
        var target : EDiffiStatTarget? = null
        var statToChange : EStat? = null
        var statsToChange : Array<EStat>? = null
        var statType = EModType.Add
        var perkInfo : StatAddPerk.StatPerkInfo? = null
        /**
         * Allowed amounts in order; a null array marks the element as boolean, and index order is
         * what getIndex, abyss points and setMoreDifficult step through.
         */
        var values: IntArray? = null
        /**
         * default is the baseline for getEltType, abyss points and stat mods. neutral is the
         * amount at which isNeutral treats the element as off, and the amount stored when the
         * element is set to false.
         */
        var default : Int = 0
        var neutral : Int = 0
        var weight : Int = 0
        /**
         * When true, a negative amount is shown as the infinite label and treated as Int.MAX_VALUE
         * by getEltType.
         */
        var nonnegative : Boolean = true
        /**
         * Lets addDiffElt list a boolean element even when its amount is 0.
         */
        var showFalseInfo = false
        fun isBoolean() = values == null
        /**
         * indexOf gives -1 when default is not among values, and the call gives null for boolean
         * elements.
         */
        fun defaultIndex() = values?.indexOf(default)
        var disabled = false
        var legacy = false
        fun isStatDiffElement() = statToChange != null || statsToChange != null
        /**
         * These fields make this element depend on another element's current amount.
         */
        @VersionFieldSerializer.Since(260324) var parent : EDifficultyElt? = null
        @VersionFieldSerializer.Since(260324) var valueWhenNoCondition = 0
        @VersionFieldSerializer.Since(260324) var parentCondition = MathEval.ECondition.Is
        @VersionFieldSerializer.Since(260324) var parentConditionValue = 1
        /**
         * With no parent, the check passes. Otherwise the parent's amount is read from the global
         * current setting, not from any particular DifficultySetting. With parentConditionValue 1
         * and amount 3: Is fails, IsNot passes, LargerThen passes, SmallerThen fails, LEqualTo
         * passes (1 <= 3) and SEqualTo fails. Any condition not matched falls through to false.
         */
        fun checkParentCondition() : Boolean {
            val parent = parent
            if (parent == null) return true
            val amount = Difficulty.amount(parent)
            when(parentCondition) {
                MathEval.ECondition.Is -> {
                    if (parentConditionValue == amount) return true
                }
                MathEval.ECondition.IsNot -> {
                    if (parentConditionValue != amount) return true
                }
                MathEval.ECondition.LargerThen -> {
                    if (parentConditionValue < amount) return true
                }
                MathEval.ECondition.SmallerThen -> {
                    if (parentConditionValue > amount) return true
                }
                MathEval.ECondition.LEqualTo -> {
                    if (parentConditionValue <= amount) return true
                }
                MathEval.ECondition.SEqualTo -> {
                    if (parentConditionValue >= amount) return true
                }
            }
            return false
        }

        /**
         * Bonus flips the sign, so weight 3 gives -3 for Bonus, 3 for Penalty and 0 for Neutral.
         */
        fun getWeightPerAmount() = when(type) {
            DiffiEltType.Bonus -> -weight
            DiffiEltType.Penalty -> weight
            DiffiEltType.Neutral -> 0
        }
        /**
         * Weight 3 on a Bonus gives " (-3)"; a zero result gives an empty string.
         */
        fun getWeightString() : String {
            val bonus = getWeightPerAmount()
            return if (bonus != 0) " ($bonus)" else ""
        }
        /**
         * An Add modifier puts value into amount; any other statType puts it into amountPercent.
         * statToChange is copied only when non-null, so the info keeps its own value otherwise.
         */
        fun toStatPerkInfo(value : Int) : StatAddPerk.StatPerkInfo {
            val result = StatAddPerk.StatPerkInfo()
            result.target = target
            if (statType == EModType.Add) result.amount = value else result.amountPercent = value
            statToChange?.let { result.statToChange = it }
            result.statsToChange = statsToChange
            return result
        }
        /**
         * Labels line up index by index with values; for a nonnegative element, negative entries
         * get the infinite label.
         */
        fun getValueNames() : List<String>? {
            return values?.map { if (nonnegative && it < 0) bundle("infinite") else it.toString() }
        }
    }

    /**
     * A player's chosen difficulty. Only names present in values are stored; every reader falls
     * back to the element's default for the rest.
     */
    class DifficultySetting {
        var gameMode: EGameMode? = null
        @VersionFieldSerializer.Since(260912) var difficulty: EDifficulty? = null
        @VersionFieldSerializer.Since(260912) var tormentLevel : Int? = null
        var values: HashMap<String, Int> = HashMap()

        /**
         * The result gets gameMode and a fresh HashMap holding the same entries, so later writes
         * to either map stay separate.
         */
        fun copy() : DifficultySetting {
            val result = DifficultySetting()
            result.gameMode = gameMode
            values.forEach { result.values[it.key] = it.value }
            return result
        }

        /**
         * Cached by computeAbyssPoint; itemBonus and expGoldBonus read this field, so compute it
         * after changing values.
         */
        var abyssPoint: Int = 0

        /**
         * Clearing statMods first makes the next createDifficultyPerk rebuild from the changed
         * amounts.
         */
        fun difficultyChanged() {
            clearStatModsForDifficultyPerk()
            Global.mc.onDifficultyChanged()
        }

        /**
         * An element counts as set when its amount differs from its neutral amount.
         */
        operator fun get(name: String) : Boolean = !isNeutral(name)

        /**
         * An element tied to another game mode is always neutral here. An unknown name is compared
         * against 0.
         */
        fun isNeutral(name : String) : Boolean {
            val elt = getElt(name)
            if (elt?.gameMode != null && elt.gameMode != gameMode) return true
            val neutral = elt?.neutral ?: 0
            return amount(name) == neutral
        }

        /**
         * Boolean elements are judged only by whether the amount is above 0; list elements are
         * judged against the default. For a Penalty list element with default 3, amount 5 is
         * Penalty and amount 1 is Bonus. With nonnegative, amount -1 becomes Int.MAX_VALUE, so it
         * exceeds any finite default.
         */
        fun getEltType(name : String) : DiffiEltType {
            val elt = getElt(name)
            var defaultAmount = elt?.default ?: 0
            var amount = amount(name)
            if (elt != null && elt.isBoolean()) {
                return when(elt.type) {
                    DiffiEltType.Bonus -> {
                        if (amount > 0) DiffiEltType.Bonus
                        else DiffiEltType.Penalty
                    }
                    DiffiEltType.Penalty -> {
                        if (amount > 0) DiffiEltType.Penalty
                        else DiffiEltType.Bonus
                    }
                    DiffiEltType.Neutral -> {
                        DiffiEltType.Neutral
                    }
                }
            }
            if (elt?.nonnegative == true) {
                // negative means infinite
                if (defaultAmount < 0) defaultAmount = Int.MAX_VALUE
                if (amount < 0) amount = Int.MAX_VALUE
            }
            if (amount == defaultAmount) return DiffiEltType.Neutral
            return when(elt?.type) {
                DiffiEltType.Bonus -> {
                    if (amount > defaultAmount) DiffiEltType.Bonus
                    else DiffiEltType.Penalty
                }
                DiffiEltType.Penalty -> {
                    if (amount > defaultAmount) DiffiEltType.Penalty
                    else DiffiEltType.Bonus
                }
                DiffiEltType.Neutral -> {
                    DiffiEltType.Neutral
                }
                null -> {
                    DiffiEltType.Neutral
                }
            }
        }

        /**
         * Sums a signed score over stored entries only, skipping elements tied to another game
         * mode. Boolean elements count amount minus default; list elements count index steps from
         * the default index. For example, a Penalty weight 4 moved from index 1 to 3 adds 8, and a
         * Bonus boolean of weight 2 turned on from default 0 adds -2, for a total of 6.
         */
        fun computeAbyssPoint() : Int {
            var result = 0
            values.entries.forEach {
                val elt = getElt(it.key)
                if (elt?.gameMode == null || gameMode == elt.gameMode) {
                    val bonus = if (elt != null) {
                        val quantity = if (elt.isBoolean()) amount(it.key) - elt.default
                        else getIndex(it.key).minus(elt.defaultIndex())
                        when (elt.type) {
                            DiffiEltType.Bonus -> -elt.weight * quantity
                            DiffiEltType.Penalty -> elt.weight * quantity
                            DiffiEltType.Neutral -> 0
                        }
                    } else 0
                    result += bonus
                }
            }
            abyssPoint = result
            return result
        }

        /**
         * Negative scores are clamped to 0. An abyssPoint of 50 gives an item bonus of 0.2 and an
         * exp/gold bonus of 0.25.
         */
        fun itemBonus() = max(abyssPoint, 0) * 0.004f
        fun expGoldBonus() = max(abyssPoint, 0) * 0.005f

        /**
         * Compares indices for list elements and raw amounts for booleans. The sign makes a Bonus
         * pass when this value is at most the other's, a Penalty when it is at least the other's,
         * and a Neutral always. Gives null for an unknown element.
         */
        fun isNotEasierThan(eltName : String, other : DifficultySetting) : Boolean? {
            val elt = getElt(eltName)
            if (elt != null) {
                val byIndex = !elt.isBoolean()
                val thisVal = if (byIndex) getIndex(eltName) else amount(eltName)
                val otherVal = if (byIndex) other.getIndex(eltName) else other.amount(eltName)
                val multiplier = when(elt.type) {
                    DiffiEltType.Bonus -> 1
                    DiffiEltType.Penalty -> -1
                    DiffiEltType.Neutral -> 0
                }
                return multiplier * otherVal.minus(thisVal) >= 0
            }
            return null
        }

        /**
         * otherValue is compared directly with this setting's index for list elements and with its
         * amount for booleans, so callers pass an index for list elements. A Bonus passes when
         * this value is at least otherValue, and a Penalty when it is at most otherValue. A
         * missing entry uses the default index.
         */
        fun isEasierOrEqualTo(eltName : String, otherValue : Int) : Boolean? {
            val elt = getElt(eltName)
            if (elt != null) {
                val byIndex = !elt.isBoolean()
                val thisVal = if (byIndex) getIndexOrDefault(eltName) else amount(eltName)
                val otherVal = otherValue
                val multiplier = when(elt.type) {
                    DiffiEltType.Bonus -> 1
                    DiffiEltType.Penalty -> -1
                    DiffiEltType.Neutral -> 0
                }
                return multiplier * otherVal.minus(thisVal) <= 0
            }
            return null
        }

        /**
         * A null other always counts as easier. Only this setting's stored names are checked. The
         * first element where this setting is easier returns false at once. True needs at least
         * one element that is strictly harder, so identical settings give false.
         */
        fun isMoreDifficultThan(other: DifficultySetting?) : Boolean {
            other ?: return true
            var fullyEq = true
            values.entries.forEach {
                val elt = getElt(it.key)
                if (elt != null) {
                    val byIndex = !elt.isBoolean()
                    val thisVal = if (byIndex) getIndexOrDefault(it.key) else amount(it.key)
                    val otherVal = if (byIndex) other.getIndexOrDefault(it.key) else other.amount(it.key)
                    val multiplier = when(elt.type) {
                        DiffiEltType.Bonus -> 1
                        DiffiEltType.Penalty -> -1
                        DiffiEltType.Neutral -> 0
                    }
                    val difficultyCheck = multiplier * otherVal.minus(thisVal)
                    if (difficultyCheck < 0) return false
                    if (difficultyCheck > 0) fullyEq = false
                }
            }
            return !fullyEq
        }

        /**
         * Lists names that setMoreDifficult could still push harder, in elts order, leaving out
         * Quest elements. Qualifying are: boolean Bonuses currently above 0, boolean Penalties at
         * 0 or below, list Bonuses above index 0, and list Penalties below their last index. An
         * unstored list element is treated as index 0, and Neutral elements never qualify.
         */
        fun getAvailableNewAbyssalPenalty() : List<String> {
            val result = ArrayList<String>()
            elts?.let { elts ->
                val eltCandidate = LinkedHashMap<String, DifficultyElement>()
                elts.forEach {
                    if (it.value.gameMode != EGameMode.Quest)
                        eltCandidate[it.key] = it.value
                }
                eltCandidate.entries.forEach {
                    val key = it.key
                    val elt = it.value
                    val diffiAmount = amount(key)
                    if (elt.isBoolean()) {
                        if (elt.type == DiffiEltType.Bonus && diffiAmount > 0
                            || elt.type == DiffiEltType.Penalty && diffiAmount <= 0)
                            result += key
                    } else {
                        val diffiIndex = getIndex(key) ?: 0
                        when (elt.type) {
                            DiffiEltType.Bonus -> {
                                if (diffiIndex > 0) result += key
                            }
                            DiffiEltType.Penalty -> {
                                if (diffiIndex < (elt.values?.size ?: 0) - 1) result += key
                            }
                            else -> {}
                        }
                    }
                }
            }
            return result
        }

        operator fun get(enumValue : EDifficultyElt) = get(enumValue.name)
        fun set(enumValue : EDifficultyElt, newValue: Int?) = set(enumValue.name, newValue)
        /**
         * Writes to an element tied to another game mode are ignored, and a null newValue leaves
         * the map unchanged.
         */
        operator fun set(str: String, newValue: Int?) {
            val elt = getElt(str)
            val elementCondition = elt?.gameMode
            if (elementCondition != null && gameMode != elementCondition) return
            else if (newValue != null) values[str] = newValue
        }
        fun set(enumValue : EDifficultyElt, flag: Boolean?) = set(enumValue.name, flag)
        /**
         * True stores 1. False stores the element's neutral amount, or 0 for an unknown name.
         */
        operator fun set(str: String, flag: Boolean?) {
            val elt = getElt(str)
            val elementCondition = elt?.gameMode
            if (elementCondition != null && gameMode != elementCondition) return
            else if (flag != null) values[str] =
                if (flag) 1 else elt?.neutral ?: 0
        }

        /**
         * Moves one step harder. A Penalty boolean is switched on and a Penalty list moves to
         * index + 1; a Bonus boolean is switched off and a Bonus list moves to index - 1. Nothing
         * happens for an unknown name, a Neutral element or an unstored list element, since
         * getIndex is then null.
         */
        fun setMoreDifficult(name: String?) {
            name ?: return
            elts?.get(name)?.let { diffElt : DifficultyElement ->
                if (diffElt.type == DiffiEltType.Penalty) {
                    if (diffElt.isBoolean()) {
                        if (!get(name)) {
                            set(name, true)
                        }
                    } else {
                        getIndex(name)?.let {
                            if (it >= 0) {
                                set(name, diffElt.values?.getBounded(it + 1))
                            }
                        }
                    }
                } else if (diffElt.type == DiffiEltType.Bonus) {
                    if (diffElt.isBoolean()) {
                        if (get(name)) {
                            set(name, false)
                        }
                    } else {
                        getIndex(name)?.let {
                            if (it >= 0) {
                                set(name, diffElt.values?.getBounded(it - 1))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Stores the preset amount for this element, subject to set's game-mode check.
         */
        fun setPreset(enumValue : EDifficultyElt, gameMode: EGameMode, difficulty : EDifficulty, tormentLevel : Int) {
            set(enumValue, Difficulty.getPresetAmount(gameMode, difficulty, tormentLevel, enumValue))
        }

        // index of the allowed value closest to the stored amount
        fun getIndex(name: String): Int? {
            // Uses the same nearest-value rule as findNearestValueIndex on the stored amount. It
            // is null when nothing is stored, so unlike amount() it does not fall back to the
            // default.
            return values[name]?.let { value ->
                elts?.get(name)?.values?.let { values ->
                    values.minByOrNull { abs(it - value) }?.let { nearest -> values.indexOfFirst { it == nearest } }
                }
            }
        }
        /**
         * Falls back to the element's default index when nothing is stored.
         */
        fun getIndexOrDefault(name: String) : Int?
            = getIndex(name) ?: getElt(name)?.defaultIndex()
        fun getIndex(enumValue : EDifficultyElt) = getIndex(enumValue.name)
        /**
         * Lookup order is the stored amount, then the element default, then 0; a null name gives
         * 0.
         */
        fun amount(name: String?): Int {
            name ?: return 0
            return values[name] ?: elts?.get(name)?.default ?: 0
        }
        /**
         * Gives an empty string for an unknown element and the infinite label for negative amounts
         * of nonnegative elements.
         */
        fun amountString(name: String): String {
            val elt = getElt(name) ?: return ""
            val amount = amount(name)
            return if (elt.nonnegative && amount < 0) bundle("infinite") else amount.toString()
        }
        fun amount(enumValue : EDifficultyElt?) = amount(enumValue?.name)

        /**
         * Cache of modifiers built from the stored values; null means not yet built.
         */
        var statMods: Array<StatAddPerk.StatPerkInfo>? = null
        /**
         * Only stat elements whose stored amount differs from their default give a modifier, so
         * unstored elements give none.
         */
        fun createStatMods() {
            statMods = ArrayList<StatAddPerk.StatPerkInfo>().apply {
                values.entries.forEach {
                    val elt = getElt(it.key)
                    val statMod = if (elt != null && elt.isStatDiffElement() && it.value != elt.default) {
                        elt.toStatPerkInfo(it.value)
                    } else null
                    statMod?.let { add(it) }
                }
            }.toTypedArray()
        }
        fun clearStatModsForDifficultyPerk() { statMods = null }
        /**
         * Builds the cache on first use, then keeps only the entries whose isTargetElts(target) is
         * true. Gives null when nothing matches; otherwise a single no-effect DifficultyTrait perk
         * carries all matches.
         */
        fun createDifficultyPerk(target : EDiffiStatTarget) : StatAddPerk? {
            if (statMods == null) createStatMods()
            val statMods = statMods?.let { ArrayList<StatAddPerk.StatPerkInfo>().apply {
                it.forEach { if (it.isTargetElts(target)) add(it) }
            }.toTypedArray() }
            return if (statMods == null || statMods.isEmpty()) null else StatAddPerk("diff_mod", statMods, noEffect = true).apply { perkType = Perk.EPerkType.DifficultyTrait }
        }

        /**
         * Rebuilds the list in elts key order.
         */
        fun getDifficultyInfos(list: ArrayList<WidgetGroup>) {
            list.clear()
            elts?.keys?.forEach { name -> addDiffElt(this@DifficultySetting, list, name) }
        }
        /**
         * onlyInfo marks a boolean element at 0, which uses the "_not" bundle keys. An entry is
         * added when that state has showFalseInfo set, or when the element is not neutral. The
         * colour follows getEltType, and the amount text goes into both descriptions.
         */
        private fun addDiffElt(source: DifficultySetting, list: ArrayList<WidgetGroup>, name: String) {
            val eltType = source.getEltType(name)
            val diffiAmount = source.amount(name)
            val elt = getElt(name)
            val color = when (eltType) {
                DiffiEltType.Bonus -> posiColor
                DiffiEltType.Penalty -> negaColor
                DiffiEltType.Neutral -> neutralColor
            }
            val enumValue : EDifficultyElt? = EDifficultyElt.values().firstOrNull { it.name == name }
            val onlyInfo = elt != null && elt.isBoolean() && diffiAmount == 0
            if (elt != null && (onlyInfo && elt.showFalseInfo || !source.isNeutral(name))) {
                val amountString = if (elt.nonnegative && diffiAmount < 0) bundle("infinite") else diffiAmount.toString()
                val textButton = TextButton(I18NManager.getBundle(name + if (onlyInfo) "_not_simple_desc" else "_simple_desc", amountString),
                    Global.assets.uiSkin, "transparent")
                textButton.label.wrap = true
                textButton.label.color = color
                val tooltipBundle = I18NManager.getBundle(if (onlyInfo) name + "_not" else name)
                val lossTooltipText = I18NManager.getBundle(name + if (onlyInfo) "_not_desc" else "_desc", amountString)
                val position = TooltipManager.EPosition.Upper
                textButton.addTooltip(tooltipBundle, lossTooltipText, tooltipPos = position, width = 180f)
                list += textButton
            }
        }
    }

    /**
     * createDifficultyPerk filters stat modifiers by one of these targets.
     */
    enum class EDiffiStatTarget { Allies, Enemies, AllyLeader, EnemyLeader }
    /**
     * Each constant's name is the key used in elts and in a setting's values.
     */
    enum class EDifficultyElt {
        DeathDoor, Retry, Continue, AllyCorpseVanish, CorpseTimeLimit, ReviveAllyAfterBattle,
        HealAllyRatioAfterBattle, AllyDefStatLimit, EnemyDefStatLimit, UndeadMaxRevive, MaxChargeMag, EnemySpawnLevel,
        EnemySkillLevel, EnemySize, BossConBonus, TrapVariety, EnemyAuraMinDungeonLevel,
        EnemyAuraOdd, Corruption, WorldTurnLimit, DecreaseSecurityOnlyWhenPassingTurn, WorldSize,
        EnvHazard, LegacyRoomGenRatio, AllowHighGroundRoomGen, RoomGenSize, DungeonFloorSize,
        ObstacleN, TrapN, InvasionStartWeek, InvasionTerm, QuestSecurity,
        EnemyTrapUseLevel, EnemyLevelBoundBelowToPlayer, EnemyPlayerBoundDiff,
        XpGainMultiplier, ExplorationInvasionDelayingBonus, BossInvasionDelayingBonus
    }
    /**
     * Decides the sign of weights and the direction of "harder" in every comparison above.
     */
    enum class DiffiEltType { Bonus, Penalty, Neutral }
}
