/*
 * Saves and loads the game's state as Kryo binary files under a per-profile folder in local
 * storage, and also deletes, exports and logs those files. One shared Kryo instance, configured
 * once in the init block, handles every read and write. Most writers also share the single
 * `output` buffer: each resets it, points it at a fresh file stream, writes and flushes. Loaders
 * first check that local storage is available and the file exists, then read one object and either
 * return it or put it into `Global`, rebuilding controllers and views where needed. Room and
 * dungeon saves take the player party's units off their floors before writing and put them back
 * afterwards, so the written graph holds no player units.
 */
package com.jalnetor.game.save

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.EnvButton
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Outside
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Rankings
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.screens.GameScreen
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.objenesis.strategy.StdInstantiatorStrategy

/**
 * Kryo and Output are not thread-safe, and most methods here write through the same `kryo` and
 * `output`, so two saves running at once would mix their bytes in one buffer.
 */
object SaveManager {
    /**
     * Relative folder inside local storage, ending in a slash because file names are appended
     * directly: slot 3's environment becomes "saves/offline/env3.sav". The same relative path is
     * used both with Gdx.files.local and, for java.io streams, after getLocalStoragePath().
     */
    var userProfileDir: String = "saves/offline/"
    /**
     * Starts with a 4096-byte buffer; a maximum of -1 lets it grow without limit, so a large model
     * graph never overflows it.
     */
    var output: Output = Output(4096, -1)
    internal var kryo: Kryo = Kryo()

    /**
     * Runs once, on first use of the object, so every load and save sees a Kryo already set up.
     */
    init {
        // VersionFieldSerializer lets a class gain new fields annotated with a @Since version and
        // still read files written before those fields existed.
        kryo.setDefaultSerializer(VersionFieldSerializer::class.java)
        // Only the classes below are registered; any other class is written under its name.
        kryo.isRegistrationRequired = false
        // libGDX maps keep their keys in Object arrays whatever their type arguments say, so field
        // generics are not used to pick serializers.
        kryo.setOptimizedGenerics(false)
        // The model graph refers back to itself (units, parties, rooms), so objects are written once
        // and referred to after.
        kryo.references = true
        // Registration hands out integer class ids in call order, and those ids are written into
        // the files; reordering or inserting registrations changes the ids and breaks reading of
        // files written earlier.
        kryo.register(ModelController::class.java)
        kryo.register(Model::class.java)
        kryo.register(ModelNode::class.java)
        kryo.register(com.badlogic.gdx.utils.Array::class.java)
        // SkillInfo is written by AbilityInfoSerializer instead of the default field serializer.
        kryo.register(SkillInfo::class.java, AbilityInfoSerializer())
        (kryo.instantiatorStrategy as DefaultInstantiatorStrategy).fallbackInstantiatorStrategy = StdInstantiatorStrategy()
    }

    /**
     * Does nothing when local storage is unavailable; mkdirs also creates any missing parent
     * folders.
     */
    fun createDirIfNotExists() {
        if (!Gdx.files.isLocalStorageAvailable) {
            return
        }
        val saveDir = Gdx.files.local(userProfileDir)
        if (!saveDir.exists())
            saveDir.mkdirs()
    }

    /**
     * A slot counts as saved only when its env file exists; a null or negative index, or missing
     * local storage, gives false. Example: index 2 with the default path checks
     * "saves/offline/env2.sav".
     */
    fun saveExists(index: Int?, path: String = userProfileDir): Boolean =
            if (index == null || index < 0 || !Gdx.files.isLocalStorageAvailable) false
            else Gdx.files.local(path + "env" + index + ".sav").exists()

    fun fileExistsInSaveFolder(name: String, path: String = userProfileDir): Boolean =
            if (!Gdx.files.isLocalStorageAvailable) false
            else Gdx.files.local(path + name).exists()

    /**
     * Only quick_env.sav is checked; quick_difficulty.sav is not needed for a true result.
     */
    fun quickStartInfoExists(path: String = userProfileDir): Boolean =
            if (!Gdx.files.isLocalStorageAvailable) false
            else Gdx.files.local(path + "quick_env" + ".sav").exists()

    /**
     * Global.rankings is replaced with an empty Rankings even when storage is unavailable or no
     * file exists, so the in-memory rankings are always cleared.
     */
    fun deleteRankings(path: String = userProfileDir) {
        if (Gdx.files.isLocalStorageAvailable && Gdx.files.local(path + "rankings.sav").exists())
            Gdx.files.local(path + "rankings.sav").delete()
        Global.rankings = Rankings()
    }

    /**
     * Goes through slots 0 until NSave, and a slot is deleted only when saveExists finds its env
     * file, so a slot whose env file is gone keeps its dungeon, outside and battle files.
     */
    fun clearSaveFiles() {
        for (i in 0 until Windows.controllerSaveFileSelectionWindow.NSave)
            if (saveExists(i))
                deleteSaveFile(i)
        deleteQuickStartFile()
    }

    /**
     * Removes the four per-slot files (dungeon, env, outside, current_battle_start), each only if
     * present. An exception shows its text in the confirm window; files removed before the failure
     * stay removed.
     */
    fun deleteSaveFile(index: Int, path: String = userProfileDir) {
        if (!Gdx.files.isLocalStorageAvailable)
            return
        try {
            if (Gdx.files.local(path + "dungeon" + index + ".sav").exists())
                Gdx.files.local(path + "dungeon" + index + ".sav").delete()
            val envFile = Gdx.files.local(path + "env" + index + ".sav")
            if (envFile.exists())
                envFile.delete()
            if (Gdx.files.local(path + "outside" + index + ".sav").exists())
                Gdx.files.local(path + "outside" + index + ".sav").delete()
            if (Gdx.files.local(path + "current_battle_start" + index + ".sav").exists())
                Gdx.files.local(path + "current_battle_start" + index + ".sav").delete()

        } catch (e: Exception) {
            Windows.confirmWindow.setAndOpenWindow("Delete Error", e.toString(), null)
        }
    }

    /**
     * The quick-start pair is quick_difficulty.sav and quick_env.sav; errors are reported the same
     * way as in deleteSaveFile.
     */
    fun deleteQuickStartFile(path: String = userProfileDir) {
        if (!Gdx.files.isLocalStorageAvailable)
            return
        try {
            if (Gdx.files.local(path + "quick_difficulty.sav").exists())
                Gdx.files.local(path + "quick_difficulty.sav").delete()
            val envFile = Gdx.files.local(path + "quick_env.sav")
            if (envFile.exists())
                envFile.delete()

        } catch (e: Exception) {
            Windows.confirmWindow.setAndOpenWindow("Delete Error", e.toString(), null)
        }
    }

    /**
     * Acts only when the progression file exists: it is deleted, a new MetaProgressManager with
     * its basic elements unlocked becomes Global.mpm, and it is written straight back, so the file
     * exists again afterwards. With no file, Global.mpm is left as it is.
     */
    fun resetProgressionFile(path: String = userProfileDir) {
        if (!Gdx.files.isLocalStorageAvailable)
            return
        val mpmFile = Gdx.files.local(path + Assets.PROGRESSION_FILE)
        if (mpmFile.exists()) {
            mpmFile.delete()
            val mpm = MetaProgressManager()
            mpm.unlockBasicElts()
            Global.mpm = mpm
            saveMetaProgress()
        }
    }

    fun resetAchievements(path: String = userProfileDir) {

    }

    /**
     * Returns null when storage is unavailable, the file is missing or reading throws; it does not
     * assign Global.mpm itself. showMessage false hides every message, but a read error still
     * prints its stack trace.
     */
    fun loadMetaProgress(showMessage: Boolean = true): MetaProgressManager? {
        lateinit var mpm: MetaProgressManager
        if (!Gdx.files.isLocalStorageAvailable) {
            if (showMessage)
                MessageManager.showMessage("Local storage unavailable! Meta progression Loading failed.")
            return null
        }
        if (!Gdx.files.local(userProfileDir + Assets.PROGRESSION_FILE).exists()) {
            if (showMessage)
                MessageManager.showMessage("Meta progression File not found")
            return null
        }

        try {
            // FileInputStream needs a real file path, so the local storage root is put in front of
            // the same relative path that Gdx.files.local checked. `mpm` is read after this block
            // only when readObject returned.
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + userProfileDir + Assets.PROGRESSION_FILE)).use { input ->
                mpm = kryo.readObject<MetaProgressManager>(input, MetaProgressManager::class.java)
            }
        } catch (e: Exception) {
            if (showMessage)
                MessageManager.showMessage("An Error occurred when reading meta progression file")
            e.printStackTrace()
            return null
        }

        if (showMessage)
            MessageManager.showMessage("Meta progression loaded.")
        return mpm
    }

    /**
     * Returns false only when Global.mpm is null; an exception from opening or writing the file
     * goes to the caller. The file is overwritten in place.
     */
    fun saveMetaProgress(): Boolean {
        val mpm = Global.mpm ?: return false
        // Reset drops the position left by the previous write, so no bytes from an earlier object
        // reach this file.
        output.reset()
        // The flush must happen inside `use`: closing the stream first would lose whatever the
        // buffer still holds.
        FileOutputStream(Gdx.files.getLocalStoragePath() + userProfileDir + Assets.PROGRESSION_FILE).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, mpm)
            output.flush()
        }
        return true
    }

    /**
     * Quest mode and normal mode keep separate party files, chosen the same way as in
     * customPartySaveExists and loadCustomParty.
     */
    fun saveCustomParty(party: Party, questMode: Boolean): Boolean {
        val path = if (questMode) "custom_quest_party.sav" else "custom_party.sav"
        output.reset()
        FileOutputStream(Gdx.files.getLocalStoragePath() + userProfileDir + path).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, party)
            output.flush()
        }
        return true
    }

    fun customPartySaveExists(questMode: Boolean): Boolean = Gdx.files.local(userProfileDir + if (questMode) "custom_quest_party.sav" else "custom_party.sav").exists()

    /**
     * Messages are always shown on failure here, and null is returned for no storage, a missing
     * file or a read error.
     */
    fun loadCustomParty(questMode: Boolean): Party? {
        lateinit var party: Party
        val path = if (questMode) "custom_quest_party.sav" else "custom_party.sav"

        if (!Gdx.files.isLocalStorageAvailable) {
            MessageManager.showMessage("Local storage unavailable! Party Loading failed.")
            return null
        }
        if (!Gdx.files.local(userProfileDir + path).exists()) {
            MessageManager.showMessage("Party File not found")
            return null
        }

        try {
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + userProfileDir + path)).use { input ->
                party = kryo.readObject<Party>(input, Party::class.java)
            }
        } catch (e: Exception) {
            MessageManager.showMessage("An Error occurred when reading custom party file")
            e.printStackTrace()
            return null
        }
        return party
    }

    /**
     * Same pattern as loadMetaProgress: null on any failure, Global.ac untouched, messages
     * controlled by showMessage.
     */
    fun loadAchievements(showMessage: Boolean = true): Achievements? {
        lateinit var ac: Achievements

        if (!Gdx.files.isLocalStorageAvailable) {
            if (showMessage)
                MessageManager.showMessage("Local storage unavailable! Achievements Loading failed.")
            return null
        }
        if (!Gdx.files.local(userProfileDir + "achievements.sav").exists()) {
            if (showMessage)
                MessageManager.showMessage("Achievements File not found")
            return null
        }

        try {
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + userProfileDir + "achievements.sav")).use { input ->
                ac = kryo.readObject<Achievements>(input, Achievements::class.java)
            }
        } catch (e: Exception) {
            if (showMessage)
                MessageManager.showMessage("An Error occurred when reading achievements file")
            e.printStackTrace()
            return null
        }

        if (showMessage)
            MessageManager.showMessage("Achievements loaded.")
        return ac
    }

    /**
     * Returns false only when Global.ac is null; the file achievements.sav is overwritten in
     * place.
     */
    fun saveAchievements(): Boolean {
        val ac = Global.ac ?: return false
        output.reset()
        FileOutputStream(Gdx.files.getLocalStoragePath() + userProfileDir + "achievements.sav").use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, ac)
            output.flush()
        }
        return true
    }

    /**
     * Writes the whole ModelController. Achievement stats are cleared and the environment's time
     * recorded before writing. The default name uses Global.saveIndex: index 1 gives
     * "dungeon1.sav", first written as "dungeon1.sav.tmp".
     */
    fun saveGame(mc: ModelController, name: String? = null, path: String = userProfileDir): Boolean {
        val ac: Achievements? = Global.ac
        ac?.clearStats()
        mc.env.writeTime()
        val fileName = name ?: ("dungeon" + Global.saveIndex + ".sav")
        // .file() gives a java.io.File, needed for renameTo below.
        val file = Gdx.files.local(path + fileName).file()
        val temporaryFile = Gdx.files.local(path + fileName + ".tmp").file()
        output.reset()
        // Write to a temporary file first, then move it over the save
        temporaryFile.outputStream().use { fos ->
            output.outputStream = fos
            kryo.writeObject(output, mc)
            output.flush()
        }

        // File.renameTo may refuse to replace an existing file on some platforms. So a rename onto
        // an existing save is tried first; if it fails, the old save is deleted and the rename is
        // tried again. If that second rename fails, IOException is thrown and the data is left in
        // the .tmp file.
        if (temporaryFile.exists()) {
            if (file.exists()) {
                if (!temporaryFile.renameTo(file)) {
                    file.delete()
                } else return true
            }
            if (!temporaryFile.renameTo(file)) {
                throw IOException("IO Exception (Cannot rename the temporary save.")
            }
            return true
        } else return false
    }

    /**
     * A null outside returns false and writes nothing; the default name is "outside" plus
     * Global.saveIndex.
     */
    fun saveOutside(outside: Outside?, name: String? = null, path: String = userProfileDir): Boolean {
        outside ?: return false
        val fileName = name ?: ("outside" + Global.saveIndex + ".sav")
        output.reset()
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + fileName).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, outside)
            output.flush()
        }
        return true
    }

    /**
     * Copies the whole local "saves/" tree, every profile and not only userProfileDir, to
     * export/saves/ on external storage. Any exception ends in a single failure message, and files
     * already copied stay.
     */
    fun exportSaves() {
        try {
            val internalSavesDir = Gdx.files.local("saves/")
            val saveDir = Gdx.files.external("export/saves/")
            copyRecursive(internalSavesDir, saveDir)
            MessageManager.showBigMessage("Save exported to ${saveDir.path()}")
        } catch (_: Exception) {
            MessageManager.showBigMessage("Failed to export...")
        }
    }

    /**
     * Mirrors src into dst: folders are created with mkdirs, even when empty, and files are copied
     * with copyTo, which overwrites an existing destination file.
     */
    fun copyRecursive(src: FileHandle, dst: FileHandle) {
        if (src.isDirectory) {
            dst.mkdirs()
            src.list().forEach { child ->
                val dstChild = dst.child(child.name())
                copyRecursive(child, dstChild)
            }
        } else {
            src.copyTo(dst)
        }
    }

    /**
     * Takes every player party member whose floor in this room holds that unit off the room,
     * writes the room, then puts each unit back on the floor it stood on. The written file
     * therefore holds the room without player units.
     */
    fun saveRoom(room: Room, name: String, path: String = userProfileDir): Boolean {
        output.reset()
        // Keyed by unit, so each member is recorded once with the floor it must return to.
        val oldLocationMap = hashMapOf<UnitModel, FloorModel>()
        for (u in Global.mc.playerParty?.members ?: listOf()) {
            val f = u.floor(room)
            if (f != null && f.content == u) {
                u.removeFromRoom()
                oldLocationMap[u] = f
            }
        }
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + name).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, room)
            output.flush()
        }

        for (unitFloorEntry in oldLocationMap)
            room.setUnit(unitFloorEntry.key, unitFloorEntry.value)

        return true
    }

    /**
     * Returns null on no storage, a missing file or any read error; no stack trace is printed.
     */
    fun loadRoom(roomName: String, path: String = userProfileDir): Room? {
        lateinit var room: Room

        if (!Gdx.files.isLocalStorageAvailable) {
            MessageManager.showMessage("Local storage unavailable! Load failed.")
            return null
        }
        if (!Gdx.files.local(path + roomName).exists()) {
            MessageManager.showMessage("Save File not found")
            return null
        }

        try {
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + roomName)).use { input ->
                room = kryo.readObject<Room>(input, Room::class.java)
            }
        } catch (e: Exception) {
            MessageManager.showMessage("An Error occured when reading a save file")
            return null
        }
        return room
    }

    /**
     * Goes through the ModelController overload of saveEnv, so the time is recorded and only
     * mc.env is written, to "current_battle_start" plus the given index, for example
     * "current_battle_start0.sav".
     */
    fun saveBattle(mc: ModelController, index: Int): Boolean = saveEnv(mc, "current_battle_start${index}.sav")

    /**
     * Acts on Global.mc. When the battle file exists and reads cleanly, its environment replaces
     * the current one and the views and HUD are rebuilt; read errors are swallowed and the current
     * environment is kept. In every case the controllers are reset and the state becomes
     * PrepareBattleState, so false comes back only when storage is unavailable.
     */
    fun loadBattle(mc: ModelController, path: String = userProfileDir, index: Int): Boolean {
        if (!Gdx.files.isLocalStorageAvailable) {
            MessageManager.showMessage("Local storage unavailable! Load failed.")
            return false
        }

        val battlePath = "current_battle_start" + index + ".sav"

        if (Gdx.files.local(path + battlePath).exists()) {
            try {
                val env = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + battlePath)).use { input ->
                    kryo.readObject<Environment>(input, Environment::class.java)
                }
                // removeOrphanAllies runs on the freshly read environment before setEnvironment,
                // the same order loadGame uses.
                env.removeOrphanAllies()
                Global.mc.setEnvironment(env)
                val currentRoom = Global.mc.currentRoom
                Global.vc.createRoomView(currentRoom)
                Global.mc.env.createViews()

                Global.vc.unitOnCursor = null
                Global.vc.setFloorOnCursor(null)
                Global.vc.setRoomView(currentRoom?.view)

                // The weather and HUD are updated from the room and party the new environment set
                // on Global.mc.
                WeatherManager.onSetRoom(Global.mc.currentRoom)
                Global.mc.selectedModel = null
                Global.mc.playerParty?.let { Global.hud?.updateQuickSlots(it) }
                Global.mc.playerParty?.let { Global.hud?.setResources(it) }

                Global.vc.rePositionView()

            } catch (_: Exception) {
            }
        }
        // Runs whether or not a battle file was loaded.
        Global.mc.reset()
        PartyPanel.party = Global.mc.playerParty

        Global.cm.reset()

        Global.gsm?.currentState = PrepareBattleState

        return true
    }

    /**
     * The slot comes from Global.saveIndex, not from a parameter, so only the current slot's
     * battle file is removed.
     */
    fun deleteStartBattleFile(path: String = userProfileDir) {
        if (!Gdx.files.isLocalStorageAvailable)
            return
        val file = Gdx.files.local(path + "current_battle_start" + Global.saveIndex + ".sav")
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * A null setting returns false. The file name is path plus name, so callers need to pass a
     * name.
     */
    fun saveDifficultySetting(diff: Difficulty.DifficultySetting?, name: String? = null, path: String = userProfileDir, showMessage: Boolean = true): Boolean {
        diff ?: return false
        output.reset()
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + name).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, diff)
            output.flush()
        }
        if (showMessage)
            MessageManager.showBigMessage(bundle("difficulty_saved_message"), type = MessageManager.EMessageType.Positive)
        return true
    }

    /**
     * Returns null on no storage, a missing file or a read error; success shows the localized
     * "loaded" message when showMessage is true.
     */
    fun loadDifficultySetting(diffName: String, showMessage: Boolean = true, path: String = userProfileDir): Difficulty.DifficultySetting? {
        lateinit var diff: Difficulty.DifficultySetting
        if (!Gdx.files.isLocalStorageAvailable) {
            if (showMessage)
                MessageManager.showMessage("Local storage unavailable! Load failed.")
            return null
        }
        if (!Gdx.files.local(path + diffName).exists()) {
            if (showMessage)
                MessageManager.showMessage("Difficulty file not found")
            return null
        }

        try {
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + diffName)).use { input ->
                diff = kryo.readObject<Difficulty.DifficultySetting>(input, Difficulty.DifficultySetting::class.java)
            }
        } catch (e: Exception) {
            if (showMessage)
                MessageManager.showMessage("An Error occured when reading a difficulty Setting")
            return null
        }
        if (showMessage)
            MessageManager.showBigMessage(bundle("difficulty_loaded_message"), type = MessageManager.EMessageType.Positive)
        return diff
    }

    /**
     * Does something only while Global.rankings is null. loadRankings assigns Global.rankings
     * itself on success; otherwise an empty Rankings is set in memory and nothing is written.
     */
    fun loadOrCreateRankingsIfNotExist() {
        if (Global.rankings == null) {
            if (!loadRankings())
                Global.rankings = Rankings()
        }
    }

    /**
     * Always writes "rankings.sav" under the given path, overwriting it.
     */
    fun saveRankings(rankings: Rankings, path: String = userProfileDir): Boolean {
        output.reset()
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + "rankings.sav").use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, rankings)
            output.flush()
        }
        return true
    }

    /**
     * Records the time on mc.env, then writes only the environment. The default name "env" plus
     * Global.saveIndex is the file saveExists looks for, so a slot counts as saved once this has
     * run.
     */
    fun saveEnv(mc: ModelController, name: String? = null, path: String = userProfileDir): Boolean {
        mc.env.writeTime()
        output.reset()
        val fileName = name ?: ("env" + Global.saveIndex + ".sav")
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + fileName).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, mc.env)
            output.flush()
        }
        return true
    }

    /**
     * Unlike the ModelController overload, this one does not call writeTime, so the environment is
     * written with whatever time it already holds.
     */
    fun saveEnv(env: Environment, name: String? = null, path: String = userProfileDir): Boolean {
        output.reset()
        val fileName = name ?: ("env" + Global.saveIndex + ".sav")
        FileOutputStream(Gdx.files.getLocalStoragePath() + path + fileName).use { stream ->
            output.outputStream = stream
            kryo.writeObject(output, env)
            output.flush()
        }
        return true
    }

    /**
     * Returns null on no storage, a missing file or a read error. On a read error the optional
     * button is marked corruptedEnv, and in debug mode the full file path is shown.
     */
    fun loadEnv(envName: String, showMessage: Boolean = true, path: String = userProfileDir, button: EnvButton? = null): Environment? {
        lateinit var env: Environment

        if (!Gdx.files.isLocalStorageAvailable) {
            if (showMessage)
                MessageManager.showMessage("Local storage unavailable! Load failed.")
            return null
        }
        if (!Gdx.files.local(path + envName).exists()) {
            if (showMessage)
                MessageManager.showMessage("Save File not found")
            return null
        }

        var input: Input? = null
        try {
            // `input` is assigned before reading so the catch can close the stream when readObject
            // throws; if FileInputStream itself throws, `input` is still null and nothing needs
            // closing.
            input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + envName))
            env = kryo.readObject<Environment>(input, Environment::class.java)
            input?.close()
        } catch (e: Exception) {
            input?.close()
            if (button != null)
                button.corruptedEnv = true
            if (Global.debug)
                MessageManager.showBigMessage(Gdx.files.getLocalStoragePath() + path + envName)
            if (showMessage)
                MessageManager.showMessage("An Error occured when reading a save file")
            return null
        }
        return env
    }

    /**
     * Reads a whole ModelController from a dungeon save just to return its environment. No message
     * is shown, and null is returned on any failure.
     */
    fun loadEnvFromGame(dungeonName: String, showMessage: Boolean = true, path: String = userProfileDir): Environment? {
        if (!Gdx.files.isLocalStorageAvailable || !Gdx.files.local(path + dungeonName).exists()) {
            return null
        }

        var input: Input? = null
        lateinit var mc: ModelController
        try {
            input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + dungeonName))
            mc = kryo.readObject<ModelController>(input, ModelController::class.java)
            input?.close()
        } catch (e: Exception) {
            input?.close()
            return null
        }

        return if (mc == null) null else mc.env
    }

    /**
     * On success the read Outside becomes Global.outside. A read error sets Global.outside to
     * null, while a missing file or missing storage leaves it unchanged.
     */
    fun loadOutside(outsideName: String, path: String = userProfileDir): Boolean {
        if (!Gdx.files.isLocalStorageAvailable || !Gdx.files.local(path + outsideName).exists()) {
            return false
        }
        var input: Input? = null

        try {
            input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + outsideName))
            val outside = kryo.readObject<Outside>(input, Outside::class.java)
            Global.outside = outside
            input?.close()
        } catch (e: Exception) {
            input?.close()
            Global.outside = null
            return false
        }
        return true
    }

    /**
     * On success Global.rankings is replaced; on any failure it is left as it was and false is
     * returned.
     */
    fun loadRankings(path: String = userProfileDir): Boolean {
        if (!Gdx.files.isLocalStorageAvailable || !Gdx.files.local(path + "rankings.sav").exists()) {
            return false
        }
        var input: Input? = null

        try {
            input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + "rankings.sav"))
            Global.rankings = kryo.readObject<Rankings>(input, Rankings::class.java)
            input?.close()
        } catch (e: Exception) {
            input?.close()
            return false
        }
        return true
    }

    /**
     * Reads the ModelController from dungeonName. A failure is logged through writeReadError and
     * shown, and false is returned. An env file, when named and present, then replaces the
     * controller's environment, so a separately saved environment takes priority over the one
     * stored inside the controller.
     */
    fun loadGame(dungeonName: String, envName: String? = null, path: String = userProfileDir): Boolean {
        if (!Gdx.files.isLocalStorageAvailable) {
            MessageManager.showMessage("Local storage unavailable! Load failed.")
            return false
        }

        if (!Gdx.files.local(path + dungeonName).exists()) {
            MessageManager.showMessage("Save File not found")
            return false
        }

        var input: Input? = null
        val mc: ModelController
        try {
            input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + dungeonName))
            mc = kryo.readObject<ModelController>(input, ModelController::class.java)
            input?.close()
        } catch (e: Exception) {

            input?.close()
            writeReadError(e, dungeonName)
            MessageManager.showMessage("An Error occured when reading a save file")
            return false
        }

        // A broken environment file is logged but does not abort loading
        if (envName != null && Gdx.files.local(path + envName).exists()) {
            try {
                // The same `input` variable is reused so the catch below closes this second
                // stream.
                input = Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + envName))
                val env = kryo.readObject<Environment>(input, Environment::class.java)
                input?.close()
                env.removeOrphanAllies()
                mc.setEnvironment(env)
            } catch (e: Exception) {
                input?.close()
                writeReadError(e, envName)
            }
        }

        // Global.mc is replaced only after both reads, so a failed dungeon read leaves the
        // previous controller in place.
        Global.mc = mc
        Global.mc.reset()
        mc.env.setCurrentParty()
        PartyPanel.party = Global.mc.playerParty
        Global.cm.reset()
        return true
    }

    /**
     * Writes the exception message and stack trace to err_logs, in a file named from a timestamp
     * with one-second resolution. Two failures in the same second overwrite the same file, because
     * FileWriter is opened without append.
     */
    fun writeReadError(e: Exception, name: String) {
        try {
            val logDir = Gdx.files.local("err_logs")
            logDir.mkdirs()
            val date = java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis())
            val file = java.io.File(logDir.file(), "ct_err_log_$date.txt")
            java.io.FileWriter(file, false).use { fileWriter ->
                fileWriter.write("$date\n\nRead Failed ($name) : ${e.message}\n\n ${e.stackTraceToString()}")
                fileWriter.flush()
            }
        } catch (e2: Exception) {
            e2.printStackTrace()
            // Fall back to a single log file in the storage root
            try {
                // The fallback file has a fixed name and is overwritten on each use, so only the
                // latest failure is kept there.
                java.io.FileWriter(Gdx.files.getLocalStoragePath() + "ct_err_log.txt", false).use { fileWriter ->
                    fileWriter.write("Read Failed ($name) : ${e.message}\n\n ${e.stackTraceToString()}")
                    fileWriter.flush()
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * Writes the text from roomToString as UTF-8 bytes, which is Kotlin's default for toByteArray.
     * It uses its own Output as a plain byte stream rather than Kryo serialization, and leaves the
     * shared `output` untouched. The text is logged only at debug log level.
     */
    fun writeRoomData(room: Room, roomName: String, fileName: String, path: String = userProfileDir): Boolean {
        val output = Output(FileOutputStream(Gdx.files.getLocalStoragePath() + path + fileName))
        val roomString = room.roomToString(roomName)
        if (Gdx.app.logLevel >= com.badlogic.gdx.Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", roomString)
        output.write(roomString.toByteArray())
        output.close()
        return true
    }

    /**
     * Parses JSON from internal assets, which ship with the app and are read-only, found at
     * Assets.ROOM_INFO_PATH plus fileName. processRoomData runs on the parsed object before it is
     * returned.
     */
    fun readRoomData(fileName: String): Room.RoomData? =
            (Global.assets.json.fromJson(Room.RoomData::class.java, Gdx.files.internal(Assets.ROOM_INFO_PATH + fileName)))?.apply {
                processRoomData()
            } ?: null

    /**
     * Builds a new Room from the template in Global.assets.roomDataMap. The target is the room at
     * coord in the current dungeon, or the current room when coord is null or finds nothing. Null
     * comes back when neither room exists or the template name is not in the map. Difficulty falls
     * back to 1 when there is no current dungeon.
     */
    fun loadRoomData(templateName: String, playerParty: Party? = null, coord: Coord? = null): Room? {
        val room = (if (coord == null) {
            Global.mc.currentRoom
        } else {
            Global.mc.currentDungeon?.get(coord)
        }) ?: Global.mc.currentRoom ?: return null

        val difficulty = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        Global.assets.roomDataMap[templateName]?.let {
            val roomInfo = DungeonFloorGenerator.RoomInfo(Coord(room.coord))
            roomInfo.roomType = room.type
            // Door presence is copied per direction from the old room: doorFloors of [floor, null,
            // null, floor] gives hasDoor [true, false, false, true].
            roomInfo.hasDoor = BooleanArray(4) { dir -> room.doorFloors[dir] != null }
            if (Global.gameMode == Environment.EGameMode.Tutorial)
                // The reset has to come before the Room constructor below for the constructor to
                // see it.
                Randomizer.static.reset()
            val newRoom = Room(it, Global.mc.currentDungeon, difficulty, roomInfo, playerParty)

            // When a party is given, the new room is built with it. Members of the current party
            // still standing on floors are then taken off their rooms, marked off-room and their
            // views matched, before the given party becomes Global.mc.playerParty.
            playerParty?.let {
                for (m in Global.mc.playerParty?.members ?: listOf()) {
                    val f = m.floor()
                    if (f != null && f.content == m) {
                        m.removeFromRoom()
                        m.onRoom = false
                        m.matchView()
                    }
                }
                Global.mc.playerParty = it
            }
            // The type is set again after construction so the new room keeps the old room's type.
            newRoom.type = room.type
            return newRoom
        }
        return null
    }

    /**
     * Puts the room from loadRoomData into the current dungeon at coord, or at the current room's
     * coord, and builds its view. Only when that position is the current room does it switch the
     * view and party turn order and move to ChooseCharState.
     */
    fun loadAndSetRoomData(templateName: String, playerParty: Party? = null, coord: Coord? = null) {
        val room = loadRoomData(templateName, playerParty, coord)
        room ?: return

        val dungeon = Global.mc.currentDungeon
        // When neither coord nor a current room exists, this returns after loadRoomData has
        // already run, including any party swap.
        val roomCoord = coord ?: Global.mc.currentRoom?.coord ?: return
        dungeon?.set(roomCoord.xx, roomCoord.yy, room)
        Global.vc.createRoomView(room)

        if (roomCoord == Global.mc.currentRoom?.coord) {
            Global.mc.currentRoom = room
            Global.vc.unitOnCursor = null
            Global.vc.setFloorOnCursor(null)
            Global.vc.setRoomView(room.view!!)

            // Assigning metaState to itself runs its setter again with the current value.
            Global.mc.metaState = Global.mc.metaState
            Global.mc.resetCurrentParty()
            Global.mc.setNextParty()
            Global.mc.selectedModel = null
            Global.mc.playerParty?.let { Global.hud?.updateQuickSlots(it) }
            Global.gsm?.currentState = ChooseCharState

            Global.vc.rePositionView()
        }
    }

    fun saveRoomObject(room: Room, filName: String): Boolean {
        return true
    }

    /**
     * Takes player party members off their floors in every room of the current dungeon, writes the
     * Dungeon, then puts each unit back in the room and on the floor recorded for it. The file
     * name is relative to the local storage root, not to userProfileDir, and its own Output is
     * used rather than the shared one.
     */
    fun saveDungeon(mc: ModelController, name: String): Boolean {
        //Remove the party's units from their rooms before saving
        val oldRoomMap = hashMapOf<UnitModel, Room>()
        val oldLocationMap = hashMapOf<UnitModel, FloorModel>()
        for (r in mc.currentDungeon?.rooms?.values ?: listOf()) {
            for (u in mc.playerParty?.members ?: listOf()) {
                val f = u.floor(r)
                if (f != null && f.content == u) {
                    u.removeFromRoom()
                    oldLocationMap[u] = f
                    oldRoomMap[u] = r
                }
            }
        }
        //Then, save the dungeon
        val output = Output(FileOutputStream(Gdx.files.getLocalStoragePath() + name))
        kryo.writeObject(output, mc.currentDungeon)
        output.close()
        for (unitFloorEntry in oldLocationMap)
            oldRoomMap[unitFloorEntry.key]?.setUnit(unitFloorEntry.key, unitFloorEntry.value)

        return true
    }

    /**
     * Returns null on no storage, a missing file or a read error, with a message in each case.
     */
    fun loadDungeon(dungeonName: String, path: String = userProfileDir): Dungeon? {
        lateinit var dungeon: Dungeon

        if (!Gdx.files.isLocalStorageAvailable) {
            MessageManager.showMessage("Local storage unavailable! Load failed.")
            return null
        }
        if (!Gdx.files.local(path + dungeonName).exists()) {
            MessageManager.showMessage("Save File not found")
            return null
        }

        try {
            Input(FileInputStream(Gdx.files.getLocalStoragePath() + path + dungeonName)).use { input ->
                dungeon = kryo.readObject<Dungeon>(input, Dungeon::class.java)
            }
        } catch (e: Exception) {
            MessageManager.showMessage("An Error occured when reading a save file")
            return null
        }
        return dungeon
    }

    /**
     * Starts a new tutorial session on the given dungeon. A fresh ModelController gets a one-unit
     * party from the "Human/Adventurer" template, the views are rebuilt, and the world's current
     * node is set to the first node of the first row. The game then enters the current room
     * without motion. The active screen must be a GameScreen, or the casts throw.
     */
    fun setDungeon(dungeon: Dungeon) {
        GameScreen().initialize()
        (Global.game.screen as GameScreen).initialize()
        Global.mc = ModelController()
        // `!!` throws when the template is not found, before any dungeon is set.
        Global.mc.playerParty = Party(UnitModel.UnitTemplate.createUnit("Human/Adventurer")!!)
        Global.mc.setDungeon(dungeon)
        Global.vc.setStage()
        Global.vc.constructViews(Global.mc)
        Global.mc.env.gameMode = Environment.EGameMode.Tutorial
        Global.mc.world?.let {
            // getOrNull leaves currentNode null instead of throwing when the node lists are
            // missing or empty.
            Global.mc.world ?.let {it.currentNode = it.nodes?.getOrNull(0)?.getOrNull(0)}
        }
        Global.game.screen = Global.game.screen as GameScreen
        Global.setRoom(Global.mc.currentRoom, Room.EArriveType.ENoMotion)
    }
}
