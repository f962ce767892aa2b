/*
 * Holds the state of one run's world: a layered route of dungeon nodes, the node the party is on,
 * and counters for difficulty, exploration, corruption and invasion. In fixed mode the init block
 * builds every level up front with createWorldRoute and setNextLevel walks it, going dungeon depth
 * by depth, then back to town, then on to a next node chosen from the current node's branches. In
 * dynamic mode only one node exists at a time, and setNextLevel makes a new one until WORLD_SIZE
 * is reached. Difficulty settings drive the corruption counter, which checkInvasion reads and
 * refills once the invasion has started.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.UI.windows.ConfirmWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pick
import com.jalnetor.game.command.CSetDungeon
import com.jalnetor.game.managers.I18NManager
import kotlin.math.max

/**
 * WORLD_SIZE is the number of route levels in fixed mode and the node limit in dynamic mode;
 * dynamicNodeGeneration picks between the two modes for the whole life of the object.
 */
class World(var WORLD_SIZE:Int, dynamicNodeGeneration:Boolean = false) {
    enum class EDungeonBiomeType{
        Ruin, Forest, Desert, Catacomb, Cavern, RiverSide, SnowMt, Town, Random;

        /**
         * Gives the lowercase key used to look up dungeonInfoMap assets; toDungeonType maps the
         * same strings back, so the two must be changed together.
         */
        fun toName():String{
            return when(this){
                Ruin->"ruin"
                Forest->"forest"
                Desert->"desert"
                Catacomb->"catacomb"
                SnowMt->"snow_mountain"
                RiverSide->"river_side"
                Cavern->"cavern"
                Town-> "town"
                Random-> "random"
            }
        }

        /**
         * Returns null for Town and Random, the two values that are not real biomes.
         */
        fun getUnlockBuilding():String?{
            return when(this){
                Ruin->"hawkman_merc_camp"
                Forest->"taves_merc_camp"
                Desert->"sardil_merc_camp"
                Catacomb->"temple_of_the_dead"
                SnowMt->"fel_merc_camp"
                RiverSide->"groffin_merc_camp"
                Cavern->"robot_merc_camp"
                else->null
            }
        }

        fun getBossUnlockBuilding():String?{
            return when(this){
                Ruin->"library"
                Forest->"druid_temple"
                Desert->"card_shop"
                Catacomb->"scroll_shop"
                SnowMt->"blacksmith"
                RiverSide->"novice_tavern"
                Cavern->"alchemy_lab"
                else->null
            }
        }

        fun getName(): String {
            return I18NManager.getObjName("EDungeonType.${this}")
        }

        fun getDesc(): String {
            return I18NManager.getObjDesc("EDungeonType.${this}")
        }

        companion object{
            private val values = values()
            /**
             * Random comes first, so skirmishIndex(0) yields Random and indexes 1..7 yield the
             * real biomes.
             */
            private val skirmishValues = arrayOf(EDungeonBiomeType.Random, Ruin, Forest, Desert, Catacomb, Cavern,RiverSide, SnowMt)
            fun getRandom():EDungeonBiomeType{
                // Draws only from the seven real biomes, never Town or Random.
                return pick(arrayOf(Ruin, Forest, Desert, Catacomb, Cavern, RiverSide, SnowMt))
            }
            fun toDungeonType(str:String?): EDungeonBiomeType? {
                return when(str){
                    "ruin"->Ruin
                    "forest"->Forest
                    "desert"->Desert
                    "catacomb"->Catacomb
                    "snow_mountain"->SnowMt
                    "river_side" -> RiverSide
                    "cavern"-> Cavern
                    "town"-> Town
                    "random"->Random
                    else -> null
                }
            }
            fun getValues() = values
            /**
             * Uses declaration order, so index 7 is Town and 8 is Random; any index outside 0..8
             * throws ArrayIndexOutOfBoundsException.
             */
            fun get(index:Int): EDungeonBiomeType {
                return getValues()[index]
            }
            fun getSkirmishValues() = skirmishValues
            fun skirmishIndex(index: Int): EDungeonBiomeType {
                return getSkirmishValues()[index]
            }
        }
    }

    /**
     * The order matters: the base is captured before the difficulty rises, so the quest difficulty
     * restarts at 1. Example: worldDifficulty 4 sets the base to 4, the difficulty then becomes 5,
     * and getQuestDifficulty returns 5 - 4 = 1.
     */
    fun setNewGamePlus(){
        newGamePlusCycle++
        questBaseDifficulty = worldDifficulty
        Global.mc.env.clearQuestHistory()

        addWorldDifficulty()
        resetExplorationRate()
        resetCorruptionCounter()
    }

    /**
     * Gives how far the difficulty has risen since the last new-game-plus cycle; before any cycle
     * the base is 0, so this equals worldDifficulty.
     */
    fun getQuestDifficulty(): Int{
        return worldDifficulty -questBaseDifficulty
    }

    fun addWorldDifficulty(value:Int = 1){
        worldDifficulty+=value
    }

    var INITIAL_DUNGEON_TYPE = EDungeonBiomeType.Ruin
    var INITIAL_POUR_TYPE = Dungeon.DungeonInfo.EPourType.Scarce

    /**
     * The outer index is the route level and the inner array holds that level's nodes; it stays
     * empty in dynamic mode.
     */
    var nodes = arrayListOf<Array<DungeonNode>>()//level - pos
    var dynamicNodeGeneration = dynamicNodeGeneration
    var newGamePlusCycle = 0
    var questBaseDifficulty = 0
    var worldDifficulty = 1
    /**
     * Only dynamic mode reads or advances this counter, which tracks how many nodes have been
     * generated so far.
     */
    var worldNodeLevel = 1
    var invasionStarted = false
    var invasionN = 0
    /**
     * Starts at -1, and addCorruptionCounter ignores negative values, so the counter stays idle
     * until addInvasionCounter or resetCorruptionCounter gives it a value.
     */
    var corruptionCounter = -1

    /**
     * Town and Random have no entry, so getExplorationRate returns 0 for them until
     * increaseDungeonExplorationRate adds a key.
     */
    var explorationRate = mutableMapOf(
        EDungeonBiomeType.Ruin to 0,
        EDungeonBiomeType.Forest to 0,
        EDungeonBiomeType.RiverSide to 0,
        EDungeonBiomeType.Catacomb to 0,
        EDungeonBiomeType.Cavern to 0,
        EDungeonBiomeType.Desert to 0,
        EDungeonBiomeType.SnowMt to 0)

    fun addCorruptionCounter(value:Int){
        if(corruptionCounter>=0){
            corruptionCounter+=value
        }
    }
    fun increaseInvasionN(){
        invasionN++
    }

    fun resetInvasionN(){
        invasionN = 0
    }

    /**
     * Starts the invasion once the start week is reached.
     * After that, returns true whenever the corruption counter has run out, and refills the counter.
     */
    fun checkInvasion():Boolean{
        val townEntrance = Global.mc.town?.findBuilding("town_entrance")

        var invadeStarted = false
        if(!Difficulty.has(Difficulty.EDifficultyElt.InvasionStartWeek))return false
        val week = Difficulty.amount(Difficulty.EDifficultyElt.InvasionStartWeek)
        if(week<0)return false

        //If not started, wait until the invasion start week
        if(!invasionStarted) {
            // The start waits for a town with a town_entrance building, even after the start week
            // has passed.
            if (townEntrance != null) {
                if(Global.mc.worldTurn>=week){
                    invasionStarted = true
                    Windows.confirmWindow.setAndOpenWindow(
                        bundle("invasion_begin_alert_title"),
                        bundle("invasion_begin_alert_desc", Difficulty.amount(Difficulty.EDifficultyElt.InvasionTerm).toString()),
                        null, null, false)
                }
            }
        }
        //If invasion has started, check counter and add counter.
        else{
            // When the counter has run out, it is refilled at once, so each call that returns true
            // also sets up the next countdown.
            if(corruptionCounter<=0){
                addInvasionCounter()
                invadeStarted = true
            }
        }
        return invadeStarted
    }
    fun addInvasionCounter(){
        // Negative values are clamped to 0 before the term is added. Example: a counter of -2 with
        // a term of 5 becomes max(-2, 0) + 5 = 5.
        corruptionCounter = max(corruptionCounter, 0)+Difficulty.amount(Difficulty.EDifficultyElt.InvasionTerm)
    }

    /**
     * The setter clears the flag on the old node and sets it on the new one, so at most one node
     * reached through this property has current set to true.
     */
    var currentNode:DungeonNode? = null
        set(value) {
            field?.current = false
            field = value
            value?.current = true
        }

    /**
     * This block has to stay below the property declarations, because Kotlin runs initializers in
     * textual order, and createWorldRoute needs nodes, INITIAL_DUNGEON_TYPE and INITIAL_POUR_TYPE
     * to be set already.
     */
    init{
        // Gives the counter an InvasionTerm value; resetCorruptionCounter at the end replaces it
        // when a WorldTurnLimit setting exists.
        addInvasionCounter()
        if(dynamicNodeGeneration){
            val dungeonNode = DungeonNode()
            dungeonNode.depth = 1
            currentNode = dungeonNode
        }
        else {
            if (WORLD_SIZE == 1) {
                val dungeonNode = DungeonNode()
                dungeonNode.depth = 1

                currentNode = dungeonNode
                nodes = arrayListOf(arrayOf(dungeonNode))
            } else {
                createWorldRoute()
                if(Global.productType==PROD_TYPE.DEMO){
                    // The demo keeps the start node as Ruin and skips the biome variety pass.
                    nodes[0][0].dungeonBiomeType = EDungeonBiomeType.Ruin
                }
                else {
                    changeDungeonTypesToVaries()
                }
            }
        }

        resetCorruptionCounter()
    }

    fun resetExplorationRate(){
        // Only keys that are already present are zeroed, so no Town or Random entries get added.
        for(dungeonType in EDungeonBiomeType.values()){
            if(explorationRate.containsKey(dungeonType)) {
                explorationRate[dungeonType] = 0
            }
        }
    }

    fun increaseDungeonExplorationRate(dungeonType: EDungeonBiomeType, amount:Int = 1){
        explorationRate[dungeonType] = getExplorationRate(dungeonType)+amount
    }

    fun getExplorationRate(dungeonType:EDungeonBiomeType):Int{
        return explorationRate[dungeonType]?:0
    }

    /**
     * Example: a worldDifficulty of 2 plus an exploration rate of 3 gives 5.
     */
    fun getBiomeDifficulty(dungeonType:EDungeonBiomeType):Int{
        return worldDifficulty+getExplorationRate(dungeonType)
    }

    fun resetCorruptionCounter(){
        if(Difficulty.has(Difficulty.EDifficultyElt.WorldTurnLimit)){
            corruptionCounter = Difficulty.amount(Difficulty.EDifficultyElt.WorldTurnLimit)
        }
    }

    /**
     * Returns false when there is nowhere further to go, and true when a move has been queued or a
     * state switch made. onDungeonEnd runs first in every case, including the calls that return
     * false.
     */
    fun setNextLevel():Boolean{
        Global.mc.playerParty?.onDungeonEnd()
        if(dynamicNodeGeneration){
            if (currentNode?.finalDungeon == true) {
                return false
            }
            val dungeonNode = DungeonNode()
            dungeonNode.depth = 1
            // Example: with WORLD_SIZE 5, once worldNodeLevel has reached 4, the test 4 + 1 >= 5
            // marks the new node as final and the counter stops rising.
            if(worldNodeLevel+1>=WORLD_SIZE){
                dungeonNode.finalDungeon = true
            }else{
                worldNodeLevel++
            }

            currentNode = dungeonNode
            // The new node has depth 1, so this raises currentDepth to 2 and isFinalDepth is
            // already true; the next call then moves on to another node instead of another depth.
            currentNode?.setNextDepth()
            Global.mc.playerParty?.members?.forEach{it.removeFromRoom()}
            // The dungeon switch is queued to run after the current commands, and only after the
            // party members have been removed from their rooms.
            Global.cm.afterCommandQueue.add(CSetDungeon().apply { showPenalties = true })
            return true
        }
        else{
            if (currentNode == null) {
                return false
            }
            if (currentNode?.isFinalDepth() == true) {
                if (currentNode?.isFinalNode() == true) {
                    return false
                }
                // At the final depth, a dungeon first returns to town; only a call made from the
                // town moves to one of the current node's next nodes. If getRandom gives null,
                // nothing moves, but the method still returns true.
                if(Global.mc.currentRoom is Town){//Town -> Next Branch
                    currentNode?.nextNodes?.getRandom()?.let {
                        currentNode = it
                        Global.mc.playerParty?.members?.forEach{it.removeFromRoom()}
                        Global.cm.afterCommandQueue.add(CSetDungeon())
                    }
                }
                else{//Dungeon -> Town
                    // Switches the game state to town setup with its opening event turned off;
                    // currentNode is left as it is, so the next call from the town picks a branch.
                    TownInitState.setAndOpenEvent = false
                    Global.gsm?.currentState = TownInitState
                }
                return true
            }
            else {
                // Moves one depth deeper inside the same node.
                currentNode?.setNextDepth()
                Global.mc.playerParty?.members?.forEach{it.removeFromRoom()}
                Global.cm.afterCommandQueue.add(CSetDungeon())
                return true
            }
        }
    }

    fun createLevel(n:Int, depth:Int = 1):Array<DungeonNode>{
        // Each call makes new node objects, whose biome and pour type are drawn in the DungeonNode
        // initializers.
        return Array(n){DungeonNode().apply { this.depth = depth }}
    }
    /**
     * For each node, compares each pair of adjacent next nodes and redraws the later node's biome
     * until it differs from the earlier one. The redraw pool leaves out Desert and SnowMt. A node
     * with null nextNodeIndexes uses a length of 1, so the loop body never runs for it. Next nodes
     * can be shared between parents, so a later parent's redraw can change a pair that an earlier
     * parent had already set.
     */
    fun changeDungeonTypesToVaries(){
        nodes.forEach {
            it.forEach{
                val length = it.nextNodeIndexes?.size?:1
                for(i in 1 until length){
                    val beforeType = it.nextNodes?.getOrNull(i-1)
                    val nextType = it.nextNodes?.getOrNull(i)
                    if(beforeType?.dungeonBiomeType == nextType?.dungeonBiomeType){
                        do{
                            // Assigning through the setter also draws a new pour type for that
                            // node.
                            nextType?.dungeonBiomeType = pick(arrayOf(EDungeonBiomeType.Cavern, EDungeonBiomeType.Ruin, EDungeonBiomeType.Forest, EDungeonBiomeType.Catacomb, EDungeonBiomeType.RiverSide))
                        }while(beforeType?.dungeonBiomeType==nextType?.dungeonBiomeType)
                    }
                }
            }
        }
    }
    /**
     * Builds WORLD_SIZE levels: one start node, middle levels two to four nodes wide whose layout
     * depends on the previous width, and one final node. Every parent links only to next-level
     * indexes next to its own position, and every new node gets at least one parent.
     */
    fun createWorldRoute(){
        var finished = true
        var quadCount = 0
        var triCount = 0
        // The whole route is rebuilt until the tri and quad counts meet the limits below.
        do {
            finished = true
            quadCount = 0
            triCount = 0
            nodes.clear()
            nodes.add(createLevel(1))
            nodes[0][0].dungeonBiomeType = INITIAL_DUNGEON_TYPE
            nodes[0][0].pourType = INITIAL_POUR_TYPE

            // The middle levels are built here; this range is empty when WORLD_SIZE is 2 or less,
            // so the route is then just the start node and the final node.
            for (level in 1 until WORLD_SIZE - 1) {
                val previous = nodes[level - 1]
                when (previous.size) {
                    1 -> {
                        val newLevel = createLevel(2)
                        previous[0].nextNodeIndexes = intArrayOf(0, 1)
                        // setNextNodes maps the indexes already assigned, so indexes must be set
                        // before this call; otherwise nextNodes would be null.
                        previous[0].setNextNodes(newLevel)
                        nodes.add(newLevel)
                    }
                    2 -> {
                        // Each block passed to doAmong is one possible layout for the next level;
                        // the tri and quad counters record which layout ran.
                        doAmong({
                                    val newLevel = createLevel(2)
                                    previous[0].nextNodeIndexes = intArrayOf(0)
                                    previous[1].nextNodeIndexes = intArrayOf(1)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                },
                                {
                                    triCount++
                                    val newLevel = createLevel(3)
                                    previous[0].nextNodeIndexes = intArrayOf(0, 1)
                                    previous[1].nextNodeIndexes = intArrayOf(1, 2)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                },
                                {
                                    quadCount++
                                    val newLevel = createLevel(4)
                                    previous[0].nextNodeIndexes = intArrayOf(0, 1)
                                    previous[1].nextNodeIndexes = intArrayOf(2, 3)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                })
                    }
                    3 -> {
                        doAmong ({
                                    val newLevel = createLevel(2)
                                    previous[0].nextNodeIndexes = intArrayOf(0)
                                    previous[1].nextNodeIndexes = intArrayOf(0, 1)
                                    previous[2].nextNodeIndexes = intArrayOf(1)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    previous[2].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                },
                                {
                                    triCount++
                                    val newLevel = createLevel(3)
                                    previous[0].nextNodeIndexes = intArrayOf(0)
                                    previous[1].nextNodeIndexes = intArrayOf(1)
                                    previous[2].nextNodeIndexes = intArrayOf(2)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    previous[2].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                },
                                {
                                    quadCount++
                                    val newLevel = createLevel(4)
                                    previous[0].nextNodeIndexes = intArrayOf(0, 1)
                                    previous[1].nextNodeIndexes = intArrayOf(1, 2)
                                    previous[2].nextNodeIndexes = intArrayOf(2, 3)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    previous[2].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                })
                    }
                    4 -> {
                        // A four-node level adds to quadCount once when it is built and again here
                        // when the next level is built from it.
                        quadCount++
                        doAmong({
                                    val newLevel = createLevel(2)
                                    previous[0].nextNodeIndexes = intArrayOf(0)
                                    previous[1].nextNodeIndexes = intArrayOf(0)
                                    previous[2].nextNodeIndexes = intArrayOf(1)
                                    previous[3].nextNodeIndexes = intArrayOf(1)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    previous[2].setNextNodes(newLevel)
                                    previous[3].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                },
                                {
                                    triCount++
                                    val newLevel = createLevel(3)
                                    previous[0].nextNodeIndexes = intArrayOf(0)
                                    previous[1].nextNodeIndexes = intArrayOf(0, 1)
                                    previous[2].nextNodeIndexes = intArrayOf(1, 2)
                                    previous[3].nextNodeIndexes = intArrayOf(2)
                                    previous[0].setNextNodes(newLevel)
                                    previous[1].setNextNodes(newLevel)
                                    previous[2].setNextNodes(newLevel)
                                    previous[3].setNextNodes(newLevel)
                                    nodes.add(newLevel)
                                })
                    }
                }
            }
            val last = nodes.last()
            val newLevel = createLevel(1)
            // Every node of the last middle level links to index 0, so all branches meet at the
            // single final node.
            last.forEach {
                it.nextNodeIndexes = intArrayOf(0)
                it.setNextNodes(newLevel)
            }
            nodes.add(newLevel)

            // The shape limits apply only to routes longer than seven levels: 3 or 4 three-node
            // levels and 2 to 4 quad counts. Shorter routes take the first attempt.
            if(WORLD_SIZE>7){
                if(triCount!=3 && triCount!=4)finished = false
                if(quadCount!= 2 &&  quadCount != 3 && quadCount != 4)finished = false
            }
        }while(!finished)

        // The final node has no nextNodeIndexes, so isFinalNode is true for it, and depth 1 makes
        // it a single-depth dungeon.
        nodes.last().last().finalDungeon = true
        nodes.last().last().depth = 1
    }

    class DungeonNode{
        /**
         * The initial biome depends on product type, and every assignment through the setter draws
         * a new pour type to match.
         */
        var dungeonBiomeType = if(Global.productType == PROD_TYPE.COMMERCIAL){
            EDungeonBiomeType.getRandom()
        } else pick(arrayOf(EDungeonBiomeType.Ruin, EDungeonBiomeType.Catacomb))
            set(value){
                field = value
                setPourType()
            }
        var nextNodeIndexes:IntArray? = null
        var nextNodes:List<DungeonNode>? = null
        /**
         * Each node starts with 3 depths unless the creator changes it; currentDepth counts up
         * from 1 through setNextDepth.
         */
        var depth = 3
        var currentDepth = 1
        var pourType = Dungeon.DungeonInfo.EPourType.None

        fun setNextNodes(nextLevel:Array<DungeonNode>){
            // Each index picks a node from the given level, so the indexes must be valid positions
            // in that array; null indexes leave nextNodes null.
            nextNodes = nextNodeIndexes?.map{
                nextLevel[it]
            }
        }

        fun isFinalNode(): Boolean {
            // Dynamically generated nodes never get indexes, so this is always true for them.
            return nextNodeIndexes==null
        }

        fun setNextDepth(){
            currentDepth++
        }

        fun isFinalDepth():Boolean{
            // Example: with depth 3, currentDepth reaches 3 after two setNextDepth calls, and this
            // becomes true.
            return depth<=currentDepth
        }

        /**
         * This block has to stay below the pourType declaration; if it came earlier, pourType's
         * None initializer would run afterwards and overwrite the value drawn here.
         */
        init{
            setPourType()
        }

        fun setPourType(){
            dungeonBiomeType?.let {
                // Falls back to None when the biome has no dungeonInfoMap entry or getRandom gives
                // null.
                pourType = Global.assets.dungeonInfoMap[it.toName()]?.possiblePourTypes?.getRandom()?:Dungeon.DungeonInfo.EPourType.None
            }
        }
        var roomTemplateNames:Array<String>? = null
        var enemyPartyNames:Array<String>? = null
        var specialEventName:String? = null
        var defeatResults:Array<String>? = null
        var dungeonRewards:Array<String>? = null
        var enemyPartyNamesForDifficulty:Array<PartyNameConstraint>? = null
        var defaultPartySize:Int? = null
        var finalDungeon = false
        var questType = EQuestType.Creep
        var difficultyMod = 0
        var roomSize = -1
        var threat = Party.PartyInformation.EThreat.Normal
        var length = 1
        var startDirection = ModelDir.SOUTH
        /**
         * Set and cleared only through World.currentNode's setter.
         */
        var current = false

        enum class EQuestType{
            Creep, Exploration,
            Boss, FinalBoss, Invasion, SpecialEvent, TownPositive, TownNegative;
            fun getName():String{
                // The bundle key is the constant's name, and getDesc adds the _desc suffix to that
                // name.
                return I18NManager.getBundle("${name}")
            }
            fun getDesc():String{
                return I18NManager.getBundle("${name}_desc")
            }
        }
        class PartyNameConstraint:LevelConstraint(){
            var contents:Array<String>? = null
            var sizeMod = 0
        }

        fun getDungeonInfo(): Dungeon.DungeonInfo {
            // Throws NullPointerException when dungeonInfoMap has no entry for this biome's
            // toName() key.
            return Global.assets.dungeonInfoMap[dungeonBiomeType.toName()]!!
        }
    }
}
