/*
 * Evaluates text formulas chosen by an EMathExpression key, compiling them with exp4j. A
 * MathExpression is built from lines of text. Leading ':=' lines become keyed dictionaries or
 * 1-based array functions, and the remaining lines become a tree of ConditionalExpression nodes
 * whose conditions test game state. At evaluation, the tree is walked depth-first to the first
 * leaf whose chain of conditions passes. That leaf's variables are filled from the EArg values,
 * the dictionaries and argMap, and then it is evaluated. The shared expressions map is what get,
 * evalDouble, hasFormula and eval read.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.ObjectMap
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.isNotNullOrEmpty
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier
import net.objecthunter.exp4j.Expression
import net.objecthunter.exp4j.ExpressionBuilder
import net.objecthunter.exp4j.function.Function
import kotlin.math.roundToInt

object MathEval {
    /**
     * When true, parsing and evaluation log each step, but only if the Gdx log level is also at
     * least LOG_DEBUG.
     */
    var debug = false
    /**
     * Holds one formula per key. A key with no entry makes evalDouble return 0.0 and eval return
     * 0.
     */
    var expressions: HashMap<EMathExpression, MathExpression> = HashMap()
    var statExpressions: ObjectMap<EStat, Array<StatExpression>> = ObjectMap()

    /**
     * rand, randInt, min, max and coerceIn are registered on every expression that parseExpression
     * builds, so any formula line may call them. Each has a fixed argument count: 2, 2, 2, 2 and
     * 3.
     */
    var rand: Function = object: Function("rand", 2) {
        override fun apply(vararg args: Double): Double {
            return Randomizer.static.nextDoubleFromTo(args[0], args[1])
        }
    }

    /**
     * Both bounds are rounded to Int before the draw, so randInt(1.6, 4.2) asks Randomizer for an
     * int from 2 to 4, and the result comes back as a Double.
     */
    var randIntRange: Function = object: Function("randInt", 2) {
        override fun apply(vararg args: Double): Double {
            return Randomizer.static.nextIntFromTo(args[0].roundToInt(), args[1].roundToInt()).toDouble()
        }
    }

    var min: Function = object: Function("min", 2) {
        override fun apply(vararg args: Double): Double {
            return Math.min(args[0], args[1])
        }
    }

    var max: Function = object: Function("max", 2) {
        override fun apply(vararg args: Double): Double {
            return Math.max(args[0], args[1])
        }
    }

    /**
     * coerceIn(x, lo, hi) uses Kotlin's coerceIn, which throws IllegalArgumentException when lo is
     * greater than hi, so a formula with crossed bounds fails at evaluation.
     */
    var coerceIn: Function = object: Function("coerceIn", 3) {
        override fun apply(vararg args: Double): Double {
            return args[0].coerceIn(args[1], args[2])
        }
    }

    /**
     * Each entry's name is declared as an exp4j variable in every formula. getVar supplies the
     * value at evaluation, and entries that resolve to null are not set in that call.
     */
    enum class EArg(){
        Value,
        GameDifficulty,
        DungeonLength,
        DungeonDifficulty,
        CorruptionN,
        PlayerPartySize,
        PlayerPartyLevelMean,
        UnitLevel,
        ClassLevel,
        SubClassLevel,
        ExpWeight,
        UnitWeight,
        StatAmount,
        BasePrice,
        ItemLevel,
        SkillLevel,
        SchoolLevel,
        BaseSoulPrice,

    }
    /**
     * This is the base variable list that parseString declares for every MathExpression.
     */
    val nameArray = EArg.entries.map{it.name}.toTypedArray<String>()

    /**
     * These are the comparison kinds parseCondition produces: Is and IsNot come from ==, is, !=
     * and isNot, LEqualTo stands for >=, and SmallerThen-style SEqualTo stands for <=.
     */
    enum class ECondition(){
        Is,
        IsNot,
        LargerThen,
        SmallerThen,
        LEqualTo,
        SEqualTo,
    }

    /**
     * A condition's left side, or a dictionary's 'when' part, must match one of these names
     * exactly. Else marks a fallback branch that has no operator, and Category is tested by
     * checkCondition through the unit's categories.
     */
    enum class EConditionVar(){
        GameMode,
        GameDifficultyLevel,
        DungeonType,
        QuestType,
        DungeonDifficulty,
        DungeonLength,
        PartyType,
        EnemyThreat,
        Category,
        ItemType,
        WeaponType,
        WeaponGrade,
        Value,
        Else,
    }
    val statInfluenceMap = HashMap<EStat, Array<StatExpression>>()

    enum class EMathExpression(){
        GoldRewardFromEnemy,
        BribeGoldCost,
        DungeonEventGoldCost,
        DungeonEventGoldReward,
        DungeonEventSoulCost,
        DungeonEventSoulReward,
        QuestGoldReward,
        QuestSoulReward,
        QuestDungeonLength,
        ShrineGold,
        ShrineSoul,
        BookPrice,
        ScrollPrice,
        EnemyPartyWeight,
        EnemyBaseLevel,
        SkillLevel,
        SpellLevel,
        ScrollLevel,
        MercLevel,
        ItemPrice,
        MonsterLevel,
        XPRewardFromEnemy,
        XPToLevelUp,
        XPOrbAmount,
        GoldForStat,
        SoulForStat,
        ItemLevel,
        SellGoldPrice,
        SellSoulPrice;

        // Names returned here are declared as extra formula variables in parseString. During
        // evaluate they are filled only from numeric argMap entries, and every other key gets
        // none.
        fun getAdditionalVariable(): List<String>?{
            return when(this){
                ShrineGold, ShrineSoul -> listOf("ShrineEventLevel")
                else -> null
            }
        }
    }

    /**
     * Holds one parsed formula: keyed dictionaries in maps, array functions handed to the tree,
     * and the root ConditionalExpression that eval walks.
     */
    open class MathExpression(){
        var root: ConditionalExpression? = null
        var aditionalVars: List<String>? = null
        var enum: EMathExpression? = null
        var maps: HashMap<String, EvalDict>? = null
        /**
         * Parses 'name when Var := k1 -> v1 | k2 -> v2' into a keyed table, or 'name := v1 | v2'
         * into an array. For example, 'Bonus when DungeonType := Cave -> 5 | Forest -> 8 | Else ->
         * 2' gives keys [Cave, Forest, Else] and values [5, 8, 2]. A missing or non-numeric value
         * becomes 0.0. If the text after 'when' names no EConditionVar, the line is read as an
         * array.
         */
        class EvalDict(str: String){
            var name: String
            var conditionVar: EConditionVar? = null
            var keys: Array<String>
            var values: Array<Double>
            var default: Double = 0.0
            var isArrayFunction: Boolean = false
            init{
                val splits = str.split(":=")
                val nameSplits = splits[0].split("when").map{it.trim()}
                val splitValues = splits[1].split('|')
                name = nameSplits[0]
                conditionVar = EConditionVar.entries.find{it.name == nameSplits.getOrNull(1)}
                if(conditionVar != null){
                    val kvSplits = splitValues.map { it.split("->").map { it.trim() } }
                    keys = kvSplits.map{it[0]}.toTypedArray<String>()
                    values = kvSplits.map { it.getOrNull(1)?.toDoubleOrNull() ?: 0.0 }.toTypedArray<Double>()
                }
                else{
                    // Without a condition variable the entries form a 1-based array
                    keys = splitValues.mapIndexed { index, s -> (index+1).toString() }.toTypedArray<String>()
                    values = splitValues.map { it.toDoubleOrNull() ?: 0.0 }.toTypedArray<Double>()
                    // Array dictionaries become exp4j functions through DictFunction rather than
                    // variables, so 'Tier := 10 | 20 | 30' is called in a formula as Tier(2).
                    isArrayFunction = true
                }
                if(debug) {
                    if (isArrayFunction) {
                        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                            Gdx.app.debug("DEBUG", "Array $name made:\n" + "  " + values.joinToString("/"))
                    } else {
                        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                            Gdx.app.debug("DEBUG", "Dict $name made:\n" + "  " + keys.joinToString("/") + "\n" + "  " + values.joinToString("/"))
                    }
                }
            }
            /**
             * An unknown or null key falls back to the last value, so the final entry acts as the
             * default: key 'Swamp' in the Bonus example yields 2. values always has at least one
             * entry, because split always returns at least one piece.
             */
            fun get(key: String?): Double{
                var idx: Int? = null
                if(key != null){
                    idx = keys.indexOf(key)
                    if(idx >= 0){
                        val get = values[idx]
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug("DEBUG", "EvalDict:$name[$key] -> $get")
                        }
                        return get
                    }
                }
                val get = values.last()
                if(debug) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "EvalDict:$name[$key] Else-> $get")
                }
                return get
            }
            /**
             * The index is 1-based: Tier(2) reads values position 1, which is 20 for 10 | 20 | 30.
             * Indexes outside the array are left to getBounded.
             */
            fun get(index: Int): Double{
                val get = values.getBounded(index-1).toDouble()
                if(debug) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "EvalDict:$name[${index-1}] -> $get")
                }
                return get
            }
            fun get(): Double{
                return 0.0
            }
        }
        /**
         * Exposes an array dictionary as a one-argument exp4j function named after it. The
         * argument is rounded first, so Tier(1.6) reads entry 2.
         */
        class DictFunction(var dict: EvalDict): Function(dict.name, 1) {
            override fun apply(vararg args: Double): Double {
                return dict.get(args[0].roundToInt())
            }
        }

        /**
         * One node of a condition tree, holding its condition (varToCheck or diffiEltToCheck,
         * condition, arg and argN) and, on leaves, the compiled expression. exp links back to the
         * owning MathExpression for its dictionaries and extra variables.
         */
        class ConditionalExpression(){
            var varToCheck: EConditionVar? = null; var diffiEltToCheck: Difficulty.EDifficultyElt? =null
            var arg: String? = null; var argN: Int? = null
            var condition: ECondition? = null
            var str: String? = null; var expr: Expression? = null
            var parent: ConditionalExpression? = null; var children: ArrayList<ConditionalExpression>? = null
            var exp: MathExpression? = null
            constructor(exp: MathExpression, str: String, variables: List<String>): this() {
                this.exp = exp
                parse(str, variables, null)
            }
            constructor(exp: MathExpression, strList: List<String>, variables: List<String>, functions: List<Function>?):this() {
                this.exp = exp
                parse(strList, variables, functions)
            }

            /**
             * The parent link is what parse uses to climb back up after finishing a line.
             */
            fun addChild(child: ConditionalExpression){
                if(children == null) children = ArrayList<ConditionalExpression>()
                children?.add(child)
                child.parent = this
            }
            fun checkAndEvaluate(dungeon: Dungeon? = null, questInfo: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, item: ItemModel? = null, value: Int?, argMap: Map<String,Any>?): Double?{
                // Depth-first search where the first leaf whose whole chain of conditions passes
                // gives the result. If a node's condition passes but none of its children match,
                // it returns null and the search moves on to its next sibling. The root has a
                // condition only when the formula is a single conditional line.
                if(checkCondition(dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap)){
                    // Only leaves evaluate; a node with children returns only what one of its
                    // children returns.
                    if(this.children == null){
                        return evaluate(dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap)
                    }
                    for(child in children ?: listOf()){
                        val res = child.checkAndEvaluate(dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap)
                        // The first non-null child result wins, so line order in the formula sets
                        // priority among alternatives.
                        if(res != null) return res
                    }

                }
                return null
            }
            // Each line is "cond -> cond -> ... -> expression"; conditions become nested child nodes
            fun parse(strArray: List<String>, variables: List<String>, fts : List<Function>?){
                // With an empty list the node keeps a null expr, so evaluating it falls back to
                // 0.0.
                if(strArray.size == 0) return
                // A single line puts its condition, if it has one, on this node itself instead of
                // making a child.
                if(strArray.size == 1) parse(strArray[0], variables, fts)
                else {
                    // Lines 'A -> B -> x', 'C -> y', 'Else -> z' build root -> A -> {B: x, C: y,
                    // Else: z}. After each line the cursor steps up one level, so the next line's
                    // first condition becomes a sibling of the previous line's last one. An Else
                    // line steps up past itself and one level more, so the line after it attaches
                    // beside A.
                    val array = strArray.filter { it.isNotNullOrEmpty() }.map { it.split("->").map { it.trim() } }
                    var node: ConditionalExpression? = this
                    for (r in array) {
                        // Every part except the last is a condition, and the last part is the
                        // expression for the innermost node.
                        val stmt = r.subList(0, r.size - 1)
                        for (s in stmt) {
                            val child = ConditionalExpression().also { it.exp = this.exp }
                            child.parseCondition(s)
                            node?.addChild(child)
                            node = child
                        }
                        node?.parseExpression(r.last(), variables, fts)
                        // Climbing past Else nodes here, plus the step below, is what closes a
                        // group of alternatives.
                        while (node?.varToCheck == EConditionVar.Else) {
                            node = node?.parent
                        }
                        node = node?.parent
                    }
                }
            }
            /**
             * Only the first '->' splits the text: 'DungeonLength > 3 -> 2 * Value' puts the
             * condition on this node and compiles '2 * Value'.
             */
            fun parse(str: String, variables: List<String>, fts: List<Function>?) {
                if(str.contains("->")){
                    val split = str.split("->", limit = 2)
                    val condition = split[0].trim()
                    parseCondition(condition)
                    split.getOrNull(1)?.also { parseExpression(it, variables, fts) }
                }
                else parseExpression(str, variables, fts)
            }
            /**
             * Declares the built-in functions, any array functions and every passed variable name.
             * A name that the text uses but that was not declared makes exp4j's build() throw, so
             * such errors show up when formulas are loaded.
             */
            fun parseExpression(str: String, variables: List<String>, fts: List<Function>?){
                this.str = str
                val exp = ExpressionBuilder(str)
                    .functions(rand, randIntRange, min, max, coerceIn)
                fts?.also{exp.functions(it)}
                this.expr = exp.variables(*variables.toTypedArray())
                    .build()
            }
            /**
             * 'DungeonDifficulty >= 3' splits into DungeonDifficulty and 3, giving varToCheck
             * DungeonDifficulty, arg '3', argN 3 and condition LEqualTo. The left side is looked
             * up both as a Difficulty element and as an EConditionVar, and it throws if neither
             * matches. A numeric arg such as 2.6 is rounded to argN 3.
             */
            fun parseCondition(str: String){
                val split = str.split(">=", "<=", ">", "<", "==", "!=", "isNot", "is").map { it.trim() }
                this.diffiEltToCheck = split.getOrNull(0)?.let { s -> Difficulty.EDifficultyElt.entries.find { it.name == s } }
                this.varToCheck = split.getOrNull(0)?.let { s -> EConditionVar.entries.find { it.name == s } }
                if(this.varToCheck == EConditionVar.Else) return
                if(this.varToCheck == null && this.diffiEltToCheck == null) throw Exception("Parsing Math expression failed in $str : No Variable to Check")
                this.arg = split.getOrNull(1)
                this.argN = arg?.toDoubleOrNull()?.roundToInt()
                // The two-character operators are tested before '>' and '<', so '>=' is never read
                // as '>'. isNot reaches the IsNot branch before the plain 'is' check.
                if(str.contains(">=")) this.condition = ECondition.LEqualTo
                else if(str.contains("<=")) this.condition = ECondition.SEqualTo
                else if(str.contains(">")) this.condition = ECondition.LargerThen
                else if(str.contains("<")) this.condition = ECondition.SmallerThen
                else if(str.contains("!=") || str.contains("isNot")) this.condition = ECondition.IsNot
                else if(str.contains("==") || str.contains("is")) this.condition = ECondition.Is

            }
            /**
             * Dumps this node and, indented, its children, for debugging.
             */
            override fun toString(): String {
                return "${varToCheck?.name ?: diffiEltToCheck?.name ?: ""} ${condition?.name ?: ""} $arg -> $str" +
                        "\n${this.children?.map{"   " + it.toString()}}"
            }
            /**
             * Returns the text value used by Is and IsNot and as a dictionary key. Any argMap
             * entry under the variable's name wins as text, so an Int 5 gives '5' but a Double 5.0
             * gives '5.0'. PartyType, EnemyThreat and DungeonType throw when what they read is
             * null. QuestType prefers questInfo over the dungeon's node. Numeric variables return
             * null here, so callers fall back to getConditionInt.
             */
            fun getConditionVar(dungeon: Dungeon? = null, questInfo: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, itemModel: ItemModel? = null, value: Int?, varToCheck: EConditionVar?, argMap: Map<String,Any>?): String?{
                val overId = argMap?.getOrNull(varToCheck?.name)?.toString()
                if(overId != null) return overId
                return when(varToCheck){
                    EConditionVar.PartyType -> enemyParty?.partyType?.name ?: throw(Exception("Formula condition checking failed. party should be assigned to check PartyType."))
                    EConditionVar.EnemyThreat -> enemyParty?.partyThreat?.name ?: throw(Exception("Formula condition checking failed. party should be assigned to check PartyThreat."))
                    EConditionVar.DungeonType -> {
                        if(dungeon == null) throw(Exception("Formula condition checking failed. dungeon should be assigned to check DungeonType."))
                        dungeon.type?.name
                    }
                    EConditionVar.QuestType -> {
                        if(dungeon == null && questInfo == null) throw(Exception("Formula condition checking failed. dungeon or quest info should be assigned to check Quest Type."))
                        questInfo?.type?.name ?: dungeon?.dungeonNode?.questType?.name
                    }
                    EConditionVar.GameMode -> Global.gameMode.name
                    EConditionVar.WeaponType -> itemModel?.weaponType?.name
                    EConditionVar.WeaponGrade -> itemModel?.weaponGrade?.name
                    EConditionVar.ItemType -> itemModel?.itemType?.name
                    else -> { null}
                }
            }
            /**
             * Only a Number in argMap overrides the result here. DungeonDifficulty throws when no
             * difficulty is found. Any variable without its own branch, including
             * Difficulty-element conditions, reads Difficulty.amount for diffiEltToCheck.
             */
            fun getConditionInt(dungeon: Dungeon? = null, questInfo: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, itemModel: ItemModel? = null, value: Int?, varToCheck: EConditionVar?, argMap: Map<String,Any>?): Int?{
                val overId = argMap?.getOrNull(varToCheck?.name) as? Number
                if(overId != null) return overId.toInt()
                return when(varToCheck){
                    EConditionVar.DungeonDifficulty -> EArg.DungeonDifficulty.getVar(dungeon, argMap = argMap, value = value)?.roundToInt() ?: throw(Exception("Formula condition checking failed. dungeon should be assigned to check DungeonDifficulty."))
                    EConditionVar.GameDifficultyLevel -> EArg.GameDifficulty.getVar(argMap = argMap)?.roundToInt()
                    EConditionVar.DungeonLength -> EArg.DungeonLength.getVar(dungeon, argMap = argMap)?.roundToInt()
                    EConditionVar.Value -> value
                    else -> { Difficulty.amount(diffiEltToCheck) }
                }
            }
            /**
             * Category throws without a unit; Is keeps the membership result and any other
             * operator negates it. For other variables, Is and IsNot compare text when
             * getConditionVar returns some, and otherwise compare the integer to argN. The
             * ordering operators always use integers, with a missing side read as 0, so
             * 'DungeonLength > 0' fails when no length is known. A node with no operator, such as
             * Else, passes.
             */
            fun checkCondition(dungeon: Dungeon? = null, quest: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, itemModel: ItemModel? = null, value: Int?, argMap: Map<String,Any>?): Boolean{
                if(this.varToCheck == EConditionVar.Category){
                    if(unit == null) throw Exception("Formula condition checking failed. unit should be assigned to check Unit Category.")
                    val cat = EUnitCategory.entries.find{it.name == arg}
                    val res = unit.isInCategory(cat)
                    return if(this.condition ==  ECondition.Is) res else !res
                }

                val varMap = argMap?.getOrNull(this.varToCheck?.name)

                val stringVar = getConditionVar(dungeon, quest, playerParty, enemyParty, unit, itemModel, value, this.varToCheck, argMap)
                val intVar = getConditionInt(dungeon, quest, playerParty, enemyParty, unit, itemModel, value, this.varToCheck, argMap)
                return when(this.condition){
                    ECondition.Is -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}(${stringVar ?: intVar}) is ${arg ?: argN} -> ${if (stringVar != null) (stringVar == this.arg) else (intVar == this.argN)}"
                                )
                        }
                        if(stringVar != null) stringVar == this.arg else intVar == this.argN
                    }
                    ECondition.IsNot -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}(${stringVar ?: intVar}) is not ${arg ?: argN} -> ${if (stringVar != null) (stringVar != this.arg) else (intVar != this.argN)}"
                                )
                        }
                        !if(stringVar != null) stringVar == this.arg else intVar == this.argN
                    }
                    ECondition.LargerThen -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}($intVar) > ${this.argN} -> ${(intVar ?: 0) > (this.argN ?: 0)}"
                                )
                        }
                        (intVar ?: 0) > (this.argN ?: 0)
                    }
                    ECondition.SmallerThen -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}($intVar) < ${this.argN} -> ${(intVar ?: 0) < (this.argN ?: 0)}"
                                )
                        }
                        (intVar ?: 0) < (this.argN ?: 0)
                    }
                    ECondition.LEqualTo -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}($intVar) >= ${this.argN} -> ${(intVar ?: 0) >= (this.argN ?: 0)}"
                                )
                        }
                        (intVar ?: 0) >= (this.argN ?: 0)
                    }
                    ECondition.SEqualTo -> {
                        if(debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                    "DEBUG",
                                    "Checking ${this.varToCheck ?: this.diffiEltToCheck}($intVar) <= ${this.argN} -> ${(intVar ?: 0) <= (this.argN ?: 0)}"
                                )
                        }
                        (intVar ?: 0) <= (this.argN ?: 0)
                    }
                    null -> {true}
                }
            }

            /**
             * Sets each EArg that resolves, then each dictionary variable to the entry chosen by
             * its condition variable: the text key, else the integer as text, so difficulty 3
             * looks up key '3'. Then the extra variables are set, and the expression is evaluated.
             * The Expression is kept between calls, so a name not set now keeps its earlier value,
             * while a name never set makes exp4j throw.
             */
            fun evaluate(dungeon: Dungeon?, quest: QuestNode.QuestInfo?, playerParty: Party?, enemyParty: Party?, unit: UnitModel?, itemModel: ItemModel?, value: Int?, argMap: Map<String,Any>?): Double {
                for(arg in EArg.entries){
                    val argValue = arg.getVar(dungeon, playerParty, enemyParty, unit, itemModel, argMap, value)
                    if(argValue != null) {
                        if (debug) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug("DEBUG", "Setting variable ${arg.name} : $argValue in ${this.str}")
                        }
                        this.expr?.setVariable(arg.name, argValue)
                    }
                }
                exp?.also { e -> e.maps?.forEach { this.expr?.setVariable(it.key, it.value.get(getConditionVar(dungeon, quest, playerParty, enemyParty, unit, itemModel, value, it.value.conditionVar, argMap) ?: getConditionInt(dungeon, quest, playerParty, enemyParty, unit, itemModel, value, it.value.conditionVar, argMap)?.toString())) } }
                exp?.aditionalVars?.forEach { v ->
                    val ch = argMap?.getOrNull(v) as? Number
                    if(ch != null) {
                        val cheap = ch.toDouble()
                        if (cheap != null) {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug("DEBUG", "Setting additional variable $v : $cheap in ${this.str}")
                            this.expr?.setVariable(v, cheap)
                        }
                    }
                }
                // A node with no compiled expression evaluates to 0.0.
                val evalDouble = this.expr?.evaluate() ?: 0.0
                if(debug) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "Evaluated $str : $evalDouble")
                }
                return evalDouble
            }
        }
        /**
         * Parses all lines at construction; enum decides which extra variables are declared.
         */
        constructor(enum: EMathExpression?, formulas: Array<String>): this() {
            this.enum = enum
            parseString(formulas)
        }
        // Leading lines containing ":=" define lookup dictionaries or array functions
        fun parseString(formulas: Array<String>){
            val splitArray = formulas.toList()
            var idx: Int = 0
            var functions: MutableList<Function>? = null
            // When a line without ':=' exists, idx stops on the first such line, which is where
            // the condition lines begin.
            for((i, s) in splitArray.withIndex()){
                idx = i
                if(s.contains(":=")) {
                    val dict = EvalDict(s)
                    // Arrays become functions passed to every node. Keyed dictionaries become
                    // variables named after the dictionary and are looked up anew on each
                    // evaluation.
                    if(dict.isArrayFunction) {
                        if(functions == null) functions = ArrayList<Function>()
                        functions.add(DictFunction(dict))
                    }
                    else {
                        if(maps == null)maps = HashMap<String, EvalDict>()
                        maps?.put(dict.name, dict)
                    }
                } else break
            }


            // Every node declares the same variable set: all EArg names, the dictionary names and
            // any extra names for this enum.
            var variables = nameArray.toList()
            if(maps != null) variables += maps?.keys?.toList() ?: listOf<String>()

            aditionalVars = enum?.getAdditionalVariable()
            if(aditionalVars != null) variables += aditionalVars!!

            root = ConditionalExpression(this, splitArray.subList(idx, splitArray.size), variables, functions)
        }
        /**
         * Returns 0.0 when there is no tree or when no leaf's conditions pass.
         */
        fun eval(dungeon: Dungeon? = null, questInfo: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, item: ItemModel? = null, value: Int?, argMap: Map<String,Any>?): Double{
            return root?.checkAndEvaluate(dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap) ?: 0.0
        }
    }

    /**
     * Adds to a formula a modType, which is Add unless set, plus stat and value arrays that are
     * lateinit and throw if read before being assigned.
     */
    class StatExpression() : MathExpression(){
        public var modType: StatModifier.EModType = StatModifier.EModType.Add
        public lateinit var stat: Array<EStat>
        public lateinit var value: Array<String>
    }

    public fun get(type: EMathExpression): MathExpression?{
        return expressions.get(type)
    }
    /**
     * Returns 0.0 both for a missing formula and for one whose conditions all fail; hasFormula
     * tells the first case apart.
     */
    public fun evalDouble(type: EMathExpression, dungeon: Dungeon? = null, questInfo: QuestNode.QuestInfo? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, item: ItemModel? = null, value: Int? = null, argMap: Map<String,Any>? = null): Double{
        if(debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Evaluating $type : ")
        }
        return expressions.getOrNull(type)?.eval(dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap) ?: 0.0
    }
    public fun hasFormula(type: EMathExpression): Boolean{
        return expressions.contains(type)
    }
    /**
     * Adds 0.01 and then truncates toward zero, so 2.999 becomes 3, 2.5 becomes 2 and -1.5 becomes
     * -1. Here questInfo comes after value, unlike in evalDouble, so positional calls must follow
     * this order.
     */
    public fun eval(type: EMathExpression, dungeon: Dungeon? = null, playerParty: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, item: ItemModel? = null, value: Int? = null, questInfo: QuestNode.QuestInfo? = null, argMap: Map<String,Any>? = null): Int{

        val i = (evalDouble(type, dungeon, questInfo, playerParty, enemyParty, unit, item, value, argMap) + 0.01).toInt()
        if(debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Converted to $i")
        }
        return i
    }
    // A numeric entry in argMap under the argument's name overrides the computed value
    public fun EArg.getVar(dungeon: Dungeon? = null, party: Party? = null, enemyParty: Party? = null, unit: UnitModel? = null, item: ItemModel? = null, argMap: Map<String,Any>? = null, value: Int? = null): Double?{
        val overId = argMap?.getOrNull(this.name) as? Number
        if(overId != null) return overId.toDouble()
        // Without a numeric override, PlayerPartySize prefers the dungeon node's default size over
        // the party's size, and BasePrice prefers the unit's price over the item's.
        return when (this) {
            // Reads the global environment, so GameDifficulty is set even when no dungeon is
            // passed.
            EArg.GameDifficulty -> Global.mc.env.gameDifficultyLevel
            EArg.DungeonDifficulty -> dungeon?.dungeonDifficulty
            EArg.DungeonLength -> dungeon?.dungeonNode?.length
            EArg.CorruptionN -> dungeon?.corruptionN
            EArg.PlayerPartySize ->     dungeon?.dungeonNode?.defaultPartySize ?: party?.getPartySize()
            EArg.PlayerPartyLevelMean ->party?.meanLevel
            EArg.UnitLevel ->           unit?.get(EStat.LVL)
            EArg.ClassLevel ->          unit?.get(EStat.CLASSLVL)
            EArg.SubClassLevel ->       unit?.get(EStat.SUB_CLASSLVL)
            EArg.ExpWeight ->           unit?.expWeight
            EArg.UnitWeight ->          unit?.weight
            EArg.StatAmount ->          (item as? BookModel)?.amount
            EArg.BasePrice ->           unit?.price ?: item?.price
            // Each elite level above the first adds 8: level 5 at elite level 2 gives 5 + 8 = 13.
            // With no item the result is 1, so ItemLevel is never null and is always set.
            EArg.ItemLevel ->           (item?.level ?: 1) + ((item?.eliteLevel ?: 1) - 1) * 8
            // The ability comes from a book, or else from a scroll's useAbility. Any other item
            // leaves SkillLevel and SchoolLevel unset.
            EArg.SkillLevel ->          ((item as? BookModel)?.ability ?: (item as? ScrollModel)?.useAbility)?.info?.skillLevel
            EArg.SchoolLevel ->         ((item as? BookModel)?.ability ?: (item as? ScrollModel)?.useAbility)?.info?.schoolLevel
            EArg.BaseSoulPrice ->       item?.soulPrice
            EArg.Value->    value
        }?.toDouble()
    }
}
