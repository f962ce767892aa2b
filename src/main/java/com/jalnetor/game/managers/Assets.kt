package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.SkinLoader
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Json
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.Array as GdxArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.ViewUnits.AnimationViewUnit
import com.jalnetor.game.ViewUnits.SkeletalAnim
import com.jalnetor.game.ViewUnits.SkeletalAnimViewUnit
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.UI.windows.CrawlPediaWindow
import com.jalnetor.game.abilities.CommandInfo
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.assets.AnimLoader
import com.jalnetor.game.assets.JsonValueLoader
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getRandomOrNull
import com.jalnetor.game.basics.getWeightedRandom
import com.jalnetor.game.basics.isValidClass
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.ESkillType
import com.jalnetor.game.generators.MercTraitAdder
import com.jalnetor.game.generators.QuestGenerator
import com.jalnetor.game.i18n.MyI18NBundle
import com.jalnetor.game.i18n.MyI18NBundleLoader
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.UnitModel.CharInfo
import com.jalnetor.game.model.UnitModel.Race
import com.jalnetor.game.model.UnitModel.UnitClass
import com.jalnetor.game.model.UnitModel.UnitTemplate
import com.jalnetor.game.model.UnitModel.UnitTemplate.Outfit
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.MasteryInfo
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.view.Dir

/**
 * Every asset of the game, loaded through the AssetManager it extends. Loading runs in two rounds
 * driven by LoadingScreen: queueingPreAssets queues the list files, which name the data files,
 * then queueingAssets queues the atlases, the UI skin, sounds, text bundles and every data file.
 * Each data file is turned into game objects as soon as it is loaded (handleData), the base
 * game's first and then each mod's, so a mod's entry replaces the base entry of the same name.
 * The post-processing methods that LoadingScreen calls after loading then link the data together.
 *
 * Data files are JSON read by libGDX's Json into the game's own classes; a data file holds one
 * object or an array of them. A mod holds the same tree under mods/<mod>/data/.
 */
class Assets : AssetManager() {

    companion object {
        const val DATA_PATH = "data/"
        const val LOCAL_MOD_DIR = "mods/"
        const val MUSIC_PATH = DATA_PATH + "sounds/"
        const val ROOM_INFO_PATH = DATA_PATH + "rooms/"
        const val PROGRESSION_FILE = "meta_progress.sav"

        const val ATLAS_DIR = "arts/atlases/"
        const val BACKGROUND_DIR = "arts/backgrounds/"
        const val ANIM_DIR = "arts/anims/"
        const val VIEW_UNIT_LIST = "arts/view_unit_data.list"
        const val SKIN_FILE = "arts/skin/ui.json"
        const val I18N_DIR = "i18n/"

        /** The atlases every source may hold, besides those its view unit list names. */
        val ATLASES = arrayOf("ui.atlas", "tiles.atlas", "icons.atlas")

        /** Text bundles, under the names I18NManager asks getAsset for. */
        val BUNDLES = arrayOf("Bundle", "Abilities", "Perks", "Objs", "Quests")

        /** List files: each is a JSON array of file names in the folder beside it. */
        val LIST_FILES = mapOf(
            "skills/skill_list.json" to "skills/skillInfos/",
            "perks/perk_list.json" to "perks/perkInfos/",
            "items/item_list.json" to "items/itemInfos/",
            "items/legendary_list.json" to "items/itemInfos/",
            "items/relic_list.json" to "items/itemInfos/",
            "dungeons/dungeon_info_list.json" to "dungeons/dungeonInfos/",
            "quests/quest_list.json" to "quests/questInfos/",
            "rooms/room_list.json" to "rooms/"
        )

        /** Data files read directly, without a list. */
        val DATA_FILES = arrayOf(
            "units/unit_classes.json", "units/races.json", "units/categories.json", "units/char_infos.json",
            "units/obstacles.json", "units/devices.json", "units/parties.json",
            "units/merc_traits.json", "units/merc_quirks.json",
            "outfits/head_outfit_list.json", "outfits/topware_list.json", "outfits/bottomware_list.json",
            "outfits/race_outfit_info.json",
            "items/masteries.json", "skills/command_infos.json", "dungeons/tile_sets.json",
            "dungeons/shrine_results.json",
            "difficulty/difficulty_elements.json", "difficulty/dungeon_difficulty.json",
            "difficulty/quest_difficulty.json", "difficulty/abyssal_stat_mods.json",
            "etc/lists.json", "etc/crawl_pedia.json", "etc/formulas.json"
        )

        /** Isometric screen angle of each facing, for rotation_dir in the view unit list. */
        private fun rotationOf(dir: Dir): Float = when (dir) {
            Dir.UR -> 26.57f
            Dir.UL -> 153.43f
            Dir.DL -> 206.57f
            Dir.DR -> 333.43f
            else -> 0f
        }
    }

    /** Name lists read from etc/lists.json. */
    class NameLists {
        var possibleRaces: Array<String>? = null
        var starterParties: Array<String>? = null
        var questStarterParties: Array<String>? = null
        var skirmishRooms: Array<String>? = null
        var lowLevelClasses: Array<String>? = null
        var highLevelClasses: Array<String>? = null
        var topLevelClasses: Array<String>? = null
    }

    /** Shrine effects read from dungeons/shrine_results.json. */
    class ShrineResults {
        var positive: Array<QuestGenerator.ShrineResult>? = null
        var negative: Array<QuestGenerator.ShrineResult>? = null
    }

    val json = Json()

    // Game data, filled as the data files load

    val unitClassMap = ObjectMap<String, UnitClass>()
    val unitRaceMap = ObjectMap<String, Race>()
    val unitCategoryMap = ObjectMap<EUnitCategory, UnitModel.UnitCategory>()
    val charInfoMap = ObjectMap<String, CharInfo>()
    val obsMap = ObjectMap<String, UnitModel.ObsTemplate>()
    val deviceMap = ObjectMap<String, DeviceModel.DeviceTemplate>()
    val partyInfoMap = ObjectMap<String, Party.PartyInformation>()
    val abilityInfoMap = ObjectMap<String, SkillInfo>()
    val perkInfoMap = ObjectMap<String, CustomPerk.PerkInfo>()
    val itemTemplateMap = ObjectMap<String, ItemModel.ItemTemplate>()
    val legendaryMap = ObjectMap<String, ItemModel.ItemTemplate>()
    val relicsMap = ObjectMap<String, ItemModel.ItemTemplate>()
    @get:JvmName("dungeonInfos")
    val dungeonInfoMap = ObjectMap<String, Dungeon.DungeonInfo>()
    val questMap = ObjectMap<String, QuestNode.QuestInfo>()
    val roomDataMap = ObjectMap<String, Room.RoomData>()
    val tileSetMap = ObjectMap<String, DungeonFloorGenerator.Theme.TileSet>()
    val headWaresMap = ObjectMap<String, Outfit>()
    val topWaresMap = ObjectMap<String, Outfit>()
    val bottomWaresMap = ObjectMap<String, Outfit>()
    /** Outfits a race may wear, under the race name, or the race name and "Female". */
    val outfitsMap = ObjectMap<String, UnitTemplate.Outfits>()
    private val masteryMap = ObjectMap<EStat, MasteryInfo>()
    val positiveShrineResultsMap = ObjectMap<String, QuestGenerator.ShrineResult>()
    val negativeShrineResultsMap = ObjectMap<String, QuestGenerator.ShrineResult>()
    private val commandInfoMap = ObjectMap<String, CommandInfo>()
    val viewUnitsMap = ObjectMap<String, ViewUnit>()

    var mercTraits: Array<MercTraitAdder.TraitInfo> = arrayOf()
    var mercQuirks: Array<MercTraitAdder.TraitInfo> = arrayOf()
    var abyssalStatMods: Array<Environment.EnvDifficultySetting>? = null
    val dungeonDifficultySettings = ArrayList<Difficulty.DifficultySetting>()
    val questDifficultySettings = ArrayList<Difficulty.DifficultySetting>()
    var crawlPediaList: CrawlPediaWindow.CrawlPediaList? = null

    var possibleRaces = ArrayList<String>()
    var starterPartyList: List<String> = listOf()
    var questStarterPartyList: List<String> = listOf()
    val skirmishRoomNames = GdxArray<String>()
    var lowLevelClassNames: List<String> = listOf()
    var highLevelClassNames: List<String> = listOf()
    var topLevelClassNames: List<String> = listOf()

    /** Skills of each school and school level: skillsMapForSchool[school.ordinal][level]. */
    val skillsMapForSchool = ArrayList<ArrayList<ArrayList<SkillInfo>>>()
    /** Non-magic skills and spells by school level, all of them and those the party can use. */
    private val skillsForLevel = ObjectMap<Int, GdxArray<String>>()
    private val spellsForLevel = ObjectMap<Int, GdxArray<String>>()
    private val tempSkillsMap = ObjectMap<Int, GdxArray<String>>()
    private val tempSpellsMap = ObjectMap<Int, GdxArray<String>>()
    /** Item templates (legendaries and relics apart) by item level. */
    private val itemLevelMap = ObjectMap<Int, ArrayList<ItemModel.ItemTemplate>>()

    /** Units and items built once for display, under the name they were asked by. */
    private val archetypes = HashMap<String, UnitModel?>()
    private val itemArchetypes = HashMap<String, ItemModel?>()

    private var allPerksList = ArrayList<Perk>()
    /** Index of each perk in allPerks. */
    val name_id_map = ObjectMap<String, Int>()

    // UI art

    private val iconMap = ObjectMap<String, TextureRegion>()
    /** The atlas found under each atlas name: the base game's, else a mod's. */
    private val atlasPaths = ObjectMap<String, String>()
    /** Base game files that a mod's file of the same name replaces. */
    private val overwrittenAssets = ArrayList<String>()
    /** Asset names that getAsset answers to, e.g. "Bundle", with their file names. */
    private val assetAliases = ObjectMap<String, String>()
    /** What turns each queued data file into game objects once it is loaded. */
    private val dataHandlers = ObjectMap<String, (JsonValue) -> Unit>()
    /** Dungeon infos of mods marked overwrite = false, merged by mergeDungeonInfos. */
    private val dungeonInfosToMerge = ArrayList<Dungeon.DungeonInfo>()

    init {
        Global.assets = this
        setLoader(JsonValue::class.java, JsonValueLoader(fileHandleResolver))
        setLoader(SkeletalAnim::class.java, AnimLoader(fileHandleResolver))
        setLoader(MyI18NBundle::class.java, MyI18NBundleLoader(fileHandleResolver))
        // Data files are turned into game objects the moment they are loaded.
        JsonValueLoader.Companion.JsonValueParameter.loadedCallback =
            AssetLoaderParameters.LoadedCallback { manager, fileName, _ ->
                dataHandlers.remove(fileName)?.invoke(manager.get(fileName, JsonValue::class.java))
            }
    }

    private fun dataPath(mod: String?) = if (mod == null) DATA_PATH else "$LOCAL_MOD_DIR$mod/data/"

    private fun exists(path: String) = Gdx.files.internal(path).exists()

    private fun <T> readList(type: Class<T>, value: JsonValue): List<T> =
        if (value.isArray) value.map { json.readValue(type, it) } else listOf(json.readValue(type, value))

    private fun queueData(path: String, handler: (JsonValue) -> Unit) {
        if (!exists(path)) return
        dataHandlers.put(path, handler)
        load(path, JsonValue::class.java, JsonValueLoader.Companion.JsonValueParameter)
    }

    /**
     * Drops every asset and all data, before loading starts again (at start, and when the mods
     * change).
     */
    fun clearAssets() {
        clear()
        listOf(unitClassMap, unitRaceMap, unitCategoryMap, charInfoMap, obsMap, deviceMap, partyInfoMap,
            abilityInfoMap, perkInfoMap, itemTemplateMap, legendaryMap, relicsMap, dungeonInfoMap, questMap,
            roomDataMap, tileSetMap, headWaresMap, topWaresMap, bottomWaresMap, outfitsMap, masteryMap,
            positiveShrineResultsMap, negativeShrineResultsMap, commandInfoMap, viewUnitsMap, iconMap,
            atlasPaths, assetAliases, dataHandlers, skillsForLevel, spellsForLevel, tempSkillsMap,
            tempSpellsMap, itemLevelMap, name_id_map).forEach { it.clear() }
        dungeonDifficultySettings.clear()
        questDifficultySettings.clear()
        skillsMapForSchool.clear()
        dungeonInfosToMerge.clear()
        overwrittenAssets.clear()
        archetypes.clear()
        itemArchetypes.clear()
        allPerksList = ArrayList()
        skirmishRoomNames.clear()
        mercTraits = arrayOf()
        mercQuirks = arrayOf()
        abyssalStatMods = null
        crawlPediaList = null
        Difficulty.elts = null
        MathEval.expressions.clear()
        MathEval.statExpressions.clear()
    }

    /**
     * Queues the list files of the base game (mod == null) or of a mod: data/skills/skill_list.json,
     * perks/perk_list.json, items/item_list.json, items/legendary_list.json, items/relic_list.json,
     * dungeons/dungeon_info_list.json, quests/quest_list.json, rooms/room_list.json (JSON arrays of
     * file names) and arts/view_unit_data.list (JSON array of {atlas, viewUnits}), as JsonValue
     * through JsonValueLoader. A mod may lack any of them.
     */
    fun queueingPreAssets(mod: String? = null) {
        val base = dataPath(mod)
        if (mod != null && !Gdx.files.internal(base).exists())
            throw Exception("Mod $mod has no data folder")
        for (list in LIST_FILES.keys + VIEW_UNIT_LIST) {
            val path = base + list
            if (exists(path)) load(path, JsonValue::class.java, JsonValueLoader.Companion.JsonValueParameter)
        }
    }

    /**
     * Queues the assets of the base game or of a mod, under data/ or mods/<mod>/data/:
     * - arts/atlases/ui.atlas, tiles.atlas, icons.atlas and each atlas the view unit list names
     *   (TextureAtlas, libGDX atlas text format);
     * - arts/skin/ui.json (Skin, libGDX skin JSON over ui.atlas; it holds the fonts, .fnt files);
     * - arts/backgrounds/ *.png (Texture), sounds/ *.wav (Sound) and *.ogg, *.mp3 (Music), as named by
     *   arts/backgrounds/background_list.json and sounds/sound_list.json (JSON arrays of file names);
     * - arts/anims/<name>.anim for each "anim" of the view unit list (SkeletalAnim JSON, AnimLoader);
     * - i18n/Bundle, Abilities, Perks, Objs, Quests (.properties text bundles, MyI18NBundleLoader,
     *   in I18NManager's locale);
     * - every data file of DATA_FILES and each file the list files name (JSON, JsonValueLoader),
     *   each handed to handleData once loaded.
     */
    fun queueingAssets(mod: String? = null) {
        val base = dataPath(mod)

        // A mod's anim, background, sound or skin replaces the base game's file of that name,
        // which unloadOverwrittenAssets then drops.
        fun <T> loadReplacing(relative: String, type: Class<T>, parameter: AssetLoaderParameters<T>? = null) {
            load(base + relative, type, parameter)
            if (mod != null && exists(DATA_PATH + relative)) overwrittenAssets.add(DATA_PATH + relative)
        }

        val atlases = LinkedHashSet<String>(ATLASES.toList())
        val vuList = base + VIEW_UNIT_LIST
        if (isLoaded(vuList)) get(vuList, JsonValue::class.java).forEach { block ->
            block.getString("atlas", null)?.let { atlases.add(it) }
            block.get("viewUnits")?.forEach { vu ->
                vu.getString("anim", null)?.let { anim ->
                    val animFile = "$ANIM_DIR$anim.anim"
                    if (exists(base + animFile) && !isLoaded(base + animFile))
                        loadReplacing(animFile, SkeletalAnim::class.java, AnimLoader.Companion.AnimParameter)
                }
            }
        }
        // Each source's view units use its own atlases; lookups by name take the base game's.
        for (atlas in atlases) {
            val path = base + ATLAS_DIR + atlas
            if (!exists(path)) continue
            load(path, TextureAtlas::class.java)
            if (!atlasPaths.containsKey(atlas)) atlasPaths.put(atlas, path)
        }

        if (exists(base + SKIN_FILE) && exists(base + ATLAS_DIR + "ui.atlas")) {
            loadReplacing(SKIN_FILE, Skin::class.java, SkinLoader.SkinParameter(base + ATLAS_DIR + "ui.atlas"))
            assetAliases.put("uiSkin", base + SKIN_FILE)
        }

        // Folders can't be listed through the class path: each holds a list file of its file names.
        fun listed(list: String) = Gdx.files.internal(base + list).let { if (it.exists()) json.fromJson(Array<String>::class.java, it) else arrayOf() }
        listed(BACKGROUND_DIR + "background_list.json").forEach { loadReplacing(BACKGROUND_DIR + it, Texture::class.java) }
        listed("sounds/sound_list.json").forEach {
            when (it.substringAfterLast('.')) {
                "wav" -> loadReplacing("sounds/$it", Sound::class.java)
                // Music is played from the base game's folder only.
                "ogg", "mp3" -> load(base + "sounds/" + it, Music::class.java)
            }
        }

        // Without a language in the settings, I18NManager has no parameter and the default locale
        // is used.
        val bundleParameter = try { I18NManager.param } catch (e: UninitializedPropertyAccessException) { null }
        for (bundle in BUNDLES) {
            val path = base + I18N_DIR + bundle
            if (!MyI18NBundle.exists(Gdx.files.internal(path))) continue
            load(path, MyI18NBundle::class.java, bundleParameter)
            if (mod == null) assetAliases.put(bundle, path)
        }

        for (file in DATA_FILES) queueData(base + file) { handleData(file, it, mod) }
        for ((list, folder) in LIST_FILES) {
            val listPath = base + list
            if (!isLoaded(listPath)) continue
            get(listPath, JsonValue::class.java).forEach { entry ->
                queueData(base + folder + entry.asString()) { handleData(list, it, mod) }
            }
        }
    }

    /**
     * Turns one loaded data file into game objects. kind is the data file, or for listed files the
     * list that named it.
     */
    private fun handleData(kind: String, value: JsonValue, mod: String?) {
        when (kind) {
            "units/unit_classes.json" -> readList(UnitClass::class.java, value).forEach {
                it.assignClassNameForLearnables(); unitClassMap.put(it.name, it)
            }
            "units/races.json" -> readList(Race::class.java, value).forEach {
                it.assignClassNameForLearnables(); unitRaceMap.put(it.name, it)
            }
            "units/categories.json" -> readList(UnitModel.UnitCategory::class.java, value).forEach {
                it.assignClassNameForLearnables(); unitCategoryMap.put(EUnitCategory.valueOf(it.name), it)
            }
            "units/char_infos.json" -> readList(CharInfo::class.java, value).forEach {
                it.assignClassNameForLearnables(); charInfoMap.put(it.name, it)
            }
            "units/obstacles.json" -> readList(UnitModel.ObsTemplate::class.java, value).forEach { obsMap.put(it.name, it) }
            "units/devices.json" -> readList(DeviceModel.DeviceTemplate::class.java, value).forEach { deviceMap.put(it.name, it) }
            "units/parties.json" -> readList(Party.PartyInformation::class.java, value).forEach { partyInfoMap.put(it.name, it) }
            "units/merc_traits.json" -> mercTraits += readList(MercTraitAdder.TraitInfo::class.java, value)
            "units/merc_quirks.json" -> mercQuirks += readList(MercTraitAdder.TraitInfo::class.java, value)
            "outfits/head_outfit_list.json" -> readList(Outfit::class.java, value).forEach { headWaresMap.put(it.name, it) }
            "outfits/topware_list.json" -> readList(Outfit::class.java, value).forEach { topWaresMap.put(it.name, it) }
            "outfits/bottomware_list.json" -> readList(Outfit::class.java, value).forEach { bottomWaresMap.put(it.name, it) }
            "outfits/race_outfit_info.json" -> readList(UnitTemplate.Outfits::class.java, value).forEach {
                val key = if (it.sex == ESex.Female.name) it.raceName + "Female" else it.raceName
                val old = outfitsMap.get(key)
                if (old != null) old.merge(it) else outfitsMap.put(key, it)
            }
            "items/masteries.json" -> readList(MasteryInfo::class.java, value).forEach { masteryMap.put(it.weaponType, it) }
            "skills/command_infos.json" -> readList(CommandInfo::class.java, value).forEach { info ->
                info.name?.let { commandInfoMap.put(it, info) }
            }
            "dungeons/tile_sets.json" -> readList(DungeonFloorGenerator.Theme.TileSet::class.java, value).forEach { tileSet ->
                tileSet.name?.let { tileSetMap.put(it, tileSet) }
            }
            "dungeons/shrine_results.json" -> readList(ShrineResults::class.java, value).forEach { results ->
                results.positive?.forEach { positiveShrineResultsMap.put(it.name, it) }
                results.negative?.forEach { negativeShrineResultsMap.put(it.name, it) }
            }
            "difficulty/difficulty_elements.json" -> {
                val elts = LinkedHashMap(Difficulty.elts ?: mapOf())
                readList(Difficulty.DifficultyElement::class.java, value).forEach { elts[it.name] = it }
                Difficulty.elts = elts
            }
            "difficulty/dungeon_difficulty.json" -> {
                dungeonDifficultySettings.clear()
                dungeonDifficultySettings.addAll(readList(Difficulty.DifficultySetting::class.java, value))
            }
            "difficulty/quest_difficulty.json" -> {
                questDifficultySettings.clear()
                questDifficultySettings.addAll(readList(Difficulty.DifficultySetting::class.java, value))
            }
            "difficulty/abyssal_stat_mods.json" ->
                abyssalStatMods = readList(Environment.EnvDifficultySetting::class.java, value).toTypedArray()
            "etc/lists.json" -> readList(NameLists::class.java, value).forEach { lists ->
                lists.possibleRaces?.let { possibleRaces = ArrayList(it.toList()) }
                lists.starterParties?.let { starterPartyList = it.toList() }
                lists.questStarterParties?.let { questStarterPartyList = it.toList() }
                lists.skirmishRooms?.let { skirmishRoomNames.clear(); skirmishRoomNames.addAll(*it) }
                lists.lowLevelClasses?.let { lowLevelClassNames = it.toList() }
                lists.highLevelClasses?.let { highLevelClassNames = it.toList() }
                lists.topLevelClasses?.let { topLevelClassNames = it.toList() }
            }
            "etc/crawl_pedia.json" -> crawlPediaList = json.readValue(CrawlPediaWindow.CrawlPediaList::class.java, value)
            // etc/formulas.json: {"expressions": {EMathExpression name: [formula lines]}, "statExpressions":
            // {EStat name: [{"stat": [EStat names], "value": [formula lines], "modType": EModType}]}}. Formula
            // lines are MathEval's text: lookup lines "name when Var := key -> value | ..." first, then
            // "condition -> ... -> expression" lines, expressions in exp4j syntax over MathEval.EArg names.
            "etc/formulas.json" -> {
                value.get("expressions")?.forEach { e ->
                    val type = MathEval.EMathExpression.valueOf(e.name)
                    MathEval.expressions[type] = MathEval.MathExpression(type, e.asStringArray())
                }
                value.get("statExpressions")?.forEach { s -> MathEval.statExpressions.put(EStat.valueOf(s.name),
                    readList(MathEval.StatExpression::class.java, s).onEach { it.parseString(it.value) }.toTypedArray()) }
            }
            "skills/skill_list.json" -> readList(SkillInfo::class.java, value).forEach { abilityInfoMap.put(it.name, it) }
            "perks/perk_list.json" -> readList(CustomPerk.PerkInfo::class.java, value).forEach { info ->
                info.perkName?.let { perkInfoMap.put(it, info) }
            }
            "items/item_list.json" -> readList(ItemModel.ItemTemplate::class.java, value).forEach { itemTemplateMap.put(it.name, it) }
            "items/legendary_list.json" -> readList(ItemModel.ItemTemplate::class.java, value).forEach { legendaryMap.put(it.name, it) }
            "items/relic_list.json" -> readList(ItemModel.ItemTemplate::class.java, value).forEach { relicsMap.put(it.name, it) }
            "dungeons/dungeon_info_list.json" -> readList(Dungeon.DungeonInfo::class.java, value).forEach { info ->
                info.createMercMap()
                info.envHazardInfos?.forEach { it.parseCondition() }
                if (mod != null && !info.overwrite && dungeonInfoMap.containsKey(info.name)) dungeonInfosToMerge.add(info)
                else dungeonInfoMap.put(info.name, info)
            }
            "quests/quest_list.json" -> readList(QuestNode.QuestInfo::class.java, value).forEach { questMap.put(it.name, it) }
            "rooms/room_list.json" -> readList(Room.RoomData::class.java, value).forEach {
                it.processRoomData(); roomDataMap.put(it.name, it)
            }
        }
    }

    /**
     * The asset that I18NManager knows by name ("Bundle", "Objs"...), null when none was loaded.
     */
    fun getAsset(name: String): Any? = assetAliases.get(name)?.let { if (isLoaded(it)) get<Any>(it) else null }

    /**
     * Takes each mod's text bundles into the base game's, the first listed mod last so its texts
     * stay.
     */
    fun mergeI18NBundles(mods: Array<String>?) {
        if (mods == null) return
        for (bundle in BUNDLES) {
            val target = getAsset(bundle) as? MyI18NBundle ?: continue
            for (i in mods.indices.reversed()) {
                val path = dataPath(mods[i]) + I18N_DIR + bundle
                if (isLoaded(path)) target.merge(get(path, MyI18NBundle::class.java))
            }
        }
    }

    // View units and icons

    /**
     * Reads arts/view_unit_data.list of the base game or of a mod (JSON array of {atlas: atlas file
     * name, viewUnits: [...]}) and builds a view unit of each entry from the atlas regions. An
     * entry holds name, size (or size_x, size_y), anchor_x, anchor_y, centerX, centerY,
     * region_name, has_dir (regions <region>_dl and <region>_ur), has_index (indexed frames),
     * rotation_dir or rot_base, flip_anchor, ignore_rotation, additive, bdry_l, bdry_r; with
     * frame_duration it is an animation, and with anim a skeletal animation (arts/anims/<anim>.anim).
     */
    fun loadViewUnits(mod: String? = null) {
        val base = dataPath(mod)
        val listPath = base + VIEW_UNIT_LIST
        if (!isLoaded(listPath)) return
        for (block in get(listPath, JsonValue::class.java)) {
            val atlasName = block.getString("atlas", null)
            // A mod's list uses its own atlas first; the base game's uses the one in use by name.
            val atlas = atlasName?.let { name ->
                val own = base + ATLAS_DIR + name
                if (mod != null && isLoaded(own)) get(own, TextureAtlas::class.java) else getTextureAtlasOrNull(name)
            }
            for (entry in block.get("viewUnits") ?: continue) {
                val vu = createViewUnit(entry, atlas) ?: continue
                viewUnitsMap.put(vu.name, vu)
            }
        }
    }

    private fun createViewUnit(e: JsonValue, atlas: TextureAtlas?): ViewUnit? {
        val name = e.getString("name")
        val size = e.getFloat("size", 0f)
        val sizeX = e.getFloat("size_x", size)
        val sizeY = e.getFloat("size_y", size)
        val anchorX = e.getFloat("anchor_x", 0f)
        val anchorY = e.getFloat("anchor_y", 0f)

        val anim = e.getString("anim", null)
        val vu: ViewUnit = if (anim != null) {
            SkeletalAnimViewUnit(name, sizeX, sizeY, getSkeletalAnim(anim) ?: return null)
        } else {
            atlas ?: return null
            val regionName = e.getString("region_name", name)
            val hasDir = e.getBoolean("has_dir", false)
            val hasIndex = e.getBoolean("has_index", false)
            fun frames(region: String): Array<TextureRegion> =
                if (hasIndex) atlas.findRegions(region).let { r -> Array<TextureRegion>(r.size) { r[it] } }
                else atlas.findRegion(region)?.let { arrayOf<TextureRegion>(it) } ?: arrayOf()
            val dl = frames(if (hasDir) regionName + "_dl" else regionName)
            if (dl.isEmpty()) return null
            val ur = if (hasDir) frames(regionName + "_ur").ifEmpty { dl } else null
            val rotBase = e.getString("rotation_dir", null)?.let { rotationOf(Dir.valueOf(it)) } ?: e.getFloat("rot_base", 0f)
            if (e.has("frame_duration")) {
                val duration = e.getFloat("frame_duration")
                AnimationViewUnit(name, sizeX, sizeY, anchorX, anchorY,
                    AnimationViewUnit.AnimationSubUnit(Animation(duration, *dl), ur?.let { Animation(duration, *it) }), rotBase)
                    .apply { frameDuration = duration; continuous = e.getBoolean("continuous", true) }
            } else {
                val subUnit = when {
                    ur != null -> TextureRegionViewUnit.DirectionedMultiTextureRegionSubUnit(dl, ur)
                    dl.size == 1 -> TextureRegionViewUnit.UnitRegionSubUnit(dl[0])
                    else -> TextureRegionViewUnit.MultiSubUnit(dl)
                }
                TextureRegionViewUnit(name, sizeX, sizeY, anchorX, anchorY,
                    e.getString("bdry_l", null)?.let { atlas.findRegion(it) },
                    e.getString("bdry_r", null)?.let { atlas.findRegion(it) },
                    subUnit, rotBase, e.getBoolean("flip_anchor", false), e.getBoolean("ignore_rotation", false)
                ).apply {
                    regionWidth = dl[0].regionWidth.toFloat()
                    regionHeight = dl[0].regionHeight.toFloat()
                }
            }
        }
        vu.additive = e.getBoolean("additive", false)
        if (e.has("centerX") || e.has("centerY")) {
            vu.centerX = e.getFloat("centerX", sizeX / 2f)
            vu.centerY = e.getFloat("centerY", sizeY / 2f)
        } else {
            vu.setCenter()
        }
        return vu
    }

    /**
     * Reads arts/atlases/icons.atlas of the base game or of a mod (TextureAtlas) into the icon
     * table: skill, perk, stat, category and achievement icons, by region name.
     */
    fun loadIcons(mod: String? = null) {
        val path = dataPath(mod) + ATLAS_DIR + "icons.atlas"
        if (!isLoaded(path)) return
        for (region in get(path, TextureAtlas::class.java).regions) iconMap.put(region.name, region)
    }

    fun hasVU(name: String?): Boolean = name != null && viewUnitsMap.containsKey(name)

    fun getVUOrNull(name: String?): ViewUnit? = name?.let { viewUnitsMap.get(it) }

    /**
     * Like getVUOrNull, but logs the name of a view unit that is missing.
     */
    fun getVU(name: String?) = viewUnitsMap.get(name ?: "").also { if (it == null) Gdx.app.error("Assets", "No view unit $name") }

    /** A skeletal animation (arts/anims/<name>.anim), a mod's if one replaces it. */
    fun getSkeletalAnim(name: String): SkeletalAnim? {
        for (path in modPaths(ANIM_DIR + "$name.anim") + (DATA_PATH + ANIM_DIR + "$name.anim"))
            if (isLoaded(path, SkeletalAnim::class.java)) return get(path, SkeletalAnim::class.java)
        return null
    }

    /** relative in each mod's data, the first listed mod first. */
    private fun modPaths(relative: String): List<String> =
        (Settings.setting?.mods ?: arrayOf()).map { dataPath(it) + relative }

    // Atlases, regions and UI art

    private fun getTextureAtlasOrNull(name: String): TextureAtlas? =
        atlasPaths.get(name)?.let { if (isLoaded(it)) get(it, TextureAtlas::class.java) else null }

    /**
     * The atlas of a file name such as "ui.atlas": the base game's, else a mod's.
     */
    fun getTextureAtlas(name: String): TextureAtlas =
        getTextureAtlasOrNull(name) ?: throw IllegalStateException("Atlas $name is not loaded")

    fun getRegion(name: String, spriteName: String = "ui.atlas"): TextureRegion? =
        getTextureAtlasOrNull(spriteName)?.findRegion(name)

    fun getUIImage(name: String): TextureAtlas.AtlasRegion = getTextureAtlas("ui.atlas").findRegion(name)

    /**
     * The frames name_0, name_1... of ui.atlas, 0.1 s each, played once.
     */
    fun getUIAnimation(name: String): Animation<TextureRegion> =
        Animation(0.1f, getTextureAtlas("ui.atlas").findRegions(name), Animation.PlayMode.NORMAL)

    fun getBackgroundTexture(name: String): Texture? {
        for (path in modPaths(BACKGROUND_DIR + name) + (DATA_PATH + BACKGROUND_DIR + name))
            if (isLoaded(path, Texture::class.java)) return get(path, Texture::class.java)
        return null
    }

    fun getSound(name: String): Sound? {
        for (path in modPaths("sounds/$name") + (MUSIC_PATH + name))
            if (isLoaded(path, Sound::class.java)) return get(path, Sound::class.java)
        return null
    }

    /** The UI skin (arts/skin/ui.json over ui.atlas), a mod's if one holds it. */
    val uiSkin: Skin
        get() = get(assetAliases.get("uiSkin") ?: (DATA_PATH + SKIN_FILE), Skin::class.java)

    val font: BitmapFont get() = uiSkin.getFont("font")
    val infoFont: BitmapFont get() = uiSkin.getFont("info_font")
    val largeFont: BitmapFont get() = uiSkin.getFont("large_font")
    val littleLargeFont: BitmapFont get() = uiSkin.getFont("little_large_font")
    val pixelFont: BitmapFont get() = uiSkin.getFont("pixel_font")
    val pixelLargeFont: BitmapFont get() = uiSkin.getFont("pixel_large_font")
    val pixelOutlinedFont: BitmapFont get() = uiSkin.getFont("pixel_outlined_font")

    /** A drawable of the skin, shared by all who ask for it. */
    fun getBackGround(name: String): Drawable = uiSkin.getDrawable(name)

    val backGround: Drawable get() = getBackGround("background")
    val outerBackGround: Drawable get() = getBackGround("outer_background")
    val frameBackGround: Drawable get() = getBackGround("frame_background")
    val fancyFrameBackGround: Drawable get() = getBackGround("fancy_frame_background")
    val fancyFrameEmptyInsideBackGround: Drawable get() = getBackGround("fancy_frame_empty_inside_background")
    val titleFancyFrameBackGround: Drawable get() = getBackGround("title_fancy_frame_background")
    val patternBackGround: Drawable get() = getBackGround("pattern_background")
    val slotUpBackGround: Drawable get() = getBackGround("slot_up_background")
    val underlineBackGround: Drawable get() = getBackGround("underline_background")
    val underlineBackGroundSimple: Drawable get() = getBackGround("underline_background_simple")
    val underlineBackGroundTitle: Drawable get() = getBackGround("underline_background_title")
    @get:JvmName("concaveBackgroundShared")
    val concaveBackground: Drawable get() = getBackGround("concave_background")
    @get:JvmName("innerFrameBackgroundShared")
    val innerFrameBackground: Drawable get() = getBackGround("inner_frame_background")
    @get:JvmName("phaseFrameBackgroundShared")
    val phaseFrameBackground: Drawable get() = getBackGround("phase_frame_background")

    /** New copies, for a table that tints or resizes its own background. */
    fun getConcaveBackground(): Drawable = uiSkin.newDrawable("concave_background")
    fun getInnerFrameBackground(): Drawable = uiSkin.newDrawable("inner_frame_background")
    fun getPhaseFrameBackground(): Drawable = uiSkin.newDrawable("phase_frame_background")

    /** A plain white pixel of ui.atlas, for shapes drawn in any colour. */
    val whiteRegion: TextureRegion get() = getUIImage("white")
    val smallGoldIcon: TextureAtlas.AtlasRegion get() = getUIImage("small_gold_icon")
    val smallSoulIcon: TextureAtlas.AtlasRegion get() = getUIImage("small_soul_icon")

    /** A skill icon; an unknown name gives the "default" icon. */
    fun getIcon(name: String?): TextureRegion = iconMap.get(name ?: "default") ?: iconMap.get("default") ?: whiteRegion

    /** A perk icon; an unknown name gives the "trait" icon. */
    fun getPerkIcon(name: String?): TextureRegion = iconMap.get(name ?: "trait") ?: iconMap.get("trait") ?: whiteRegion

    /** A stat icon; an unknown name gives "stat_empty". */
    fun getStatIcon(name: String?): TextureRegion = iconMap.get(name ?: "stat_empty") ?: iconMap.get("stat_empty") ?: whiteRegion

    fun getCategoryIcon(category: EUnitCategory?): TextureRegion? = category?.let { iconMap.get("category_" + it.name) }

    fun getAchievementIcon(name: String?): TextureRegion? = name?.let { iconMap.get(it) }

    // Input images and names: regions key_<key name>, mouse_<button>, pad_<button> and
    // input_<game input> of ui.atlas.

    private fun keyRegionName(keyCode: Int) = "key_" + (Input.Keys.toString(keyCode) ?: keyCode.toString()).replace(' ', '_')

    fun getKeyImage(keyCode: Int): TextureRegion? =
        MouseButtons.numberToEnum(keyCode)?.let { getMouseButtonImage(it) } ?: getRegion(keyRegionName(keyCode))

    fun getMouseButtonImage(button: MouseButtons?): TextureRegion? = button?.let { getRegion("mouse_" + it.name.lowercase()) }

    fun getPadKeyImage(button: ControllerButton?): TextureRegion? = button?.let { getRegion("pad_" + it.name.lowercase()) }

    fun getPadKeyImage(buttonCode: Int): TextureRegion? = getPadKeyImage(ControllerButton.fromIndexToControllerButton(buttonCode))

    fun getGameInputImage(input: GameInput?): TextureRegion? = input?.let { getRegion("input_" + it.name.lowercase()) }

    /**
     * The image of what the player presses for input: the pad button while a controller is in
     * use, else the key, else the mouse button.
     */
    fun getKeyImage(input: GameInput?): TextureRegion? {
        input ?: return null
        return if (ViewController.useController) getPadKeyImage(InputManager.getPadButton(input))
        else InputManager.getKeyboardKeyCode(input)?.let { getKeyImage(it) } ?: getMouseKeyImage(input)
    }

    fun getMenuKeyImage(input: GameInput?): TextureRegion? =
        input?.let { InputManager.keyMapping.findMenuKey(it) }?.let { getKeyImage(it) }

    fun getInGameKeyImage(input: GameInput?): TextureRegion? =
        input?.let { InputManager.keyMapping.findInGameKey(it) }?.let { getKeyImage(it) }

    fun getMouseKeyImage(input: GameInput?): TextureRegion? = input?.let { getMouseButtonImage(InputManager.getMouseButton(it)) }

    fun isInputAssigned(input: GameInput): Boolean =
        if (ViewController.useController) InputManager.getPadButton(input) != null
        else InputManager.getKeyboardKeyCode(input) != null || InputManager.getMouseButtonCode(input) != null

    /** The key or pad button bound to input, null when there is none. */
    fun getKeyNameOrNull(input: GameInput): String? =
        if (ViewController.useController) InputManager.getPadButton(input)?.name
        else InputManager.getKeyboardKeyCode(input)?.let { Input.Keys.toString(it) }

    fun getMouseButtonNameOrNull(input: GameInput): String? = InputManager.getMouseButton(input)?.displayName

    /** The key, pad or mouse button bound to input, "-" when there is none. */
    fun getKeyName(input: GameInput): String = getKeyNameOrNull(input) ?: getMouseButtonNameOrNull(input) ?: "-"

    // Units

    /** A class, race, character or category template by name. */
    fun getUnitTemplate(name: String?): UnitTemplate? {
        name ?: return null
        return unitClassMap.get(name) ?: unitRaceMap.get(name) ?: charInfoMap.get(name)
            ?: EUnitCategory.values().firstOrNull { it.name == name }?.let { unitCategoryMap.get(it) }
    }

    fun getPartyInfo(name: String?): Party.PartyInformation? = name?.let { partyInfoMap.get(it) }

    fun getQuestInfo(name: String?): QuestNode.QuestInfo? = name?.let { questMap.get(it) }

    @JvmName("dungeonInfoMapOf")
    fun getDungeonInfoMap(): ObjectMap<String, Dungeon.DungeonInfo> = dungeonInfoMap

    fun getCommandInfoMap(): ObjectMap<String, CommandInfo> = commandInfoMap

    fun getArchetypes(): HashMap<String, UnitModel?> = archetypes

    fun getItemArcheotypes(): HashMap<String, ItemModel?> = itemArchetypes

    /**
     * A unit built once for display from a unit string ("Human/Knight/Female", a class or a
     * character name).
     */
    fun getClassArcheoType(str: String?): UnitModel? {
        str ?: return null
        return archetypes.getOrPut(str) {
            UnitTemplate.parseUnitString(str, null)?.let {
                if (it.hasNotEnoughtInfo()) null
                else UnitTemplate.createUnitForPortrait(it.charInfo, it.race, it.unitClass, it.sex)
            }
        }
    }

    /**
     * A unit built once for display of a character, or of a race and class by name; a missing race
     * is the class's race, else Human, as parseUnitString reads a class alone.
     */
    fun getClassArcheoType(charInfo: CharInfo?, raceName: String?, className: String?, sex: ESex?): UnitModel? {
        val unitClass = className?.let { unitClassMap.get(it) }
        val race = (raceName ?: unitClass?.raceName ?: unitClass?.let { "Human" })?.let { unitRaceMap.get(it) }
        if (charInfo == null && unitClass == null && race == null) return null
        return archetypes.getOrPut("${charInfo?.name}/${race?.name}/${unitClass?.name}/$sex") {
            UnitTemplate.createUnitForPortrait(charInfo, race, unitClass, sex)
        }
    }

    fun getClassArcheoType(charInfo: CharInfo?, race: Race?, unitClass: UnitClass?, sex: ESex): UnitModel? =
        getClassArcheoType(charInfo, race?.name, unitClass?.name, sex)

    fun getObsArcheType(name: String?): UnitModel? {
        name ?: return null
        return archetypes.getOrPut("#obs/$name") { obsMap.get(name)?.createObstacle() }
    }

    /** A class of level 1 to 3 that race and sex may take, at random. */
    fun getAValidLowClassName(raceName: String, sex: ESex?): String? = getAValidClassName(raceName, sex, 1..3)

    /** A class of level 4 to 6 that race and sex may take, at random. */
    fun getAValidHighClassName(raceName: String, sex: ESex?): String? = getAValidClassName(raceName, sex, 4..6)

    private fun getAValidClassName(raceName: String, sex: ESex?, levels: IntRange): String? =
        unitClassMap.values().filter {
            it.classType == UnitClass.EClassType.NormalClass && it.baseLevel in levels &&
                    (if (sex != null) isValidClass(raceName, sex, it.name) else isValidClass(raceName, it.name))
        }.getRandomOrNull()?.name

    /**
     * n class names of mercenaries for level from dungeonInfo (its race list for race, else its
     * mercs), weighted, that race and sex may take.
     */
    fun getDungeonMercNamesForLevel(race: String, sex: ESex, dungeonInfo: Dungeon.DungeonInfo?, level: Int, n: Int): List<String>? {
        val info = dungeonInfo ?: dungeonInfoMap.get("default") ?: return null
        val pairs = (info.raceMercMap?.get(race) ?: info.mercs)?.filter { it.isInLevel(level) }
            ?.filter { p -> (p.contents?.toList() ?: listOf(p.content)).any { isValidClass(race, sex, it) } }
        if (pairs.isNullOrEmpty()) return null
        return List(n) { pairs.getWeightedRandom().pickOne() }
    }

    /**
     * n unit strings of mercenaries for level from the town's info: class names for a given race,
     * else "race/class" of a race the class allows.
     */
    fun getTownMercClassNamesForLevel(level: Int, n: Int, raceName: String? = null): List<String>? {
        val info = dungeonInfoMap.get("town") ?: return null
        val pairs = ((raceName?.let { info.raceMercMap?.get(it) }) ?: info.mercs)?.filter { it.isInLevel(level) }
        if (pairs.isNullOrEmpty()) return null
        return List(n) {
            val className = pairs.getWeightedRandom().pickOne()
            if (raceName != null) className
            else {
                val race = info.mercRaces?.filter { r -> isValidClass(r, className) }?.getRandomOrNull()
                if (race != null) "$race/$className" else className
            }
        }
    }

    // Skills

    private fun SkillInfo.isSpell() = school == SchoolOfAbility.ElementalMagic || school == SchoolOfAbility.NatureMagic ||
            school == SchoolOfAbility.HolyMagic || school == SchoolOfAbility.DarkMagic

    /**
     * Sorts the skills that a player may learn (not system ones) by school and school level, and
     * into non-magic skills and spells by level.
     */
    fun assignSkillsMap() {
        skillsMapForSchool.clear()
        skillsForLevel.clear()
        spellsForLevel.clear()
        SchoolOfAbility.values().forEach { skillsMapForSchool.add(ArrayList()) }
        for (info in abilityInfoMap.values()) {
            if (info.system || info.school == SchoolOfAbility.Etc) continue
            val bySchool = skillsMapForSchool[info.school.ordinal]
            while (bySchool.size <= info.schoolLevel) bySchool.add(ArrayList())
            bySchool[info.schoolLevel].add(info)
            val map = if (info.isSpell()) spellsForLevel else skillsForLevel
            (map.get(info.schoolLevel) ?: GdxArray<String>().also { map.put(info.schoolLevel, it) }).add(info.name)
        }
    }

    /**
     * Keeps, of the non-magic skills, those some member of party has the weapons for; the shops
     * then offer only those.
     */
    fun setTempSkillsMap(party: Party) = setTempMap(tempSkillsMap, skillsForLevel, party)

    fun setTempSpellsMap(party: Party) = setTempMap(tempSpellsMap, spellsForLevel, party)

    private fun setTempMap(temp: ObjectMap<Int, GdxArray<String>>, all: ObjectMap<Int, GdxArray<String>>, party: Party) {
        temp.clear()
        val members = party.members ?: return
        for (entry in all) {
            val usable = entry.value.filter { name -> members.any { abilityInfoMap.get(name)?.checkWeaponType(it) == true } }
            if (usable.isNotEmpty()) temp.put(entry.key, GdxArray(usable.toTypedArray()))
        }
    }

    fun clearTempSkillsMap() = tempSkillsMap.clear()

    fun clearTempSpellsMap() = tempSpellsMap.clear()

    /** School level of skills for a dungeon difficulty: 1 and 2 give 1, 3 and 4 give 2... */
    private fun skillLevelFor(difficulty: Int) = ((difficulty + 1) / 2).coerceAtLeast(1)

    /**
     * Names of level, or of the highest level below it that has some; of the party's usable ones
     * when a party is given and they were set.
     */
    private fun skillNames(temp: ObjectMap<Int, GdxArray<String>>, all: ObjectMap<Int, GdxArray<String>>,
                           level: Int, party: Party?): GdxArray<String> {
        val map = if (party != null && temp.size > 0) temp else all
        for (l in level downTo 1) map.get(l)?.let { if (it.notEmpty()) return it }
        return GdxArray()
    }

    /** A random name of skillNames; null when there is none. */
    private fun pickSkill(temp: ObjectMap<Int, GdxArray<String>>, all: ObjectMap<Int, GdxArray<String>>, level: Int, party: Party?) =
        skillNames(temp, all, level, party).random()

    fun getSkillNameForSkillLevel(level: Int, party: Party? = null) = pickSkill(tempSkillsMap, skillsForLevel, level, party)

    fun getSpellNameForSkillLevel(level: Int, party: Party? = null) = pickSkill(tempSpellsMap, spellsForLevel, level, party)

    fun getSkillNameForDungeonDifficulty(difficulty: Int, party: Party? = null) =
        getSkillNameForSkillLevel(skillLevelFor(difficulty), party)

    fun getSpellNameForDifficultyLevel(difficulty: Int, party: Party? = null) =
        getSpellNameForSkillLevel(skillLevelFor(difficulty), party)

    /**
     * A scroll's spell for difficulty: from the dungeon's scroll list when it has one for that
     * level, else any spell of that level.
     */
    fun getScrollInfoForDifficultyLevel(difficulty: Int, dungeonInfo: Dungeon.DungeonInfo?): SkillInfo? {
        val pairs = dungeonInfo?.scrolls?.filter { it.isInLevel(difficulty) && abilityInfoMap.containsKey(it.content) }
        if (!pairs.isNullOrEmpty()) return abilityInfoMap.get(pairs.getWeightedRandom().pickOne())
        return getSpellNameForDifficultyLevel(difficulty)?.let { abilityInfoMap.get(it) }
    }

    fun getAbilityInfo(name: String?) = abilityInfoMap.get(name ?: "")

    /** A learnable skill of one of the kinds asked, at random. */
    fun getRandomAbilityInfo(vararg types: ESkillType): SkillInfo? =
        abilityInfoMap.values().filter { info ->
            !info.system && info.school != SchoolOfAbility.Etc && types.any {
                when (it) {
                    ESkillType.Skill -> !info.isSpell()
                    ESkillType.MagicSkill -> info.isSpell()
                    ESkillType.SkillBook -> true
                }
            }
        }.getRandomOrNull()

    /**
     * Lists on each skill the classes and races that learn it (from their abilitiesToLearn).
     */
    fun assignLearnableClassesPerSkill() {
        abilityInfoMap.values().forEach { it.learnableClasses.clear() }
        val templates: List<UnitTemplate> = unitClassMap.values().toList() + unitRaceMap.values().toList()
        for (template in templates) {
            template.abilitiesToLearn?.forEach { constraint ->
                val names = constraint.contents?.toList() ?: listOfNotNull(constraint.content)
                for (skill in names) {
                    val info = abilityInfoMap.get(skill.substringBefore('/')) ?: continue
                    if (!info.learnableClasses.contains(template.name)) info.learnableClasses.add(template.name)
                }
            }
        }
    }

    /**
     * A class that names earlier classes in classesBefore (a mod's way to add a class to the
     * promotion tree) becomes a class each of them can change into, at the same levels.
     */
    fun assignChangeableClasses() {
        val templates: List<UnitTemplate> = unitClassMap.values().toList() + unitRaceMap.values().toList()
        for (template in templates) {
            template.classesBefore?.forEach { before ->
                val earlier = getUnitTemplate(before.className) ?: return@forEach
                val list = earlier.changeableClasses ?: ArrayList<UnitTemplate.ClassConstraint>().also { earlier.changeableClasses = it }
                if (list.none { it.className == template.name }) {
                    list.add(UnitTemplate.ClassConstraint().apply {
                        className = template.name
                        minLevel = before.minLevel
                        maxLevel = before.maxLevel
                        weight = before.weight
                    })
                }
            }
        }
    }

    // Perks and masteries

    /** A perk of each perk info, for matching perks by name (name_id_map gives the index). */
    val allPerks: ArrayList<Perk>
        get() {
            if (allPerksList.isEmpty()) {
                for (entry in perkInfoMap) {
                    name_id_map.put(entry.key, allPerksList.size)
                    allPerksList.add(entry.value.createPerk(1, null))
                }
            }
            return allPerksList
        }

    fun getMastery(stat: EStat?): MasteryInfo? = stat?.let { masteryMap.get(it) }

    private fun masteryLevel(stat: EStat, unit: UnitModel?) = unit?.get(stat) ?: 0

    /** Damage (or block, HP) percent that the mastery stat gives unit. */
    fun getMasteryAmount(stat: EStat, unit: UnitModel?): Int = getMastery(stat)?.getAmountMod(masteryLevel(stat, unit)) ?: 100
    fun getMasteryAcc(stat: EStat, unit: UnitModel?): Int = getMastery(stat)?.getAccMod(masteryLevel(stat, unit)) ?: 100
    fun getMasteryReduce(stat: EStat, unit: UnitModel?): Int = getMastery(stat)?.getPenaltyReduceMod(masteryLevel(stat, unit)) ?: 0

    fun getMasteryAmount(stat: Stat): Int = getMastery(stat.statType)?.getAmountMod(stat.finalStat) ?: 100
    fun getMasteryAcc(stat: Stat): Int = getMastery(stat.statType)?.getAccMod(stat.finalStat) ?: 100
    fun getMasteryReduce(stat: Stat): Int = getMastery(stat.statType)?.getPenaltyReduceMod(stat.finalStat) ?: 0

    // Outfits

    /** A head, top or bottom ware by name; other kinds are looked up in all three. */
    fun getOutfit(type: Outfit.EOutfitType?, name: String?): Outfit? {
        name ?: return null
        return when (type) {
            Outfit.EOutfitType.HEAD, Outfit.EOutfitType.HEAD_ACC1, Outfit.EOutfitType.HEAD_ACC2 -> headWaresMap.get(name)
            Outfit.EOutfitType.TOP -> topWaresMap.get(name)
            Outfit.EOutfitType.BOTTOM -> bottomWaresMap.get(name)
            else -> headWaresMap.get(name) ?: topWaresMap.get(name) ?: bottomWaresMap.get(name)
        }
    }

    // Dungeons, quests, difficulty

    /**
     * Merges into the base dungeon info of the same name each mod dungeon info marked overwrite =
     * false.
     */
    fun mergeDungeonInfos() {
        for (info in dungeonInfosToMerge) dungeonInfoMap.get(info.name)?.merge(info)
        dungeonInfosToMerge.clear()
    }

    /**
     * Gives every quest info nested in a quest (its choices, children and next ones) the name of
     * that quest, under which a visit is recorded.
     */
    fun setParentQuests() {
        fun setParent(info: QuestNode.QuestInfo?, parentName: String) {
            info ?: return
            info.parentQuestName = parentName
            info.choices?.forEach { setParent(it, parentName) }
            info.children?.forEach { setParent(it, parentName) }
            setParent(info.next, parentName)
        }
        for (quest in questMap.values()) {
            quest.choices?.forEach { setParent(it, quest.name) }
            quest.children?.forEach { setParent(it, quest.name) }
            setParent(quest.next, quest.name)
        }
    }

    /**
     * Makes each preset complete for gameMode: an element that a preset leaves out keeps the value
     * of the preset below it, or its default for the first.
     */
    fun configureDifficultySetting(settings: ArrayList<Difficulty.DifficultySetting>, gameMode: Environment.EGameMode) {
        val elts = Difficulty.elts ?: mapOf()
        settings.forEachIndexed { i, setting ->
            setting.gameMode = gameMode
            for (elt in elts.values) {
                if (elt.gameMode != null && elt.gameMode != gameMode) continue
                if (!setting.values.containsKey(elt.name))
                    setting.values[elt.name] = if (i > 0) settings[i - 1].values[elt.name] ?: elt.default else elt.default
            }
        }
    }

    /**
     * The preset of gameMode for difficulty level (casual 0, veteran 1, torment 2 and up); levels
     * past the last preset take the last.
     */
    fun getDifficultySetting(gameMode: Environment.EGameMode, level: Int): Difficulty.DifficultySetting {
        val settings = if (gameMode == Environment.EGameMode.Quest) questDifficultySettings else dungeonDifficultySettings
        if (settings.isEmpty()) return Difficulty.DifficultySetting().apply { this.gameMode = gameMode }
        return settings[level.coerceIn(0, settings.size - 1)]
    }

    // Items

    /**
     * Sorts the item templates by item level.
     */
    fun assignItemLevelMap() {
        itemLevelMap.clear()
        for (template in itemTemplateMap.values()) {
            (itemLevelMap.get(template.itemLevel) ?: ArrayList<ItemModel.ItemTemplate>().also { itemLevelMap.put(template.itemLevel, it) })
                .add(template)
        }
    }

    fun getItemTemplate(name: String?): ItemModel.ItemTemplate? =
        name?.let { itemTemplateMap.get(it) ?: legendaryMap.get(it) ?: relicsMap.get(it) }

    /** An item built once for display, by name and tier. */
    fun getItemArcheoType(name: String?, level: Int = 1): ItemModel? {
        name ?: return null
        return itemArchetypes.getOrPut("$name/$level") { getItemTemplate(name)?.createItem(level) }
    }

    /**
     * Templates of itemLevel that filter accepts, falling to lower levels when that level has
     * none.
     */
    private fun templatesForLevel(itemLevel: Int, filter: (ItemModel.ItemTemplate) -> Boolean): List<ItemModel.ItemTemplate> {
        for (l in itemLevel downTo 0) {
            val list = itemLevelMap.get(l)?.filter(filter)
            if (!list.isNullOrEmpty()) return list
        }
        return listOf()
    }

    /** The slot an item of the template goes to, as ItemModel.getEquipPosition gives it. */
    private fun ItemModel.ItemTemplate.equipPosition(): UnitInventory.EInventorySlots? = when (itemType) {
        ItemModel.EItemType.HELM -> UnitInventory.EInventorySlots.GEAR_HEAD
        ItemModel.EItemType.ARMOR -> UnitInventory.EInventorySlots.GEAR_BODY
        ItemModel.EItemType.ONE_HAND_MELEE, ItemModel.EItemType.TWO_HAND_MELEE, ItemModel.EItemType.ONE_HAND_RANGED ->
            UnitInventory.EInventorySlots.GEAR_MAIN_HAND
        ItemModel.EItemType.TWO_HAND_RANGED ->
            if (weaponType == ItemModel.EWeaponType.Bow) UnitInventory.EInventorySlots.GEAR_OFF_HAND else UnitInventory.EInventorySlots.GEAR_MAIN_HAND
        ItemModel.EItemType.SHIELD -> UnitInventory.EInventorySlots.GEAR_OFF_HAND
        ItemModel.EItemType.ACCESSORY -> UnitInventory.EInventorySlots.ACC
        else -> null
    }

    /**
     * Gives item the properties of grade for itemLevel: a magic property, or for Rare a magic and
     * a rare one. Other grades have none to add.
     */
    fun addItemProperty(item: ItemModel?, grade: ItemModel.EWeaponGrade, itemLevel: Int) {
        when (grade) {
            ItemModel.EWeaponGrade.Magic -> item?.addMagicProperty(itemLevel)
            ItemModel.EWeaponGrade.Rare -> item?.addRareProperty(itemLevel)
            else -> {}
        }
    }

    private fun createGear(template: ItemModel.ItemTemplate?, grade: ItemModel.EWeaponGrade, itemLevel: Int): ItemModel? {
        val item = template?.createItem() ?: return null
        addItemProperty(item, grade, itemLevel)
        return item
    }

    /**
     * A gear of itemLevel, of one of types (any when null) and of grade; a legendary one is a
     * legendary item of that level or below, or a rare gear when there is none.
     */
    fun getGearForItemLevel(itemLevel: Int, grade: ItemModel.EWeaponGrade = ItemModel.EWeaponGrade.Normal,
                            types: Array<ItemModel.EItemType>? = null): ItemModel? {
        if (grade == ItemModel.EWeaponGrade.Legendary)
            return legendaryMap.values().filter { it.itemLevel <= itemLevel && (types == null || types.contains(it.itemType)) }
                .getRandomOrNull()?.createItem() ?: getGearForItemLevel(itemLevel, ItemModel.EWeaponGrade.Rare, types)
        val template = templatesForLevel(itemLevel) {
            it.equipPosition() != null && it.grade == ItemModel.EWeaponGrade.Normal && (types == null || types.contains(it.itemType))
        }.getRandomOrNull()
        return createGear(template, grade, itemLevel)
    }

    /** A gear of the item level of dungeonLevel and of grade; the data must hold gear. */
    fun getGearForDungeonLevel(dungeonLevel: Int, grade: ItemModel.EWeaponGrade = ItemModel.EWeaponGrade.Normal): ItemModel =
        getGearForItemLevel(EconomyManager.getItemLevel(dungeonLevel), grade)
            ?: throw IllegalStateException("No gear up to item level ${EconomyManager.getItemLevel(dungeonLevel)} in the item data")

    /** The template of the same item and weapon type as template, at itemLevel. */
    fun getCorrespondingGearForItemLevel(template: ItemModel.ItemTemplate?, itemLevel: Int): ItemModel.ItemTemplate? {
        template ?: return null
        return templatesForLevel(itemLevel) { it.itemType == template.itemType && it.weaponType == template.weaponType }
            .getRandomOrNull() ?: template
    }

    /** A gear of the item level of dungeonLevel, of the grade rolled. */
    fun getEquipmentByRarity(dungeonLevel: Int, grade: ItemModel.EWeaponGrade): ItemModel? = getGearForDungeonLevel(dungeonLevel, grade)

    /** An accessory of item level and grade. */
    fun createAcc(itemLevel: Int, grade: ItemModel.EWeaponGrade): ItemModel? =
        getGearForItemLevel(itemLevel, grade, arrayOf(ItemModel.EItemType.ACCESSORY))

    /** A gear for slot (body, off hand, main hand...) of the item level of dungeonLevel. */
    fun getItemModelForDifficulty(slot: UnitInventory.EInventorySlots, dungeonLevel: Int, magic: Boolean = false, rare: Boolean = false): ItemModel? {
        val grade = if (rare) ItemModel.EWeaponGrade.Rare else if (magic) ItemModel.EWeaponGrade.Magic else ItemModel.EWeaponGrade.Normal
        val template = templatesForLevel(EconomyManager.getItemLevel(dungeonLevel)) {
            it.equipPosition() == slot && it.grade == ItemModel.EWeaponGrade.Normal
        }.getRandomOrNull()
        return createGear(template, grade, EconomyManager.getItemLevel(dungeonLevel))
    }

    private fun consumables(itemLevel: Int) = templatesForLevel(itemLevel) { it.itemType == ItemModel.EItemType.DISPOSABLE }

    /**
     * A consumable for dungeonLevel: from the dungeon's item drops when it has some for that
     * level, else any consumable of the level.
     */
    fun getConsumableNameForLevel(dungeonInfo: Dungeon.DungeonInfo?, dungeonLevel: Int): String? {
        val pairs = dungeonInfo?.itemDrops?.filter { it.isInLevel(dungeonLevel) }
        if (!pairs.isNullOrEmpty()) return pairs.getWeightedRandom().pickOne()
        return consumables(EconomyManager.getItemLevel(dungeonLevel)).getRandomOrNull()?.name
    }

    /** A consumable of the level of dungeonLevel, of grade or below. */
    fun getRandomConsumableByRarity(dungeonLevel: Int, grade: ItemModel.EWeaponGrade): ItemModel? =
        consumables(EconomyManager.getItemLevel(dungeonLevel)).filter { it.grade <= grade }.getRandomOrNull()?.createItem()

    /** A core (an item of properties to attach) of the level of dungeonLevel, of grade or below. */
    fun getObjectItemByRarity(dungeonLevel: Int, grade: ItemModel.EWeaponGrade): ItemModel? =
        templatesForLevel(EconomyManager.getItemLevel(dungeonLevel)) { it.itemType == ItemModel.EItemType.CORE && it.grade <= grade }
            .getRandomOrNull()?.createItem()

    /**
     * An object item for difficulty: one of the consumables of the dungeon's treasure infos when
     * one fits, else a core of the level.
     */
    fun getObjectItemForDifficulty(difficulty: Int, dungeonInfo: Dungeon.DungeonInfo?): ItemModel? {
        val names = dungeonInfo?.treasureInfos?.filter { it.isInLevel(difficulty) }?.flatMap { it.consumables?.toList() ?: listOf() }
        if (!names.isNullOrEmpty()) return getItemTemplate(names.getRandom())?.createItem()
        return getObjectItemByRarity(difficulty, ItemModel.EWeaponGrade.Rare)
    }

    /** A relic whose item level is at most level. */
    fun getRelicForDifficultyLevel(level: Int): ItemModel.ItemTemplate? =
        relicsMap.values().filter { it.itemLevel <= level }.getRandomOrNull()

    // Texts

    /** Text of data/etc/credits.txt (UTF-8). */
    val credits: String
        get() = Gdx.files.internal(DATA_PATH + "etc/credits.txt").let { if (it.exists()) it.readString("UTF-8") else "" }

    /**
     * Unloads the base game's anims, backgrounds, sounds and skin that a mod's file of the same name
     * replaced: they are looked up in the mods first, so nothing uses them any more.
     */
    fun unloadOverwrittenAssets() {
        for (path in overwrittenAssets) if (isLoaded(path)) unload(path)
        overwrittenAssets.clear()
    }
}
