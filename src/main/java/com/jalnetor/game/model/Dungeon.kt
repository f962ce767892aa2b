/*
 * Holds one dungeon run: a map of rooms keyed by Coord, with run-wide state for the turn count and
 * its exp modifier, default weather and temperature, spreading corruption, AbyssalGate stat mods
 * and quest-mode clearing. DungeonInfo is the loaded data whose odds-pair lists pick quests, town
 * events, hazards and mercs, and merge concatenates another info into it. The init block stores
 * the info, makes the portal room in Dungeon or Tutorial mode, rolls abyssal mods, builds the
 * corruption room, then sets weather and temperature. Corruption moves through
 * corruptionOrderList: spreadCorruption advances a front along it and throwBackCorruption rolls
 * that front back. On non-desktop devices, addRoomToHistory keeps three recent rooms and releases
 * the views of rooms it drops.
 */
package com.jalnetor.game.model

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.addAll
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getRandomOrNull
import com.jalnetor.game.basics.getWeightedRandom
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Dungeon.DungeonInfo.EPourType
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Room.ETemperature
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.StatAddPerk
import com.jalnetor.game.perks.StatAddPerk.StatPerkInfo
import com.jalnetor.game.perks.passivePerk.Subtitute
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.quest.QuestNode.EQuestCommand
import com.jalnetor.game.quest.QuestNode.QuestInfo
import com.jalnetor.game.quest.QuestNode.QuestInfo.EEventType
import java.util.LinkedList
import kotlin.math.max

class Dungeon(info: DungeonInfo, pourType: EPourType?){
    /**
     * In a property initializer, info is still the constructor parameter, so the biome type comes
     * from the passed info's name.
     */
    var type: World.EDungeonBiomeType? = World.EDungeonBiomeType.toDungeonType(info.name)
    /**
     * Assigned in the init block below.
     */
    val info: DungeonInfo
    var roomBefore: Room? = null
    var dungeonDifficulty:Int = 1

    // Past the turn limit, the exp modifier drops towards 0
    var dungeonTurn: Int = 0
        get() = field
        set(value) {
            field = value
            // The setter reads dungeonTurnLimit at the moment the turn is set, so changing the
            // limit alone leaves expMod unchanged until the next turn change.
            expMod = if(dungeonTurnLimit <= value) {
                // With limit 12, turn 12 gives 1 - 0/6 = 1, turn 15 gives 1 - 3/6 = 0.5, and turn
                // 18 or later is clamped to 0.
                max(0f, 1f - (value - dungeonTurnLimit).toFloat() / (dungeonTurnLimit.toFloat() * 0.5f))
            }
            else{
                1f
            }
        }

    var upgradeRoom: Room? = null
    /**
     * Read by the dungeonTurn setter; the decay to 0 takes half this many turns past the limit.
     */
    var dungeonTurnLimit = 12

    // Dungeon fail result
    var dungeonFailResult: QuestNode? = null
    /**
     * Written only by the dungeonTurn setter, so a direct write lasts until the next turn change.
     */
    var expMod = 1.0f

    var dungeonRewardQuest: QuestNode?  = null
    // Current weather
    var pourType = EPourType.None
    var defaultTemperature = ETemperature.Normal

    // Recently visited rooms; rooms pushed out of it get their views released
    @Transient
    var roomHistory: LinkedList<Room>? = null
    /**
     * Read and written by the get, set and getOrNull operators below; the corruption walk looks
     * rooms up here through corruptionOrderList.
     */
    var rooms: HashMap<Coord, Room> = HashMap()
    var allyStatMods: Array<StatPerkInfo> ?= null
    var enemyStatMods: Array<StatPerkInfo> ?= null
    /**
     * Must be assigned before spreadCorruption or throwBackCorruption runs, or reading it throws
     * because it is uninitialized.
     */
    lateinit var corruptionOrderList:List<Coord>
    var corruptionRoom:Room? = null
    var corruptionStarted = false
    /**
     * Position of the corruption front in corruptionOrderList; it can reach the list size, where
     * spreading stops.
     */
    var corruptionIndex = 0
    var corruptionN = 0
    var dungeonNode: World.DungeonNode? = null
    var hasCorruption = true
    var baseRoom:Room? = null

    var finalBossRoom: Room? = null
    var dungeonDepth: Int = 0
    var dungeonCleared: Boolean = false

    var setDungeonReward = false

    /**
     * Works like a most-recent list: with [A,B,C], visiting D gives [A,B,C,D], then A is polled
     * and its view released, leaving [B,C,D]. Revisiting C gives [B,D,C]. Desktops and dungeons
     * with three rooms or fewer keep no history.
     */
    fun addRoomToHistory(room: Room){
        if(Settings.deviceType != DEVICE_TYPE.DESKTOP && rooms.size > 3) {
            if(roomHistory == null) {
                roomHistory = LinkedList()
            }
            // Removing first moves a revisited room to the tail instead of listing it twice.
            roomHistory?.remove(room)
            roomHistory?.add(room)
            while ((roomHistory?.size ?: 0) > 3) {
                roomHistory?.poll()?.releaseView()
            }
        }
    }

    /**
     * The += goes through the dungeonTurn setter, so expMod is recomputed on every turn.
     */
    fun increaseDungeonTurn(){
        this.dungeonTurn += 1
        Global.mc.env.playerStats?.let {
            it.totalDungeonTurn += 1
        }
    }

    /**
     * False when there is no fail result or it holds no GameOver command.
     */
    fun gameOverIfLose():Boolean{
        return dungeonFailResult?.results?.firstOrNull{
            it.command == EQuestCommand.GameOver
        } != null
    }

    fun createAllyNodeStatPerk(): StatAddPerk?{
        return if(allyStatMods != null){
            // Level is (worldNodeLevel - 1) / 3 + 1 in integer math: levels 1 to 3 give 1, 4 to 6
            // give 2, 7 gives 3; with no world it counts as level 1.
            StatAddPerk("dungeon_node_mod", allyStatMods!!, level = (((Global.mc.world?.worldNodeLevel?:1) - 1) / 3) + 1).apply{
                perkType = Perk.EPerkType.DungeonTrait
            }
        }
        else{
            null
        }
    }
    /**
     * Same as the ally version, built from enemyStatMods.
     */
    fun createEnemyNodeStatPerk(): StatAddPerk?{
        return if(enemyStatMods != null){

            StatAddPerk("dungeon_node_mod", enemyStatMods!!, level = (((Global.mc.world?.worldNodeLevel?:1) - 1) / 3) + 1).apply{
                perkType = Perk.EPerkType.DungeonTrait
            }
        }
        else{
            null
        }
    }

    // Dungeon info is used to fetch things from lists
    class DungeonInfo{
        var premadeRoomRatio = 0.5f
        var obstacleRatio = arrayOf(0f,0f)
        var artifitialObstacleRatio = 0f
        var overwrite:Boolean = true
        var name = ""
        var scrolls: Array<OddsPair> ?= null
        var books: Array<OddsPair> ?= null
        var skills: Array<OddsPair> ?= null
        var cards: Array<OddsPair> ?= null
        var siegeTraps: Array<String> ?= null
        var siegeTurrets: Array<String> ?= null
        var siegeBarricades: Array<String> ?= null
        var haveTraps = false
        var traps:Array<String> ?= null
        var treasureInfos: Array<TreasureInfo> ?= null
        var itemDrops: Array<OddsPair> ?= null
        var enemyAuraMap: Array<String> ?= null
        var mercs: Array<OddsPair> ?= null
        var mercRaces: Array<String> ?= null
        var raceMercList: Array<OddsPairList>? = null// This will populate raceMercMap
        /**
         * Filled by createMercMap from raceMercList and extended per race by merge.
         */
        var raceMercMap: HashMap<String, Array<OddsPair>>? = null
        var roomTemplateName:Array<String> ?= null
        var questModeBossPartyName: String ?= null // Boss party for quest mode
        var quests: Array<OddsPair> ?= null
        /**
         * For Kryo's VersionFieldSerializer, this field exists only in data written at that
         * version or later, so older data still loads with it null.
         */
        @VersionFieldSerializer.Since(260124)
        var positiveShrineEffects: Array<String> ?= null
        @VersionFieldSerializer.Since(260124)
        var negativeShrineEffects: Array<String> ?= null

        var positiveTownEvents: Array<OddsPair> ?= null
        var negativeTownEvents: Array<OddsPair> ?= null
        var neutralPartyNames:Array<OddsPair> ?= null
        var hostilePartyNames:Array<OddsPair> ?= null
        var creepPartyNames:Array<OddsPair> ?= null
        var bossPartyNames:Array<OddsPair> ?= null
        var genericBossPartyNames:Array<OddsPair> ?= null
        var enemyInfos:Array<OddsPair> ?= null
        var envHazardInfos: Array<EnvHazardInfo> ?= null
        /**
         * Chance passed to isInRatio in pickAnEnvHazard once the EnvHazard difficulty element is
         * on.
         */
        var envHazardOdd = 0f
        var defaultTemperature: ETemperature? = null
        /**
         * Used by setDefaultWeatherAndTemperature when no pour type is passed.
         */
        var possiblePourTypes: Array<EPourType>? = null
        lateinit var defaultTheme: DungeonFloorGenerator.Theme
        /**
         * Keeps pairs in the difficulty's level range whose quest exists in questMap, passes its
         * spawn check for the party, and is unvisited unless duplication is allowed. Then one pair
         * is drawn with getWeightedRandom. Returns null if quests is null or nothing survives.
         */
        fun pickAQuest(world:World?, party:Party?, difficulty:Int):QuestInfo?{
            val questMap = Global.assets.questMap
            val questNames = quests?.filter{
                it.isInLevel(difficulty)
            }?.filter {
                questMap.getOrNull(it.content)?.let {
                    it.checkSpawnCondition(party) && (it.allowDuplication || !Global.mc.env.hasVisited(it.name))
                } ?: false
            }
            if(!questNames.isNullOrEmpty()) {
                return questNames.getWeightedRandom().content.let {
                    questMap.getOrNull(it)
                }
            }
            return null
        }
        /**
         * Neutral has no list, so it always returns null. Each pair is first turned into one quest
         * name, drawn from its contents if present, so a pair is dropped if that one name fails
         * even when its other names would pass. Survivors are drawn with getRandom, not by odds.
         */
        fun getTownEvent(world:World, party:Party?, difficulty:Int, eventType:EEventType):QuestInfo?{
            val questMap = Global.assets.questMap
            val questPairs = when(eventType){
                EEventType.Good -> positiveTownEvents
                EEventType.Neutral -> null
                EEventType.Bad -> negativeTownEvents
            }
            val questNames = questPairs?.filter{
                it.isInLevel(difficulty)
            }?.map {
                // Pick a name from contents, falling back to content
                it.contents?.getRandom() ?: it.content
            }?.mapNotNull {
                questMap.getOrNull(it)
            }?.filter{
                it.checkSpawnCondition(party)
            }?.filter {
                it.allowDuplication || !Global.mc.env.hasVisited(it.name)
            }
            if(!questNames.isNullOrEmpty()) {
                return questNames.getRandom()
            }
            return null
        }
        fun pickAnEnvHazard(): Perk?{
            // Two gates must pass: the EnvHazard difficulty element, then a random roll at
            // envHazardOdd.
            if(Difficulty.has(Difficulty.EDifficultyElt.EnvHazard)){
                if(Randomizer.static.isInRatio(this.envHazardOdd)){
                    return envHazardInfos?.filter{
                        it.checkSpawnCondition()
                    }?.map{
                        it.name
                    }?.getRandomOrNull().let {
                        PerkGenerator.createPerk(it)
                    }
                }
            }
            return null
        }
        /**
         * Replaces any earlier map. Entries with a null name or null contents are skipped, and a
         * repeated race name keeps the last entry.
         */
        fun createMercMap(){
            if(raceMercList != null){
                raceMercMap = HashMap()
                for(raceMercs in raceMercList!!){
                    val race = raceMercs.name
                    val mercs = raceMercs.contents
                    if(race != null && mercs != null){
                        raceMercMap?.put(race, mercs)
                    }
                }
            }
        }

        /**
         * Concatenates the list fields with the basics addAll helper. The boss party name is taken
         * from other when set. Ratios, traps, hazards, enemy infos, room templates, weather and
         * theme stay as they are in this info.
         */
        fun merge(other: DungeonInfo?){
            if(other != null){
                this.scrolls = (this.scrolls.addAll(other.scrolls))
                this.books = (this.books.addAll(other.books))
                this.skills = (this.skills.addAll(other.skills))

                this.cards = (this.cards.addAll(other.cards))
                this.treasureInfos = (this.treasureInfos.addAll(other.treasureInfos))
                this.itemDrops = (this.itemDrops.addAll(other.itemDrops))
                this.mercs = (this.mercs.addAll(other.mercs))
                this.mercRaces = (this.mercRaces.addAll(other.mercRaces))
                this.quests = (this.quests.addAll(other.quests))
                this.positiveTownEvents = (this.positiveTownEvents.addAll(other.positiveTownEvents))
                this.negativeTownEvents = (this.negativeTownEvents.addAll(other.negativeTownEvents))

                this.siegeTraps = this.siegeTraps.addAll(other.siegeTraps)
                this.siegeTurrets = this.siegeTurrets.addAll(other.siegeTurrets)
                this.siegeBarricades = this.siegeBarricades.addAll(other.siegeBarricades)

                this.enemyAuraMap = this.enemyAuraMap.addAll(other.enemyAuraMap)
                this.neutralPartyNames = (this.neutralPartyNames.addAll(other.neutralPartyNames))
                this.hostilePartyNames = (this.hostilePartyNames.addAll(other.hostilePartyNames))
                this.creepPartyNames = (this.creepPartyNames.addAll(other.creepPartyNames))
                this.bossPartyNames = (this.bossPartyNames.addAll(other.bossPartyNames))
                this.genericBossPartyNames = (this.genericBossPartyNames.addAll(other.genericBossPartyNames))
                this.questModeBossPartyName = other.questModeBossPartyName ?: this.questModeBossPartyName

                // Reads other's raw raceMercList, not its map, and writes through raceMercMap?, so
                // other's race mercs are kept only when this info already has a map, as built by
                // createMercMap.
                if(other.raceMercList != null) {
                    for (raceMercs in other.raceMercList!!) {
                        val race = raceMercs.name
                        val mercs = raceMercs.contents
                        if(race != null && mercs != null){
                            val oldMercs = this.raceMercMap?.getOrNull(race)
                            if(oldMercs != null) {
                                // A race already present gets other's mercs appended after its
                                // own, for example [a,b] plus [c] gives [a,b,c].
                                this.raceMercMap?.put(race, oldMercs.plus(mercs))
                            }
                            else{
                                this.raceMercMap?.put(race, mercs)
                            }
                        }
                    }
                }
                this.positiveShrineEffects = this.positiveShrineEffects.addAll(other.positiveShrineEffects)
                this.negativeShrineEffects = this.negativeShrineEffects.addAll(other.negativeShrineEffects)
            }
        }

        /**
         * The percent is only passed into the description text here; the names and descriptions
         * are looked up under keys like "EPourType.Often".
         */
        enum class EPourType(val percent: Int){None(0), Scarce(25), Often(55), Always(100);
            fun getName():String {
                return I18NManager.getObjName("EPourType.$this")
            }
            fun getDesc():String {
                return I18NManager.getObjDesc("EPourType.$this", percent.toString())
            }
        }
    }

    class EnvHazardInfo {
        var name: String? = null
        var spawnCondition: Array<String>? = null
        var spawnConditionParsed: Array<QuestNode.ConditionTuple>? = null

        /**
         * Entries that parseCondition rejects are dropped by mapNotNull. Until this runs,
         * spawnConditionParsed is null and checkSpawnCondition returns true.
         */
        fun parseCondition() {
            spawnConditionParsed = spawnCondition?.mapNotNull {
                QuestNode.ConditionTuple.parseCondition(it)
            }?.toTypedArray()
        }

        // A visited/not visited condition decides the result on its own
        fun checkSpawnCondition(): Boolean {
            // Tuples are checked in order, so weather or temperature tuples listed after a visited
            // check are never reached. Names are compared as enum names; with no current room the
            // name is null, so WeatherIs fails and WeatherIsNot passes. Conditions not listed here
            // are ignored.
            spawnConditionParsed?.forEach { tuple ->
                when (tuple.condition) {
                    QuestNode.EQuestCondition.HasVisitedEvent -> {
                        return Global.mc.env.hasVisited(tuple.arg)
                    }
                    QuestNode.EQuestCondition.HasNotVisitedEvent -> {
                        return !Global.mc.env.hasVisited(tuple.arg)
                    }
                    QuestNode.EQuestCondition.WeatherIs -> {
                        if (Global.mc.currentRoom?.climate?.name != tuple.arg) {
                            return false
                        }
                    }
                    QuestNode.EQuestCondition.WeatherIsNot -> {
                        if (Global.mc.currentRoom?.climate?.name == tuple.arg) {
                            return false
                        }
                    }
                    QuestNode.EQuestCondition.TemperatureIs -> {
                        if (Global.mc.currentRoom?.temperature?.name != tuple.arg) {
                            return false
                        }
                    }
                    QuestNode.EQuestCondition.TemperatureIsNot -> {
                        if (Global.mc.currentRoom?.temperature?.name == tuple.arg) {
                            return false
                        }
                    }
                    else -> {}
                }
            }
            return true
        }
    }

    // Reward constraints
    class TreasureInfo: LevelConstraint(){
        /**
         * Base amounts used as reward constraints; their level range comes from LevelConstraint.
         */
        var baseGold = 30
        var baseManaPrice = 7
        var baseSoulPrice = 5
        var baseFoodPrice = 7
        var scrolls: Array<String>? = null
        var gears: Array<String>? = null
        var consumables: Array<String>? = null
        var books: Array<String>? = null
    }

    // Odds pair follows levelConstraints
    data class OddsPair(var content:String = "", var odds:Float = 1f, var level:Int= 1): LevelConstraint(){

        /**
         * Declared in the class body, not the data-class constructor, so the generated equals and
         * hashCode ignore addAll, contents and children.
         */
        var addAll:Boolean = false
        var contents:Array<String>?  = null
        var children:Array<OddsPair>? = null

        /**
         * Draws one name from contents when present, otherwise returns content.
         */
        fun pickOne():String {
            return contents?.let {items->
                items.getRandom()
            } ?: content
        }
        fun pickUnlockedOne():String {
            return contents?.let {items->
                items.filter {
                    // A name counts only when isUnlocked returns true, so with no Global.mpm every
                    // name is filtered out.
                    Global.mpm?.isUnlocked(it) == true
                }.getRandom()
            } ?: content
        }
        /**
         * Copies the three constructor values and shares the same contents and children arrays
         * with the original.
         */
        override fun copy():OddsPair {
            return OddsPair(content, odds, level).apply{
                addAll = this@OddsPair.addAll
                children = this@OddsPair.children
                contents = this@OddsPair.contents
            }
        }
        @Throws(Exception::class)
        fun checkPartyNameValidity(assets: Assets, throwException:Boolean = false): Boolean {
            // An empty content or one holding "/" skips the party-map lookup; any other content
            // must be a key in partyInfoMap.
            if (content == "" || !content.contains("/")) {
                if (content != "" && !assets.partyInfoMap.containsKey(content)) {
                    if(throwException){
                        throw Exception("Party $content does not exist!")
                    }
                    return false
                }
            }
            // Each name in contents is checked the same way, and the first miss throws or returns
            // false.
            contents?.forEach { partyName ->
                if (!partyName.contains("/")) {
                    if (!assets.partyInfoMap.containsKey(partyName)) {
                        if(throwException){
                            throw Exception("Party $partyName does not exist!")
                        }
                        return false
                    }
                }
            }
            return true
        }
        @Throws(Exception::class)
        fun checkSkillNameValidity(assets: Assets, throwException:Boolean = false): Boolean {
            var abilitieName = content
            if (abilitieName.contains("/")) {
                // Only the part before the first slash is looked up, so "fireball/2" is checked as
                // "fireball".
                abilitieName = abilitieName.split('/').get(0) // Just get name and not infos
            }
            if (abilitieName != "" && !assets.abilityInfoMap.containsKey(abilitieName)) {
                if(throwException) {
                    throw Exception("Ability $abilitieName does not exist in dungeonInfo")
                }
                return false
            }
            // Each entry of contents goes through the same strip-and-lookup, and an empty name is
            // skipped.
            contents?.forEach { abilitieName ->
                var targetAbilitieName = abilitieName
                if (abilitieName.contains("/")) {
                    targetAbilitieName = abilitieName.split('/').get(0) // Just get name and not infos
                }
                if (targetAbilitieName != "" && !assets.abilityInfoMap.containsKey(targetAbilitieName)) {
                    if(throwException) {
                        throw Exception("Ability $targetAbilitieName does not exist in dungeonInfo")
                    }
                    return false
                }
            }
            return true
        }
        @Throws(Exception::class)
        fun checkItemValidity(){
            if (this.content != "" && !Global.assets.itemTemplateMap.containsKey(this.content) && !Global.assets.legendaryMap.containsKey(this.content)) {
                throw Exception("Ability ${this.content} not exist in dungeonInfo")
            }
            this.contents?.forEach { abilitieName ->
                if ((!Global.assets.itemTemplateMap.containsKey(abilitieName)) &&
                        (!Global.assets.legendaryMap.containsKey(abilitieName))) {
                    throw Exception("Ability $abilitieName not exist in dungeonInfo")
                }
            }
        }

    }
    /**
     * One race's merc list: the race name becomes the key in raceMercMap, and its pairs become the
     * value.
     */
    class OddsPairList(){
        var name: String? = null
        var contents: Array<OddsPair>?  = null
    }
    /**
     * Every property initializer above has already run, so the room generators get a Dungeon whose
     * fields hold their defaults. Weather and temperature are set last, so rooms made here see
     * None and Normal.
     */
    init{
        this.info = info
        baseRoom = if(Global.gameMode.equalsAmong(EGameMode.Dungeon, EGameMode.Tutorial)) {
            RoomGenerator.createPortalRoom(this)
        } else {
            null
        }

        if(Global.gameMode == EGameMode.AbyssalGate){
            // One random abyssal set supplies both the ally and the enemy mods.
            val mods = Global.assets.abyssalStatMods?.getRandom()
            allyStatMods = mods?.allyStatMods
            enemyStatMods = mods?.enemyStatMods
        }
        corruptionRoom = RoomGenerator.createCorruptionRoom(this)
        setDefaultWeatherAndTemperature(info, pourType)
    }
    fun setDefaultWeatherAndTemperature(info: DungeonInfo, pourType:EPourType? = null){
        this.defaultTemperature = info.defaultTemperature ?: ETemperature.Normal
        // Priority: the passed type, then a random one from possiblePourTypes, then the current
        // value (None on a new dungeon).
        this.pourType = pourType ?: info.possiblePourTypes?.getRandom() ?: this.pourType
    }
    fun changeDefaultClimate(str: String){
        // "none" clears the weather, and "pour", "rain" and "snow" all map to Always; any other
        // string keeps the current pour type but is still passed on to ChangeClimate.
        val type = when(str){
            "none" -> EPourType.None
            "pour" -> EPourType.Always
            "rain" -> EPourType.Always
            "snow" -> EPourType.Always
            else -> pourType
        }
        pourType = type
        dungeonNode?.pourType = type
        val currentRoom = Global.mc.currentRoom
        for(entry in rooms.entries){
            if(entry.value == currentRoom){
                // The current room changes through a ChangeClimate command with its base climate
                // flagged, while every other room re-derives its climate from the new dungeon
                // defaults.
                Global.cm.runCommand(ChangeClimate(str, currentRoom).apply {
                    changeBaseClimate = true
                })
                continue
            }
            entry.value.setDefaultTemperatureClimate(this, null)
        }
    }
    fun changeDefaultTemperature(temperature: ETemperature){
        val currentRoom = Global.mc.currentRoom
        defaultTemperature = temperature
        for(entry in rooms.entries){
            if(entry.value == currentRoom){
                // As with climate, only the current room goes through a command; other rooms
                // recompute from the new defaultTemperature.
                Global.cm.runCommand(ChangeTemperature(temperature, currentRoom))
                continue
            }
            entry.value.setDefaultTemperatureClimate(this, null)
        }
    }
    /**
     * Renews difficulty mods for every party in every room, not only the current one.
     */
    fun onDifficultyChanged(){
        for(room in rooms.values){
            for(party in room.parties){
                party.renewDifficultyMods()
            }
        }
    }
    /**
     * Walks backward from the front, resetting rooms to counter 3 and uncorrupted, up to and
     * including roomBefore's position, then resets four more entries behind it. Example: front 10,
     * roomBefore at 7: resets 10 down to 7, then 6 down to 3, and the front becomes 2.
     */
    fun throwBackCorruption(){
        var checkIndex = corruptionIndex
        val roomBefore = this.roomBefore
        var room:Room?  = null
        // A do-while, so the entry at the front is reset even when it is roomBefore; if roomBefore
        // is not in the list, the walk goes down to position 0.
        do {
            room = getOrNull(
                    corruptionOrderList.getOrNull(
                            checkIndex
                    )
            )
            if (room != null) {
                room.corruptCounter = 3
                room.corrupted = false
            }
            checkIndex -= 1
        }while(room != roomBefore && checkIndex > -1)
        val maxRemoveCheck = 3
        repeat(maxRemoveCheck + 1){
            room = getOrNull(
                    corruptionOrderList.getOrNull(
                            checkIndex
                    )
            )
            if (room != null) {
                room!!.corrupted = false
                room!!.corruptCounter = 3
            }
            checkIndex -= 1
        }
        // After a walk to the start, checkIndex is negative, so the front is clamped to 0.
        corruptionIndex = max(0, checkIndex)
    }
    /**
     * Does nothing while corruption is off or in turns 0 to 2. The first active call puts the
     * front at position 0 and sets that room's counter to 3. Returns whether any room was touched,
     * even if none became corrupted.
     */
    fun spreadCorruption():Boolean{
        var changed = false
        if(!hasCorruption || dungeonTurn <= 2){
            return changed
        }
        if(!corruptionStarted){
            corruptionIndex = 0
            corruptionStarted = true
            changed = true
            // Plain indexing at 0 needs a non-empty corruptionOrderList.
            val room = get(corruptionOrderList[corruptionIndex])
            if(room != null){
                room.corruptCounter = 3
            }
        }
        else if(corruptionIndex < corruptionOrderList.size) {
            val maxRemoveCheck = 3
            // Tick down the room at the index and the ones just before it
            if(corruptionIndex >= 0) {
                // Really make sure corruptionIndex is not < 0
                for (i in 0 downTo -maxRemoveCheck) {

                    getOrNull(
                            corruptionOrderList.getOrNull(
                                    corruptionIndex + i
                            )
                    )?.let {
                        it.corruptCounter -= 1
                        if(it.corruptCounter < 0){
                            it.corrupted = true
                        }
                        changed = true
                    }
                }
            }
            // The front advances on about 70% of calls, so rooms near it often get extra ticks
            // before it moves on.
            if(Randomizer.static.isInRatio(0.7f)) {
                corruptionIndex += 1
            }
        }
        return changed
    }
    operator fun get(coord: Coord): Room?{
        return rooms[coord]
    }
    operator fun get(x:Int,y:Int): Room?{
        return rooms[Coord(x,y)]
    }
    fun set(x:Int,y:Int, room: Room){
        rooms[Coord(x, y)] = room
    }
    /**
     * Returns null for a null coord as well as for a coord with no room.
     */
    fun getOrNull(coord:Coord?): Room?{
        return if(coord != null) rooms[coord] else  null
    }
    /**
     * Once set, dungeonCleared stays true, so later calls return at once. In Quest mode the end
     * room counts as cleared if its type is EMPTY, if it has no primary enemy party, or if that
     * party is defeated or not hostile.
     */
    fun checkAndSetQuestModeDungeonClear():Boolean{
        if(dungeonCleared){
            return true
        }
        if(Global.gameMode == EGameMode.Quest && Global.mc.currentRoom?.isEnd == true){
            if(Global.mc.currentRoom?.type != DungeonFloorGenerator.RoomInfo.ERoomType.EMPTY && Global.mc.currentRoom?.primaryEnemyParty?.checkDefeated() == false && Global.mc.currentRoom?.primaryEnemyParty?.hostile != false) {

            }
            else{
                dungeonCleared = true
                return true
            }
        }
        return false
    }
    /**
     * Does nothing without a town. Guest and temporal members are removed, and substitutes are
     * restored, before the town ends its quest turn and rewards or fail results are given.
     */
    fun returnToTownQuestMode(town:Town?, winTheBattle:Boolean){
        if(town == null){
            return
        }
        var gameOver = false
        // Members can be removed during this loop; begin() and end() bracket it, and begin()'s
        // entries may be null.
        Global.mc.playerParty?.members?.begin()?.forEach {
            it?.let {
                if(it.isGuest || it.temporal){
                    Global.mc.playerParty?.removeMember(it)
                }
                (it.findPerk{
                    it is Subtitute
                } as? Subtitute)?.let {substitute->
                    it.restoreOriginal(substitute.setRelativeHP)
                }
            }

        }
        Global.mc.playerParty?.members?.end()
        town.endTurnQuestMode(this)
        if(winTheBattle){
            RewardGenerator.giveQuestDungeonReward(Global.mc.currentDungeon)
            Windows.dungeonRewardsWindow.playerWin = true
            Windows.dungeonRewardsWindow.updateWindow()
            RewardGenerator.giveReward(Global.mc.playerParty)
        }
        else{
            // Same check as gameOverIfLose, but on Global.mc.currentDungeon, and made before the
            // fail result is applied.
            gameOver = Global.mc.currentDungeon?.dungeonFailResult?.results?.firstOrNull{
                it.command == EQuestCommand.GameOver
            } != null

            RewardGenerator.giveQuestFailResult(Global.mc.currentDungeon)
            Windows.dungeonRewardsWindow.playerWin = false
            Windows.dungeonRewardsWindow.updateWindow()
        }
        Global.mc.currentRoom?.clearParties()
        Global.mc.currentRoom?.clearArea()
        Global.removeTurnPerks()

        Global.mc.currentRoom?.removeManaAndRageDevices()
        // Called with win = false even after a victory, and player corpses are removed as well.
        Global.mc.currentRoom?.removeCorpseAndManaAndGiveExpSoul(win = false, removePlayerCorpse = true)
        // On a game over the state is not changed here, and members keep their temporal perks and
        // death's-door flags.
        if(!gameOver) {
            TownInitState.setDungeonBefore = true
            Global.mc.playerParty?.members?.let {
                for (model in it) {
                    model.removeTemporalAndStatusEffectPerks()
                    if (model.deathsDoor) {
                        model.deathsDoor = false
                        model.activated = false
                    }
                }
            }
            // Set last, after the setDungeonBefore flag and the member cleanup, which happen in
            // the same branch.
            Global.gsm?.currentState = TownInitState
        }

    }

}
