/*
 * Connects the game to a mobile game-service client for session handling, login and cloud backup
 * and restore of local save files. Many achievement, stats, keyboard and workshop hooks only
 * return false or do nothing. A backup zips the shared progression files together with a JSON
 * index of used slots into the cloud file "progression", then zips each indexed slot into "slotN",
 * waiting for each upload before starting the next. A restore reads "progression" first to learn
 * which slots exist, then fetches each slot, staging the unzipped files in a temporary folder
 * before moving them into the profile folder. After a real restore on commercial builds, meta
 * progression and achievements are reloaded into Global.
 */
package com.jalnetor.game.provider_apis

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import de.golfgl.gdxgamesvcs.IGameServiceClient
import de.golfgl.gdxgamesvcs.IGameServiceListener
import de.golfgl.gdxgamesvcs.gamestate.ILoadGameStateResponseListener
import de.golfgl.gdxgamesvcs.gamestate.ISaveGameStateResponseListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import ktx.async.KtxAsync

class MobileApiManager(client: IGameServiceClient) : ApiManager() {
    /**
     * Every call goes through the safe-call operator, so with a null client, login returns false
     * and the session calls do nothing.
     */
    var gsClient: IGameServiceClient? = client

    /**
     * The listener is set before the session resumes so that session events reach the game; the
     * result is false only when there is no client.
     */
    override fun apiStart(game: IGameServiceListener): Boolean {
        return gsClient?.let {
            it.setListener(game)
            it.resumeSession()
            true
        } ?: false
    }

    override fun onPause(): Boolean {
        gsClient?.pauseSession()
        return true
    }

    override fun onResume(): Boolean {
        gsClient?.resumeSession()
        return true
    }

    override fun setAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
        return false
    }

    override fun removeAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
        return false
    }

    override fun clearAchievements(): Boolean {
        return false
    }

    override fun isAchieved(achievement: Achievements.ACHIEVEMENT): Boolean {
        return false
    }

    override fun addIntStats(st: Achievements.ACHSTAT): Boolean {
        return false
    }

    override fun updateIntStats(st: Achievements.ACHSTAT, n: Int): Boolean {
        return false
    }

    override fun storeStats(): Boolean {
        return false
    }

    override fun callBackProcessing(): Boolean {
        return false
    }

    override fun logIn(): Boolean {
        return gsClient?.logIn() ?: false
    }

    override fun logOut() {
        gsClient?.logOff()
    }

    override fun showOnScreenKeyboard(actor: Actor): Boolean {
        return false
    }

    /**
     * The slot index is appended to each base name, e.g. index 3 gives env3.sav, dungeon3.sav,
     * current_battle_start3.sav and outside3.sav; a restore deletes these before moving in the
     * cloud copy.
     */
    fun getSlotFileNames(index: Int): Array<String> {
        return arrayOf("env$index.sav", "dungeon$index.sav", "current_battle_start$index.sav", "outside$index.sav")
    }

    /**
     * These files are not tied to a slot; they travel in the "progression" archive together with
     * save_list.json.
     */
    fun getProgressFileNames(): Array<String> {
        return arrayOf("achievements.sav", "meta_progressions.sav", "quick_difficulty.sav", "quick_env.sav")
    }

    override val updateProgressPercent: Int?
        get() = 0

    /**
     * Maps each slot that has a save and a non-null env to that env's save time, e.g. a button
     * with index 2 and saveTimeMillis 1000 gives {2=1000}. The key set decides which slots a
     * backup uploads.
     */
    fun createIndex(): Map<Int, Long> {
        return Windows.controllerSaveFileSelectionWindow.saveButtons.filter {
            it.hasSave && it.env != null
        }.associate { it.index to (it.env?.saveTimeMillis ?: 0) }
    }

    override val userProfileDir: String
        get() = "saves/offline/"

    // Retrieve list of files and their byte arrays from a specified directory
    fun getFilesByteArrays(names: Array<String>): List<Pair<String, ByteArray>> {
        // Names whose file does not exist locally are skipped, so the archive may hold fewer
        // entries than names given, or none at all.
        return names.mapNotNull { fileName ->
            Gdx.files.local("${SaveManager.userProfileDir}$fileName").takeIf { it.exists() }?.let {
                fileName to it.readBytes()
            }
        }
    }

    // Zips the given files, plus the optional save index, into a byte array
    fun zipAndToByteStream(fileNames: Array<String>, indexMap: Map<Int, Long>? = null): ByteArray {
        val byteArrays = getFilesByteArrays(fileNames)
        val outputStream = ByteArrayOutputStream()
        // The bytes are read only after use has closed the zip stream, because closing writes the
        // archive's central directory; reading earlier would give an incomplete archive.
        ZipOutputStream(outputStream).use { zos ->
            byteArrays.forEach { (fileName, bytes) ->
                val entry = ZipEntry(fileName)
                zos.putNextEntry(entry)
                zos.write(bytes)
                zos.closeEntry()
            }
            if (indexMap != null) {
                // JSON object keys are text, so the Int slot numbers come back as strings; the
                // loader parses them with toIntOrNull.
                val entry = ZipEntry("save_list.json")
                zos.putNextEntry(entry)
                zos.write(Global.assets.json.toJson(indexMap).toByteArray())
                zos.closeEntry()
            }
        }
        return outputStream.toByteArray()
    }

    // Suspends until the game service reports the result of the upload
    suspend fun zipAndSaveStateSuspend(fileId: String, fileNames: Array<String>, indexMap: Map<Int, Long>? = null) = suspendCancellableCoroutine<Unit> { continuation ->
        val byteStream = zipAndToByteStream(fileNames, indexMap)
        // The coroutine resumes only from the listener callback, so the caller waits for the
        // service's answer. The outcome is shown in the message window and not returned, so a
        // failed upload does not stop the uploads that follow.
        gsClient?.saveGameState(
            fileId,
            byteStream,
            0,
            object : ISaveGameStateResponseListener {
                override fun onGameStateSaved(success: Boolean, errorCode: String?) {
                    if (success) {
                        Windows.messageConfirmWindow.addText(bundle("cloud_file_uploaded", fileId))
                    } else {
                        Windows.messageConfirmWindow.addText(bundle("cloud_file_upload_failed", fileId))
                    }
                    // complete the cancellable coroutine
                    continuation.resume(Unit)
                }
            }
        )
    }

    // Function to unzip the file received from the cloud storage
    suspend fun loadStateAndUnZipSuspend(fileId: String, index: Int? = null, returnIndexMap: Boolean = false, justCheck: Boolean = false): Map<String, Long>? = suspendCancellableCoroutine { continuation ->
        var fileSaveList: Map<String, Long>? = null
        // Resumes with the parsed save_list.json map when returnIndexMap is set and the archive
        // holds that entry; otherwise with null, which is also the result on missing data or any
        // error.
        gsClient?.loadGameState(fileId, object : ILoadGameStateResponseListener {
            override fun gsGameStateLoaded(gameState: ByteArray?) {
                // No data means the cloud file could not be read; resuming with null makes the
                // restore skip every slot when this is the progression file.
                if (gameState == null) {
                    if (justCheck) {
                        Windows.messageConfirmWindow.addText(bundle("cloud_file_check_failed", fileId))
                    } else {
                        Windows.messageConfirmWindow.addText(bundle("cloud_file_restore_failed", fileId))
                    }
                    continuation.resume(null)
                    return
                }
                // For fileId "slot3" the staging folder is "<profile dir>slot3_tmp/". Local files
                // are replaced only after the whole archive has been read without error.
                val localDir = "${SaveManager.userProfileDir}${fileId}_tmp/"
                val localHandle = Gdx.files.local(localDir)
                try {
                    val userProfileDir = SaveManager.userProfileDir
                    ZipInputStream(ByteArrayInputStream(gameState)).use { zipStream ->
                        var entry = zipStream.nextEntry
                        var nonEmpty = false
                        while (entry != null) {
                            val bytes = zipStream.readBytes()
                            // The index entry is parsed only when asked for; otherwise it is
                            // written to the staging folder like any other entry.
                            if (returnIndexMap && entry.name == "save_list.json") {
                                fileSaveList = Global.assets.json.fromJson(HashMap::class.java, String(bytes)) as HashMap<String, Long>
                            } else {
                                val tempFile = Gdx.files.local(localDir + entry.name)
                                // Canonical path checking rejects entry names such as "../x" that
                                // would land outside the staging folder; the thrown exception is
                                // handled by the catch below, which removes the folder and reports
                                // failure.
                                if (!isInsideDir(localHandle, tempFile)) {
                                    throw IllegalArgumentException("Invalid entry name: ${entry.name}")
                                }
                                tempFile.writeBytes(bytes, false)
                            }
                            zipStream.closeEntry()
                            entry = zipStream.nextEntry
                            // Set for any entry, the index included.
                            nonEmpty = true
                        }
                        // When the archive held only save_list.json that was parsed, no folder was
                        // created, so nothing is moved and no restored message is shown.
                        if (localHandle.exists() && localHandle.isDirectory) {
                            if (nonEmpty) {
                                // A check only confirms that the archive is present and readable;
                                // no local file changes.
                                if (justCheck) {
                                    localHandle.deleteDirectory() // delete the temporary created dir
                                    Windows.messageConfirmWindow.addText(bundle("cloud_file_exist", fileId))
                                } else {
                                    // if not justCheck, delete then cover the local files
                                    if (index != null) {
                                        // The old slot files are deleted first so that a file
                                        // missing from the cloud copy does not survive from the
                                        // previous save.
                                        getSlotFileNames(index).forEach {
                                            Gdx.files.local("$userProfileDir$it").takeIf { file -> file.exists() }?.delete()
                                        }
                                    }
                                    // Only the folder's direct children are moved; a file with the
                                    // same name in the profile folder is overwritten.
                                    localHandle.list().forEach { fileHandle ->
                                        fileHandle.moveTo(Gdx.files.local("$userProfileDir${fileHandle.name()}"))
                                    }
                                    localHandle.deleteDirectory()
                                    Windows.messageConfirmWindow.addText(bundle("cloud_file_restored", fileId))
                                }
                            } else {
                                localHandle.deleteDirectory() // delete local empty dir
                            }
                        }
                    }
                    // complete the cancellable coroutine
                    continuation.resume(fileSaveList)
                } catch (e: Exception) {
                    // Errors while cleaning up are swallowed so that the continuation is still
                    // resumed and the caller does not wait forever.
                    try {
                        if (localHandle.exists()) {
                            localHandle.deleteDirectory()
                        }
                    } catch (e: Exception) {
                        // ignore errors when deleting the temp dir
                    }
                    Windows.messageConfirmWindow.addText(bundle("cloud_file_restore_failed", fileId))
                    continuation.resume(null)
                }
            }
        })
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Path.startsWith compares whole name
     * parts, so a sibling such as "slot3_tmpx" does not count as inside "slot3_tmp", and the
     * folder itself is refused.
     */
    private fun isInsideDir(base: FileHandle, child: FileHandle): Boolean {
        val basePath = base.file().canonicalFile.toPath()
        val childPath = child.file().canonicalFile.toPath()
        return childPath != basePath && childPath.startsWith(basePath)
    }

    override fun cloudBackupSave(): Boolean {
        // Covers both a null client and an inactive session; this method still returns true in
        // that case.
        if (gsClient?.isSessionActive != true) {
            Windows.messageConfirmWindow.addText(bundle("not_logged_on_message"))
            Windows.messageConfirmWindow.complete()
            return true
        }
        Windows.messageConfirmWindow.addText(bundle("cloud_backup_start"))
        // The index is taken once before launching, so the uploaded save_list matches the set of
        // slots uploaded below.
        val indexToSend = createIndex()
        KtxAsync.launch(handler) {
            zipAndSaveStateSuspend("progression", getProgressFileNames(), indexToSend)
            (0..<15).forEach {index ->
                if (indexToSend.containsKey(index)) {
                    // Only slots 0 to 14 are uploaded, even if the index lists a higher number.
                    zipAndSaveStateSuspend("slot$index", getSlotFileNames(index))
                }
            }
            // Completed only after the last upload has answered, so the window closes on the full
            // set of messages.
            Windows.messageConfirmWindow.complete()
        }
        return true
    }

    override fun restoreCloudBackup(justForCheck: Boolean): Boolean {
        if (gsClient?.isSessionActive != true) {
            Windows.messageConfirmWindow.addText(bundle("not_logged_on_message"))
            Windows.messageConfirmWindow.complete()
            // Unlike the backup, a restore without a session returns false.
            return false
        }
        if (justForCheck) {
            Windows.messageConfirmWindow.addText(bundle("cloud_check_start"))
        } else {
            Windows.messageConfirmWindow.addText(bundle("cloud_restore_start"))
        }
        gsClient?.let {
            KtxAsync.launch(handler) {
                // In check mode the index map is still returned, so each slot is checked too.
                val indexToLoad = loadStateAndUnZipSuspend("progression", justCheck = justForCheck, returnIndexMap = true)
                indexToLoad?.forEach {
                    it.key.toIntOrNull()?.let {
                        // A key such as "4" loads "slot4" and clears env4.sav and the other slot-4
                        // files first; keys that are not numbers are skipped.
                        loadStateAndUnZipSuspend("slot$it", index = it, justCheck = justForCheck)
                    }
                }
                Windows.messageConfirmWindow.complete()
                // Refreshes the save selection window after all slots have been handled, so it
                // shows the restored saves.
                Windows.controllerSaveFileSelectionWindow.update()
                // restore meta progression and achievements
                if (!justForCheck && Global.productType == PROD_TYPE.COMMERCIAL) {
                    // Reloads the restored meta progression, replacing a null unlockedMap with an
                    // empty map before initUnlock. When nothing loads, a fresh manager with the
                    // basic unlocks is created and saved so that the file exists.
                    SaveManager.loadMetaProgress()?.let {
                        Global.mpm = it
                        if (it.unlockedMap == null) {
                            it.unlockedMap = OrderedMap()
                        }
                        MessageManager.showMessage("Meta progression loaded.")
                        it.unlockBasicElts()
                        it.initUnlock()
                    } ?: run {
                        val mpm = MetaProgressManager()
                        mpm.unlockBasicElts()
                        Global.mpm = mpm
                        SaveManager.saveMetaProgress()
                    }
                    (Global.game.screen as? MenuScreen)?.setMetaProgressLabel()
                    // Restored achievements replace Global.ac; when none load, a new set is
                    // created and saved, and either way it is then synchronized.
                    SaveManager.loadAchievements()?.let {
                        Global.ac = it
                    } ?: run {
                        Global.ac = Achievements()
                        SaveManager.saveAchievements()
                    }
                    Global.ac?.synchronizeAchievements()
                }
            }
        } ?: run {
            // Runs only when gsClient is null at this point: the window is completed and no
            // restore is launched.
            Windows.messageConfirmWindow.complete()
            return false
        }
        return true
    }

    // override it to do nothing in Mobile Api
    override fun syncWorkshopMods(allowDelete: Boolean) {
    }
    override fun refreshWorkshopMods() {
    }
    override fun uploadNewItem(folderName: String): Boolean {
        return false
    }
    override fun submitUpdate(folderName: String): Boolean {
        return false
    }
    /**
     * Reports that this platform offers no workshop features.
     */
    override var workshopSupport: Boolean = false

    /**
     * Returns false and leaves gsClient as it is.
     */
    override fun dispose(): Boolean {
        return false
    }
}
