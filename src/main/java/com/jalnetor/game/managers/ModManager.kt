/*
 * Manages game mods: it lists the mod folders found under the internal mods directory, keeps the
 * player's selection of enabled mods, and saves that selection to settings before reloading all
 * assets. It also reads, edits, writes and uploads the info.json of the one mod being edited. The
 * info fields from folderName to infoID are shared state: readInfo fills them for a folder,
 * setInfo changes them and writes them back, and uploadMod reads folderName and infoID, so
 * readInfo is expected to run before the other two. createModTemplate builds a new local mod
 * folder from internal modTemplate files, puts the folder name into the copied JSON, and generates
 * atlas and view unit list text for it. The atlas and list generators walk partList and
 * itemPartList in declaration order, so the row layout of each sprite sheet follows the order of
 * those maps.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.JsonReader
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.screens.LoadingScreen
import java.io.FileWriter

/**
 * As a Kotlin object there is a single instance, so the selection list and the info fields below
 * are shared by every caller.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
object ModManager {

    /**
     * Keys are the region name stems for character sprites, and values become anchor_y in
     * createModVUList. mapOf keeps insertion order, so each key's position also sets its row in
     * createCharModAtlas: the first key is at y=32, the second at y=64, and so on. Reordering or
     * inserting keys shifts every later row.
     */
    val partList = mapOf(
            "head"      to 10,
            "body"      to 18,
            "arml"      to 18,
            "handl"     to 16,
            "armr"      to 18,
            "handr"     to 16,
            "legs"      to 15,
            "tail"      to 18,
            "acc"       to 10,
            "acc_bck"   to 10,
            "outfit_head"       to 10,
            "outfit_body"       to 18,
            "outfit_arml"       to 18,
            "outfit_handl"      to 16,
            "outfit_armr"       to 18,
            "outfit_handr"      to 16,
            "outfit_legs"       to 15,
            "outfit_acc"        to 10,
            "outfit_acc_bck"    to 10,
            "body_acc_bck"  to 7,
            "harmor_body" to 18,
            "harmor_arml" to 18,
            "harmor_armr" to 18,
            "larmor_body" to 18,
            "larmor_arml" to 18,
            "larmor_armr" to 18,
            "robe_collar" to 18,
            "robe_body" to 18,
            "robe_arml" to 18,
            "robe_armr" to 18
    )

    /**
     * Values become anchor_y in the item view unit lists. A negative value selects the
     * rotated-weapon entry format instead of the per-key cases. Declaration order sets the item
     * atlas rows, 64 pixels apart, with an extra 32-pixel gap before acc_item.
     */
    val itemPartList = mapOf(
            "sword"         to -1,
            "sword_th"      to -1,
            "axe"           to -1,
            "axe_th"        to -1,
            "club"          to -1,
            "club_th"       to -1,
            "staff"         to -1,
            "spear"         to -1,
            "shield"        to 27,
            "bow"           to 32,
            "gun"           to 0,
            "gun_th"        to 0,
            "banner"        to 7,
            "acc_item"      to 32,
            "consume"       to 32
    )

    /**
     * Holds the folder names under the internal mods directory that are not currently selected;
     * getApplicableMods rebuilds it.
     */
    var possibleMods = ArrayList<String>()
    /**
     * Holds the working selection of enabled mod folder names. It stays null until
     * getModsFromSetting runs, and while it is null, selectOrDeselectMod has no effect.
     */
    var mods: MutableList<String>? = null

    /**
     * This one parser is reused by readInfo and getModName.
     */
    var jsonReader = JsonReader()
    /**
     * Starts as an empty string, but clearInfo sets it to null. Null makes uploadMod return early
     * and makes writeModInfo do nothing.
     */
    var folderName: String? = ""
    var modName = ""
    /**
     * -1 means either that no version was read or that the given text did not parse as an integer.
     */
    var workshopVersion = -1
    var description = ""
    var changeNote = ""
    /**
     * Holds a Workshop id as text; uploadMod parses it as base 16 to choose between an update and
     * a new upload.
     */
    var infoID: String? = null

    /**
     * Refreshing only recomputes the unselected folder list; it does not reload mods from
     * settings.
     */
    fun update() {
        getApplicableMods()
    }

    fun getModsFromSetting() {
        // toMutableList makes a new list, so toggling selections does not change the stored
        // settings until applySelectedMods writes them back. Missing settings or a null mod array
        // give an empty list.
        mods = Settings.setting?.mods?.toMutableList() ?: mutableListOf()
    }

    /**
     * If mods is null, the contains check returns null, which is not true, so every folder is
     * listed.
     */
    fun getApplicableMods() {
        possibleMods.clear()

        // Mods are discovered from the internal file tree, while templates and info edits below go
        // to local storage.
        val fh = Gdx.files.internal("mods")
        if (fh.exists() && fh.isDirectory) {
            for (dir in fh.list()) {
                if (dir.isDirectory) {
                    // Removes the first five characters of the path, which drops the "mods/"
                    // prefix; for example, "mods/knights" becomes "knights", the same form stored
                    // in mods.
                    val path = dir.path().substring(5)
                    if (mods?.contains(path) != true) {
                        possibleMods.add(path)
                    }
                }
            }
        }
    }


    fun clearInfo() {
        folderName = null
        modName = ""
        workshopVersion = -1
        description = ""
        changeNote = ""
        infoID = null
    }

    /**
     * Children are removed first so that the folder is empty when its own delete runs.
     */
    fun deleteLocalMod(folderName: String) {
        val fh = Gdx.files.local(Assets.LOCAL_MOD_DIR + folderName)
        if (fh.exists()) {
            val files = fh.list()
            for (file in files) {
                deleteRecursive(file)
            }
            fh.delete()
        }
    }

    /**
     * Mirrors a directory tree: directories are recreated with mkdirs at the destination and files
     * are copied one by one, keeping their names through dst.child.
     */
    fun copyRecursive(src: FileHandle, dst: FileHandle) {
        if (src.isDirectory) {
            dst.mkdirs()
            val files = src.list()
            for (file in files) {
                val newDst = dst.child(file.name())
                copyRecursive(file, newDst)
            }
        }
        else {
            src.copyTo(dst)
        }
    }

    /**
     * Works depth-first: every entry under a directory is deleted before the directory itself. A
     * handle that does not exist is skipped.
     */
    fun deleteRecursive(dir: FileHandle) {
        if (!dir.exists()) return
        if (dir.isDirectory) {
            val files = dir.list()
            for (file in files) {
                deleteRecursive(file)
            }
        }
        // Runs for plain files and for directories that have already been emptied.
        dir.delete()
    }

    /**
     * Loads the info.json of a local mod into the shared info fields. Missing keys fall back to
     * defaults: the folder name, version -1, "..." for the texts and "-1" for the id.
     */
    fun readInfo(folderName: String) {
        // Clearing first means that if reading or parsing throws, every field not yet assigned
        // keeps its cleared value and only folderName is set.
        clearInfo()
        this.folderName = folderName
        try {
            val fh = Gdx.files.local(Assets.LOCAL_MOD_DIR)
            val infoFile = fh.child(folderName).child("info.json")
            val value = jsonReader.parse(infoFile)
            modName = value?.getString("name", folderName) ?: folderName
            workshopVersion = value?.getInt("version", -1) ?: -1
            description = value?.getString("description", "...") ?: "..."
            changeNote = value?.getString("changeNote", "...") ?: "..."
            // The default id "-1" later makes uploadMod choose a new upload.
            infoID = value?.getString("publishedFileID", "-1") ?: "-1"
        }
        catch (_: Exception) {}
    }

    /**
     * Updates the shared fields and, unless told not to, rewrites info.json using the current
     * folderName and infoID. It should therefore follow readInfo for the same folder. Write
     * failures are swallowed.
     */
    fun setInfo(name: String, version: String, description: String, changeNode: String, writeInfo: Boolean = true) {
        modName         = name
        // Text that is not an integer, such as "1.2" or "", is stored as -1.
        workshopVersion = version.toIntOrNull() ?: -1
        this.description= description
        this.changeNote = changeNode

        if (writeInfo) {
            try {
                writeModInfo(folderName, modName, workshopVersion, description, changeNote, infoID ?: "-1")
            }
            catch (_: Exception) {
            }
        }
    }

    /**
     * Returns true without uploading when no folder is loaded. Otherwise it returns the API
     * manager's result, or false if there is no API manager.
     */
    fun uploadMod(): Boolean {
        val folderName = folderName ?: return true
        // infoID is parsed as base 16. For example, "1a" gives 26, so an update is submitted; the
        // default "-1" parses to -1 and null falls back to -1, and both lead to a new item upload.
        return if ((infoID?.toLongOrNull(16) ?: -1L) >= 0) {
            Global.apiManager?.submitUpdate(folderName) ?: false
        }
        else {
            Global.apiManager?.uploadNewItem(folderName) ?: false
        }
    }

    /**
     * Toggles membership of one folder name in mods. The default argument is the folder currently
     * loaded by readInfo, read when the call is made.
     */
    fun selectOrDeselectMod(name: String? = folderName) {
        if (name != null) {
            if (mods?.contains(name) == true) {
                mods?.remove(name)
            }
            else {
                mods?.add(name)
            }
        }
    }

    /**
     * Saves the selection, then closes windows and clears the loaded assets. It then starts a
     * fresh LoadingScreen with reInit set, so all assets are rebuilt with the new mod list.
     */
    fun applySelectedMods() {
        // Settings take an array, so the working list is converted. If mods is null, null is
        // stored.
        Settings.setting?.mods = mods?.toTypedArray()
        Settings.writeSetting()

        Global.vc.closeAllWindows()
        Global.assets.clearAssets()
        Global.game.screen = LoadingScreen(Global.game, Global.assets).apply { reInit = true }
    }

    /**
     * Reads the display name from an installed mod's info.json in the internal tree. It returns
     * the folder name when the file is missing, when the name key is missing, or when parsing
     * fails.
     */
    fun getModName(folderName: String): String {
        var name = folderName
        try {
            val fh = Gdx.files.internal("mods/$folderName/info.json")
            if (fh.exists()) {
                val value = jsonReader.parse(fh)
                value?.get("name")?.asString()?.let { name = it }
            }
        }
        catch (e: Exception) {}
        return name
    }

    /**
     * Writes info.json in the relaxed style that readInfo parses back: unquoted keys, an unquoted
     * name and version, and // notes. Only description and changeNote are quoted, after escaping.
     * A null folder writes nothing.
     */
    fun writeModInfo(folderName: String?,
                     modName: String = folderName ?: "",
                     version: Int = 1,
                     description: String = "...",
                     changeNote: String = "...",
                     publishedFileID: String = "-1") {
        if (folderName == null) {
            return
        }

        val fh = Gdx.files.local("mods/$folderName/info.json")
        // trimMargin drops the blank first and last lines and the leading "|" margins, so the file
        // starts at "{". The false argument overwrites any existing file.
        fh.writeString("""
                     |{
                    |   name:$modName // Displayed mod name
                    |   version:$version // Version number should be an integer.
                    |   description: "${escapeJsonString(description)}"
                    |   changeNote: "${escapeJsonString(changeNote)}"
                    |   publishedFileID:$publishedFileID
                    |}
                """.trimMargin(), false)
    }

    /**
     * Backslashes are doubled before quotes are escaped. For input a"b the result is a\"b. Doing
     * the steps in the opposite order would turn it into a\\"b, which ends the string early.
     */
    private fun escapeJsonString(s: String): String =
            s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Creates a new local mod from the internal template. It returns null on success, the
     * localized "mod_already_exist" text if the folder exists, or an exception message. Each flag
     * adds its own set of files. A failure partway through returns the message and leaves the
     * files already written in place.
     */
    fun createModTemplate(folderName: String, modName: String,
                        appearance: Boolean = false , item: Boolean = false, skill: Boolean = false, unitClass: Boolean = false): String? {
        // The data path ends in a slash, so later paths are built by direct concatenation.
        val dataPath = "mods/$folderName/data/"
        val basePath = "mods/$folderName/"

        // Create a base mod folder.
        try {
            val fh = Gdx.files.local("mods")
            if (!fh.exists()) {
                fh.mkdirs()
            }
        }
        catch (e: Exception) {return e.message}
        val fh = Gdx.files.local(basePath)
        // The check happens before anything is created for this mod, so an existing mod is never
        // overwritten.
        if (fh.exists()) return bundle("mod_already_exist")

        try {
            fh.mkdirs()

            // Create default files
            fh.child("reference").mkdirs()
            // The preview image and reference tables are copied for every template, whatever the
            // flags.
            Gdx.files.internal("modTemplate/preview.png").copyTo(Gdx.files.local("${basePath}preview.png"))
            Gdx.files.internal("modTemplate/reference/skills.csv").copyTo(Gdx.files.local("${basePath}reference/skills.csv"))
            Gdx.files.internal("modTemplate/reference/items.csv").copyTo(Gdx.files.local("${basePath}reference/items.csv"))
            Gdx.files.internal("modTemplate/reference/outfits.csv").copyTo(Gdx.files.local("${basePath}reference/outfits.csv"))
            Gdx.files.internal("modTemplate/reference/races.csv").copyTo(Gdx.files.local("${basePath}reference/races.csv"))
            Gdx.files.internal("modTemplate/reference/unit_class.csv").copyTo(Gdx.files.local("${basePath}reference/unit_class.csv"))
            Gdx.files.internal("modTemplate/reference/perks.csv").copyTo(Gdx.files.local("${basePath}reference/perks.csv"))

            // Character Atlas default file
            if (appearance || item || unitClass) {
                // The character atlas is shared by appearance, item and class templates, so it is
                // copied if any of those flags is set.
                Gdx.files.internal("modTemplate/data/arts/atlases/characters.png").copyTo(Gdx.files.local("${dataPath}arts/atlases/characters.png"))
                Gdx.files.internal("modTemplate/data/arts/atlases/characters.atlas").copyTo(Gdx.files.local("${dataPath}arts/atlases/characters.atlas"))
            }

            if (appearance) {
                // These JSON files go through replaceAndCopy so that template placeholders become
                // this folder's name.
                replaceAndCopy(folderName, "bottomware_list.json", "modTemplate/data/outfits/", "${dataPath}outfits/")
                replaceAndCopy(folderName, "head_outfit_list.json", "modTemplate/data/outfits/", "${dataPath}outfits/")
                replaceAndCopy(folderName, "race_outfit_info.json", "modTemplate/data/outfits/", "${dataPath}outfits/")
                replaceAndCopy(folderName, "topware_list.json", "modTemplate/data/outfits/", "${dataPath}outfits/")
                replaceAndCopy(folderName, "dungeon_info_list.json", "modTemplate/data/dungeons/", "${dataPath}dungeons/")
            }
            if (unitClass) {
                // Class templates also need the town and default dungeon info files so that the
                // new class can appear in them. When appearance is also set,
                // dungeon_info_list.json is written a second time with the same content.
                replaceAndCopy(folderName, "unit_classes.json", "modTemplate/data/units/", "${dataPath}units/")
                replaceAndCopy(folderName, "races.json", "modTemplate/data/units/", "${dataPath}units/")
                replaceAndCopy(folderName, "town.json", "modTemplate/data/dungeons/dungeonInfos/", "${dataPath}dungeons/dungeonInfos/")
                replaceAndCopy(folderName, "default.json", "modTemplate/data/dungeons/dungeonInfos/", "${dataPath}dungeons/dungeonInfos/")
                replaceAndCopy(folderName, "dungeon_info_list.json", "modTemplate/data/dungeons/", "${dataPath}dungeons/")
            }
            if (item) {
                // Item atlas files and the two item lists are copied as they are; only items.json
                // has placeholders replaced.
                Gdx.files.internal("modTemplate/data/arts/atlases/items.png").copyTo(Gdx.files.local("${dataPath}arts/atlases/items.png"))
                Gdx.files.internal("modTemplate/data/arts/atlases/items.atlas").copyTo(Gdx.files.local("${dataPath}arts/atlases/items.atlas"))

                Gdx.files.internal("modTemplate/data/items/item_list.json").copyTo(Gdx.files.local("${dataPath}items/item_list.json"))
                Gdx.files.internal("modTemplate/data/items/legendary_list.json").copyTo(Gdx.files.local("${dataPath}items/legendary_list.json"))

                replaceAndCopy(folderName, "items.json", "modTemplate/data/items/itemInfos/", "${dataPath}items/itemInfos/")
            }

            // View unit list file
            createModVUList(folderName, appearance, item, "${dataPath}/arts/")

            if (skill) {
                Gdx.files.internal("modTemplate/data/arts/atlases/icons.png").copyTo(Gdx.files.local("${dataPath}arts/atlases/icons.png"))
                // Generates the icon atlas text to match the copied icons.png, naming each icon
                // with the folder name as its prefix.
                createModSkillIconAtlas(folderName, "${dataPath}arts/atlases/")

                // The same template list is both copied and parsed. Its entries name the skill
                // info files to bring over.
                val fhInput = Gdx.files.internal("modTemplate/data/skills/skill_list.json")
                fhInput.copyTo(Gdx.files.local("${dataPath}skills/skill_list.json"))

                val json = Global.assets.json

                // Each array element is a file name in the template skillInfos folder; each one is
                // copied with the placeholder replaced.
                val arr = json.fromJson(Array<String>::class.java, fhInput)
                for (value in arr) {
                    replaceAndCopy(folderName, value, "modTemplate/data/" + "skills/skillInfos/", "${dataPath}skills/skillInfos/")
                }
            }

            // The first write truncates the file, and the later blocks are appended with true, so
            // this order must stay.
            val fh = Gdx.files.local("${dataPath}i18n/Objs.properties")
            fh.writeString("""# Text lies here
# Defines the displayed names and descriptions of classes, races, objects, etc. Can be applied differently for each language.
# This file is the English version. _kr is Korean, _zh is Chinese, and _ja is Japanese.
""", false)
            if (appearance || unitClass) {
                // Keys follow the folderName_key plus index pattern used for view unit names. For
                // folder "blue", the first head outfit key is blue_outfit_head0. The trailing "|"
                // line keeps a final newline, so the item block starts on its own line.
                fh.writeString("""
                    |# Outfits
                    |
                    |${folderName}_outfit_head0 = Head Outfit0
                    |${folderName}_outfit_head1 = Head Outfit1
                    |${folderName}_outfit_top0 = Top Outfit0
                    |${folderName}_outfit_top1 = Top Outfit1
                    |${folderName}_outfit_bottom0 = Bottom Outfit0
                    |${folderName}_outfit_bottom1 = Bottom Outfit1
                    |${folderName}_head_acc0 = Accessory0
                    |${folderName}_head_acc1 = Accessory1
                    |
                    |#Races
                    |
                    |${folderName}_Race0 = Race 0
                    |${folderName}_Race0_desc =
                    |
                    |#Classes
                    |
                    |${folderName}_Class0 = Class 0
                    |${folderName}_Class0_desc =
                    |""".trimMargin(), true)
            }
            if (item) {
                fh.writeString("""
                        |#Items
                        |
                        |${folderName}_harmor0 = Heavy Armor 0
                        |${folderName}_larmor0 = Light Armor 0
                        |${folderName}_robe0 = Robe 0
                        |
                        |${folderName}_sword0 = Sword 0
                        |${folderName}_sword_th0 = Two-handed Sword 0
                        |${folderName}_axe0 = Axe 0
                        |${folderName}_axe_th0 = Two-handed Axe 0
                        |${folderName}_spear0 = Spear 0
                        |${folderName}_club0 = Club 0
                        |${folderName}_club_th0 = Two-handed Club 0
                        |${folderName}_staff0 = Staff 0
                        |${folderName}_shield0 = Shield 0
                        |${folderName}_bow0 = Bow 0
                        |${folderName}_gun0 = Gun 0
                        |${folderName}_gun_th0 = Two haded Gun 0
                        |${folderName}_acc_item0 = Accessory 0
                        |${folderName}_consume0 = Consumable 0
                        |""".trimMargin(), true)
            }

            // Writes info.json with the defaults version 1, "..." texts and id -1, so a first
            // upload creates a new Workshop item.
            writeModInfo(folderName, modName)

            val infoFile = Gdx.files.local("mods/$folderName/info.txt")
            // info.txt is overwritten here, and the help sections for each flag below are appended
            // in the order appearance, item, skill, class.
            infoFile.writeString("""
            | Mod name: $modName
            |
            |* The game's data folder structure is the same as the data folder in a mod.
            |   If you need a reference to create new entries in a mod, check the same location in the Data mod in the workshop.
            |
            |* Data Folder descriptions: All data is located inside the data folder. (/data/)
            |   1. arts/atlases: This contains the characters.png sprite. Replacing the images at the corresponding positions will apply the changes.
            |   2. dungeons/dungeonInfos/: This folder contains information about the terrain of each dungeon. It does not directly affect the class itself, but you need to add the class to default.json and town.json here to allow it to be hireable in towns or dungeons.
            |     default.json -> Required to be hireable in dungeons.
            |     town.json -> Required to be hireable in towns.
            |   3. i18n: Stores the game text. Enter the name and information for the new BlueKnight class here.
            |   4. outfits: Defines tops, bottoms, and accessories using the sprites added in step 1. The defined bottoms determine the class appearance.
            |
            |* Reference file (/reference/)
            |   In-game objects, item classes, and similar elements have different displayed names and internal IDs. These files are provided as references to look up the IDs of the desired objects.
            |
            |   1. skills.csv: Contains the names of the game’s skills. The in-game names and displayed names differ. The in-game names are defined in the i18n files above. This file can be used as a reference when creating a class.
            |   2. outfits.csv : Contains information about outfit names. Like skills.csv, it can be used as a reference when creating classes.
            |   3. items.csv : Contains information about item names.
            |   4. unit_class.csv and races.csv : Contains information about classes and races
            |   5. perks.csv : Contains information about perks (Status effects or traits)
            |
            |* Mod-related files
            |
            |   1. info.json: Information file used when uploading the mod to the Steam Workshop.
            |    The publishedFileID field is a unique number assigned to each Workshop mod. Initially, it is set to -1 when creating the mod, and is assigned when first uploaded to the Workshop.
            |   2. preview.png: The preview image displayed on the Workshop
            |   3. info.txt: This is the file you are reading.
            |
            |...
            """.trimMargin(), false)
            if (appearance) {
                infoFile.writeString("""*How to add appearances:
    1.  Edit the desired sprite in data/arts/atlases/characters.png.
        For example, to add hairstyles or helmets, draw the sprite in the outfit_head section.
        The sprite in row outfit_head, column 2 is referred to in-game as [MOD_NAME]_outfit_head2.
    2.  Edit the files in data/outfits/. Heads, tops, and bottoms should be placed in head_outfit_list.json, top_outfit_list.json, and bottomware_list.json respectively.
        These files contain example appearance info that you can use as a reference to create new appearances.
    3.  Add the name of your created file in the appropriate place in race_outfit_info.json in the same folder. Example entries are provided.
    4.  Add the name of the new appearance in data/i18n/Objs.properties. For example, add an entry like [MOD_NAME]_outfit_head2 = New Appearance.""",
                true)
            }
            if (item) {
                infoFile.writeString("""
*How to add items:
   1.  Edit the desired sprite in data/arts/atlases/items.png.
       For example, to add a one-handed sword, change the sprite in the sword row.
       The sprite in row sword, column 0 is referred to in-game as [MOD_NAME]_sword0.
   2.  Add the item file to data/items/itemInfos/item_list.json. Each item type has an example, which you can modify with your desired sprite name or add a new item.
       You can use existing sprites instead of newly created ones; refer to the original data item info for sprite names.
   3.  Add the name of the new item in data/i18n/Objs.properties. For example, add [MOD_NAME]_sword0 = New Weapon 1.""",
                true)
            }
            if (skill) {
                infoFile.writeString("""
*How to add skills:
   1.  Create new skill icons by editing the corresponding icon in data/icons.png.
       For example, edit the icon labeled 3 and use it in-game as [MOD_NAME]_icon3.
   2.  Create a new skill file in Data/skillInfos/ and set the iconName field to the name from step 1.
   3.  Add the created file to data/skills/skill_list.json.
   4.  To change the in-game name and description, edit the [SKILL_NAME] and [SKILL_NAME]_desc entries in data/i18n/Abilities.properties.""",
                true)
            }
            if (unitClass) {
                infoFile.writeString("""
*How to add classes:
   1.  Class information is located in mods/[MOD_NAME]/units/unit_classes.json. You can add or modify it.
   2.  Note that classes_before field is only used for mods. This can be used if you want the new class is promotable from existing one.
   3.  To change the in-game name and description, edit the [CLASS_NAME] and [CLASS_NAME]_desc entries in data/i18n/Objs.properties.
   4.  If you want the new class is hireable from town's tavern add [CLASS_NAME] to mods/mod/[MOD_NAME]/dungeons/dungeonInfos/town.json
   5.  If you want the new class is hireable from dungeon add [CLASS_NAME] to mods/mod/[MOD_NAME]/dungeons/dungeonInfos/default.json
   (Note that dungeonInfo files from the mod should have overwrite = false field. Otherwise It will be overwritten.""", true)
            }
            // Null signals success to the caller.
            return null
        }
        catch (e: Exception) {return e.message}
    }

    /**
     * Copies one template file from the internal tree to local storage, replacing every literal
     * *MOD_NAME* with the given name. Callers pass the folder name, and the target file is
     * overwritten.
     */
    fun replaceAndCopy(modName: String, fileName: String, source: String, target: String) {
        val str = Gdx.files.internal(source + fileName).readString()
        val replacedStr = str.replace("*MOD_NAME*", modName)
        Gdx.files.local(target + fileName).writeString(replacedStr, false)
    }

    /**
     * Builds a libGDX texture atlas description for characters.png and writes it to the root of
     * local storage, ignoring any write error.
     */
    fun createCharModAtlas() {
        var fileStr = "characters.png\nformat: RGBA8888\nrepeat: none\n"
        // Each partList key gets one 32-pixel row, starting at y=32.
        var y = 32
        for (e in partList.keys) {
            var x = 64
            var count = 0
            // x goes from 64 to 960 in steps of 64, which gives 15 frames per key. That matches
            // the 15 character entries per key in createModVUList.
            while (x < 1024) {
                // Every frame has two 32x32 regions: _dl at x and _ur at x+32. For example,
                // head0_dl is at 64,32 and head0_ur at 96,32.
                fileStr += "${e}${count}_dl\n" +
                        "   rotate: false\n" +
                        "   xy: $x, $y\n" +
                        "   size: 32, 32\n" +
                        "   orig: 32, 32\n" +
                        "   offset: 0, 0\n" +
                        "   index: -1\n" +
                        "${e}${count}_ur\n" +
                        "   rotate: false\n" +
                        "   xy: ${x+32}, $y\n" +
                        "   size: 32, 32\n" +
                        "   orig: 32, 32\n" +
                        "   offset: 0, 0\n" +
                        "   index: -1\n"
                x += 64
                count++
            }
            y += 32
        }
        try {
            val fileWriter = FileWriter(Gdx.files.localStoragePath + "characters.atlas", false)
            fileWriter.write(fileStr)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (e: Exception) {}
    }

    /**
     * Lays out an 8 by 8 grid of 32-pixel icons over icons.png, numbered 1 to 64 in row-major
     * order. For example, icon 9 is at 0,32. The file is written under the given path in local
     * storage.
     */
    fun createModSkillIconAtlas(modName: String, targetPath: String) {
        var fileStr = "icons.png\nformat: RGBA8888\nrepeat: none\n"
        var index = 1

        for (y in 0..7) {
            for (x in 0..7) {
                fileStr += "${modName}_icon${index}\n" +
                        "   rotate: false\n" +
                        "   xy: ${x*32}, ${y*32}\n" +
                        "   size: 32, 32\n" +
                        "   orig: 32, 32\n" +
                        "   offset: 0, 0\n" +
                        "   index: -1\n"
                index++
            }
        }

        try {
            val fileWriter = FileWriter(Gdx.files.localStoragePath + targetPath + "icons.atlas", false)
            fileWriter.write(fileStr)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (e: Exception) {}
    }

    /**
     * Writes items.atlas for the mod item sheet. Each itemPartList key is a 64-pixel row starting
     * at y=32, so sword is at 32, banner at 800, acc_item at 896 after its extra 32-pixel gap, and
     * consume at 960.
     */
    fun createItemModAtlas() {
        var fileStr = "items.png\nformat: RGBA8888\nrepeat: none\n"
        var y = 32
        for (e in itemPartList.keys) {
            // Accessories and consumables have no direction pair; each of their 15 columns is one
            // region at 64+x*64.
            if (e == "acc_item" || e == "consume") {
                if (e == "acc_item") {
                    y += 32
                }
                for (x in 0..14)
                    fileStr += "${e}${x}\n" +
                            "   rotate: false\n" +
                            "   xy: ${64+ x*64}, $y\n" +
                            "   size: 64, 64\n" +
                            "   orig: 64, 64\n" +
                            "   offset: 0, 0\n" +
                            "   index: -1\n"
            }
            else {
                var x = 64
                // Seven frames per weapon key, each 128 pixels wide, starting at x=64. That
                // matches the seven entries per key in createModVUList.
                for (count in 0..6) {
                    if (e == "bow") {
                        // A bow writes _dl and _ur twice: index 0 at x and index 1 at x+64. Both
                        // directions therefore share the same two indexed images.
                        fileStr += "${e}${count}_dl\n" +
                                "   rotate: false\n" +
                                "   xy: ${x}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: 0\n" +
                                "${e}${count}_ur\n" +
                                "   rotate: false\n" +
                                "   xy: ${x}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: 0\n"
                        fileStr += "${e}${count}_dl\n" +
                                "   rotate: false\n" +
                                "   xy: ${x+64}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: 1\n" +
                                "${e}${count}_ur\n" +
                                "   rotate: false\n" +
                                "   xy: ${x+64}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: 1\n"
                    }
                    else {
                        // Other weapons keep _dl at x and _ur at x+64, with no index.
                        fileStr += "${e}${count}_dl\n" +
                                "   rotate: false\n" +
                                "   xy: ${x}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: -1\n" +
                                "${e}${count}_ur\n" +
                                "   rotate: false\n" +
                                "   xy: ${x+64}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: -1\n"
                    }
                    x += 128
                }
            }
            y += 64
        }
        try {
            val fileWriter = FileWriter(Gdx.files.localStoragePath + "items.atlas", false)
            fileWriter.write(fileStr)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (e: Exception) {}
    }

    /**
     * Produces three atlas files, for the normal, legendary and elite sheets, each using the same
     * grid. Columns start at x=0 with eight frames per weapon and 16 columns for accessories and
     * consumables.
     */
    fun createItemAtlas() {
        val list = arrayOf("normal", "legendary", "elite")
        for (type in list) {
            // The text is restarted for each type, so each file describes only its own sheet.
            var fileStr = "items_${type}.png\nformat: RGBA8888\nrepeat: none\n"
            var y = 32
            for (e in itemPartList.entries) {
                val key = e.key
                if (key == "acc_item" || key == "consume") {
                    if (key == "acc_item") {
                        y += 32
                    }
                    for (x in 0..15)
                        fileStr += "${key}${x}\n" +
                                "   rotate: false\n" +
                                "   xy: ${x*64}, $y\n" +
                                "   size: 64, 64\n" +
                                "   orig: 64, 64\n" +
                                "   offset: 0, 0\n" +
                                "   index: -1\n"
                }
                else {
                    var x = 0
                    // For eight frames at a 128-pixel step, the last frame's _ur region starts at
                    // x=960.
                    for (count in 0..7) {
                        if (key == "bow") {
                            fileStr += "${key}${count}_dl\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: 0\n" +
                                    "${key}${count}_ur\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: 0\n"
                            fileStr += "${key}${count}_dl\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x+64}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: 1\n" +
                                    "${key}${count}_ur\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x+64}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: 1\n"
                        }
                        else {
                            fileStr += "${key}${count}_dl\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: -1\n" +
                                    "${key}${count}_ur\n" +
                                    "   rotate: false\n" +
                                    "   xy: ${x+64}, $y\n" +
                                    "   size: 64, 64\n" +
                                    "   orig: 64, 64\n" +
                                    "   offset: 0, 0\n" +
                                    "   index: -1\n"
                        }
                        x += 128
                    }
                }
                y += 64
            }

            try {
                val fileWriter = FileWriter(Gdx.files.localStoragePath + "items_${type}.atlas", false)
                fileWriter.write(fileStr)
                fileWriter.flush()
                fileWriter.close()
            }
            catch (e: Exception) {}
        }

    }

    /**
     * Writes one view unit list covering the three item sheets, with 8 entries per weapon key and
     * 16 per accessory or consumable key to match createItemAtlas. Names take the form key_type
     * plus index, such as sword_normal3.
     */
    fun createItemVUList() {
        val list = arrayOf("normal", "legendary", "elite")

        var fileStr = "[\n"
        for (type in list) {
            fileStr += "\t{\n\t\tatlas:items_${type}.atlas\n" +
                    "\t\tviewUnits:[\n"
            for (e in itemPartList.entries) {
                val key = e.key
                val anchorY = e.value
                val n = if (key == "acc_item" || key == "consume") 16 else 8
                for (x in 0 until n) {
                    // A negative anchor marks a hand-held weapon. These entries share anchor
                    // 48,41, rotation_dir DL and flip_anchor, and their center comes from the
                    // lookups below.
                    if (anchorY < 0) {
                        // For example, a sword gets center 38,34 and sword_th gets 44,37. Spear is
                        // not listed in these lookups, so it uses 32,32.
                        val centY = when (key) {
                            "axe", "club", "staff", "sword" -> 34
                            "sword_th" -> 37
                            else -> 32
                        }
                        val centX = when (key) {
                            "axe", "club", "staff", "sword" -> 38
                            "sword_th" -> 44
                            else -> 32
                        }

                        fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:48,anchor_y:41,centerX:$centX, centerY:$centY,region_name:${key}${x},has_dir:true,has_index:false, rotation_dir:DL, flip_anchor:true}\n"
                    }
                    else {
                        // The remaining keys use their itemPartList value as anchor_y, except gun
                        // and bow, which set fixed anchors.
                        when (key) {
                            "banner" -> {
                                fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:32,anchor_y:${anchorY},centerX:32, centerY:38, region_name:${key}${x},has_dir:true,has_index:false,ignore_rotation:true}\n"
                            }
                            "gun_th", "gun" -> {
                                fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:32,anchor_y:30,centerX:34, centerY:22, region_name:${key}${x},has_dir:true, has_index:false, rotation_dir:DL}\n"
                            }
                            "bow" -> {
                                // has_index is true only for bows, matching the indexed regions in
                                // the atlas.
                                fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:32,anchor_y:32,region_name:${key}${x},has_dir:true,has_index:true}\n"
                            }
                            "consume", "acc_item" -> {
                                // Accessories and consumables are the only entries without
                                // directions, matching their single regions in the atlas.
                                fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:32,anchor_y:$anchorY,region_name:${key}${x},has_dir:false,has_index:false}\n"
                            }
                            else -> {
                                fileStr += "\t\t\t{name:${key}_${type}${x},size:64,anchor_x:32,anchor_y:$anchorY,region_name:${key}${x},has_dir:true,has_index:false}\n"
                            }
                        }
                    }
                }
                fileStr += "\n"
            }
            fileStr += "\t\t]\n" +
                    "\t}\n"
        }
        fileStr += "\n]"
        try {
            // Written to the root of local storage; write errors are swallowed.
            val fileWriter = FileWriter(Gdx.files.localStoragePath + "view_unit_data.list", false)
            fileWriter.write(fileStr)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (e: Exception) {}
    }

    /**
     * Writes the mod's view_unit_data.list under targetPath. It contains an optional
     * characters.atlas block and an optional items.atlas block, with names prefixed by modName so
     * they match the Objs.properties keys. With both flags off, the file holds only an empty
     * array.
     */
    fun createModVUList(modName: String, character: Boolean, item: Boolean, targetPath: String) {
        var fileStr: String = if (character) {
            "[\n" +
                    "\t{\n" +
                    "\t\tatlas:characters.atlas\n" +
                    "\t\tviewUnits:[\n"
        }
        else "[\n"

        if (character) {
            for (e in partList.entries) {
                val key = e.key
                val y = e.value
                // Fifteen entries per part, each 32 pixels, with anchor_x 16 and anchor_y taken
                // from partList.
                for (x in 0..14) {
                    fileStr += "\t\t\t{name:${modName}_${key}${x},size:32,anchor_x:16,anchor_y:$y,region_name:${key}${x},has_dir:true,has_index:false}\n"
                }
                fileStr += "\n"
            }
            fileStr += "\t\t]\n" +
                    "\t}\n"
        }

        // The item entries repeat createItemVUList's formats, but the counts are 7 and 15 to match
        // createItemModAtlas. Names are modName_key plus index, such as blue_sword0 for folder
        // "blue".
        if (item) {
            fileStr += "\t{\n" +
                    "\t\tatlas:items.atlas\n" +
                    "\t\tviewUnits:[\n"
            for (e in itemPartList.entries) {
                val key = e.key
                val anchorY = e.value
                val n = if (key == "acc_item" || key == "consume") 15 else 7
                for (x in 0 until n) {
                    if (anchorY < 0) {
                        val centY = when (key) {
                            "axe", "club", "staff", "sword" -> 34
                            "sword_th" -> 37
                            else -> 32
                        }
                        val centX = when (key) {
                            "axe", "club", "staff", "sword" -> 38
                            "sword_th" -> 44
                            else -> 32
                        }

                        fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:48,anchor_y:41,centerX:$centX, centerY:$centY,region_name:${key}${x},has_dir:true,has_index:false, rotation_dir:DL, flip_anchor:true}\n"
                    }
                    else {
                        when (key) {
                            "banner" -> {
                                fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:32,anchor_y:${anchorY},centerX:32, centerY:38, region_name:${key}${x},has_dir:true,has_index:false,ignore_rotation:true}\n"
                            }
                            "gun_th", "gun" -> {
                                fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:32,anchor_y:30,centerX:34, centerY:22, region_name:${key}${x},has_dir:true, has_index:false, rotation_dir:DL}\n"
                            }
                            "bow" -> {
                                fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:32,anchor_y:32,region_name:${key}${x},has_dir:true,has_index:true}\n"
                            }
                            "consume", "acc_item" -> {
                                fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:32,anchor_y:$anchorY,region_name:${key}${x},has_dir:false,has_index:false}\n"
                            }
                            else -> {
                                fileStr += "\t\t\t{name:${modName}_${key}${x},size:64,anchor_x:32,anchor_y:$anchorY,region_name:${key}${x},has_dir:true,has_index:false}\n"
                            }
                        }
                    }
                }
                fileStr += "\n"
            }
            fileStr += "\t\t]\n" +
                    "\t}\n"
        }

        // Closes the outer array opened in either branch at the top.
        fileStr += "\n]"
        try {
            // targetPath is relative to local storage.
            val fileWriter = FileWriter(Gdx.files.localStoragePath + targetPath + "view_unit_data.list", false)
            fileWriter.write(fileStr)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (e: Exception) {}
    }
}
