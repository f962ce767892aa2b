/*
 * Connects the game to the Steam client through steamworks4j for Workshop mod uploads, mirroring
 * subscribed Workshop items into the local mod folder, achievements, stats, the per-user save
 * folder and the gamepad text input. apiStart loads the native libraries, initialises Steam and
 * only then creates the user, stats, utils and UGC interfaces, so every feature that needs them
 * returns early or fails while they are null. Steam replies asynchronously: results reach the
 * callback objects only when callBackProcessing runs SteamAPI.runCallbacks. Uploads pass their
 * state between calls through ModManager fields and the handle field, and report progress to
 * Windows.modUploadWindow.
 */
package com.jalnetor.game.provider_apis

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Json
import com.badlogic.gdx.utils.JsonReader
import com.codedisaster.steamworks.SteamAPI
import com.codedisaster.steamworks.SteamApps
import com.codedisaster.steamworks.SteamAuth
import com.codedisaster.steamworks.SteamAuthTicket
import com.codedisaster.steamworks.SteamException
import com.codedisaster.steamworks.SteamID
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle
import com.codedisaster.steamworks.SteamLeaderboardHandle
import com.codedisaster.steamworks.SteamLibraryLoader
import com.codedisaster.steamworks.SteamPublishedFileID
import com.codedisaster.steamworks.SteamRemoteStorage
import com.codedisaster.steamworks.SteamResult
import com.codedisaster.steamworks.SteamUGC
import com.codedisaster.steamworks.SteamUGCCallback
import com.codedisaster.steamworks.SteamUGCUpdateHandle
import com.codedisaster.steamworks.SteamUser
import com.codedisaster.steamworks.SteamUserCallback
import com.codedisaster.steamworks.SteamUserStats
import com.codedisaster.steamworks.SteamUserStatsCallback
import com.codedisaster.steamworks.SteamUtils
import com.codedisaster.steamworks.SteamUtilsCallback
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.ModUploadWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.managers.ViewController

import de.golfgl.gdxgamesvcs.IGameServiceListener

import kotlin.math.abs

class SteamApiManager : ApiManager() {

    /**
     * Gates every diagnostic println and SteamAPI.printDebugInfo call in this class.
     */
    private var debug = false

    private var user: SteamUser? = null

    private var userStats: SteamUserStats? = null

    private var utils: SteamUtils? = null

    /**
     * Null until registerInterfaces runs; upload and sync methods check it and back out when it is
     * missing.
     */
    var ugc: SteamUGC? = null

    /**
     * Handle from the latest startItemUpdate, kept so updateProgressPercent can poll the upload
     * started by submitUpdate.
     */
    var handle: SteamUGCUpdateHandle? = null

    /**
     * Optional; when set, apiStart passes it to SteamAPI.loadLibraries before init.
     */
    var libraryLoader: SteamLibraryLoader? = null

    /**
     * Created on first use in syncWorkshopMods to compare info.json versions.
     */
    var jsonReader: JsonReader? = null

    var json: Json? = null

    private var apps: SteamApps? = null

    /**
     * Runs from apiStart only after SteamAPI.init succeeded. The callback objects it passes are
     * properties declared further down, but they are set up when the instance is built, so they
     * exist by the time this runs.
     */
    protected fun registerInterfaces() {

        if (debug) println("Register user ...")
        user = SteamUser(userCallback)

        if (debug) println("Register user stats callback ...")
        userStats = SteamUserStats(userStatsCallback)

        if (debug) println("Register Utils ...")
        utils = SteamUtils(utilsCallback)

        // The UGC callbacks drive a two-step upload: uploadNewItem asks Steam to create an item,
        // onCreateItem stores the new ID and calls submitUpdate, and onSubmitItemUpdate sets the
        // final window state.
        ugc = SteamUGC(object : SteamUGCCallback {
            override fun onCreateItem(
                publishedFileID: SteamPublishedFileID?,
                needsLegalAgreement: Boolean,
                result: SteamResult?
            ) {
                // A pending Workshop legal agreement counts as a failure; the user is offered the
                // agreement page instead.
                if (needsLegalAgreement) {
                    Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
                    openURIConfirmWindow()
                    return
                }
                if (result != SteamResult.OK) {
                    Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
                    return
                }
                // The folder comes from uploadNewItem; the update is submitted only while it is
                // still set. The ID string stored here is what submitUpdate later parses back as
                // base 16.
                val folder = ModManager.folderName
                ModManager.infoID = publishedFileID.toString()
                if (folder != null) submitUpdate(folder)
            }

            override fun onSubmitItemUpdate(
                publishedFileID: SteamPublishedFileID?,
                needsLegalAgreement: Boolean,
                result: SteamResult?
            ) {
                // Runs the interface's own handler first, then maps the outcome to Complete or
                // Failed and a message box.
                super.onSubmitItemUpdate(publishedFileID, needsLegalAgreement, result)
                if (needsLegalAgreement) {
                    Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
                    openURIConfirmWindow()
                }
                else when (result) {
                    SteamResult.OK -> {
                        Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Complete
                        Windows.textBoxWindow.setAndOpenWindow(
                            bundle("upload_success_title"),
                            arrayOf(bundle("upload_success_message"))
                        )
                    }
                    else -> {
                        Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
                        Windows.textBoxWindow.setAndOpenWindow(
                            bundle("upload_failed_title"),
                            arrayOf(bundle("upload_failed_message") + "\n\n" + result)
                        )
                    }
                }
            }


        })
    }

    /**
     * Opens a confirm window that shows the agreement address and opens it in the browser when the
     * user confirms.
     */
    private fun openURIConfirmWindow() {
        Windows.confirmWindow.setAndOpenWindow(
            bundle("legal_agreement_required_title"),
            bundle("legal_agreement_required_text") + "\n" + "https://steamcommunity.com/sharedfiles/workshoplegalagreement",
            {
                Global.openURI("https://steamcommunity.com/sharedfiles/workshoplegalagreement")
            },
            null,
            true
        )
    }

    /**
     * Clears any old item ID so the info.json written later gets the ID Steam returns for the new
     * item. Returning true only means the request was sent; the outcome arrives in onCreateItem.
     */
    override fun uploadNewItem(folderName: String): Boolean {
        ModManager.folderName = folderName
        ModManager.infoID = null
        val ugc = this.ugc
        val utils = this.utils
        if (ugc == null || utils == null) {
            Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
            return false
        }
        // Creates a Community item for the running app; the reply comes through onCreateItem after
        // the next runCallbacks.
        ugc.createItem(utils.appID, SteamRemoteStorage.WorkshopFileType.Community)
        return true
    }

    /**
     * Works for both new and existing items. It writes info.json into the mod folder first, then
     * uploads that whole folder with the title, description and change note held in ModManager.
     */
    override fun submitUpdate(folderName: String): Boolean {
        val ugc = this.ugc
        val utils = this.utils
        if (ugc == null || utils == null) {
            Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
            return false
        }
        // Steam needs an absolute path to the mod's folder under the local mod directory.
        val path = Gdx.files.local(Assets.LOCAL_MOD_DIR).child(folderName).file().absolutePath
        val name = ModManager.modName
        val version = ModManager.workshopVersion
        val desc = ModManager.description
        val note = ModManager.changeNote
        val infoID = ModManager.infoID
        try {
            // info.json is written before the upload so the uploaded content carries its own
            // Workshop ID. If writing fails, nothing is sent.
            ModManager.writeModInfo(
                folderName,
                name,
                version,
                desc,
                note,
                SteamPublishedFileID(infoID?.toLongOrNull(16) ?: -1L).toString()
            )
        } catch (e: Exception) {
            Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Failed
            return false
        }
        // Parses the ID the same way as above, so info.json and the update target name the same
        // item.
        handle = ugc.startItemUpdate(utils.appID, SteamPublishedFileID(infoID?.toLongOrNull(16) ?: -1L))
        ugc.setItemTitle(handle, name)
        ugc.setItemDescription(handle, desc)
        ugc.setItemContent(handle, path)
        // Expects preview.png directly inside the mod folder.
        ugc.setItemPreview(handle, "$path/preview.png")
        ugc.setItemTags(handle, arrayOf("Mod", "Gameplay"))
        ugc.setItemVisibility(handle, SteamRemoteStorage.PublishedFileVisibility.Public)
        ugc.submitItemUpdate(handle, note)
        // Uploading is only the local state; onSubmitItemUpdate later switches it to Complete or
        // Failed.
        Windows.modUploadWindow.uploadingState = ModUploadWindow.UploadState.Uploading
        return true
    }

    /**
     * Computes processed bytes over total bytes as a whole percent, e.g. 512 of 2048 gives (512 /
     * 2048) * 100 = 25. It returns 0, never null, when there is no handle, no UGC interface or no
     * known total yet.
     */
    override val updateProgressPercent: Int? get() {
        val handle = this.handle
        val status = SteamUGC.ItemUpdateInfo()
        val ugc = this.ugc
        if (handle != null && ugc != null) {
            ugc.getItemUpdateProgress(handle, status)
            val current = status.bytesProcessed
            val total = status.bytesTotal
            return if (total > 0) {
                ((current.toDouble() / total) * 100).toInt()
            } else {
                0
            }
        }
        return 0
    }

    /**
     * Closes the pending message window so the caller's flow goes on, and reports false.
     */
    override fun cloudBackupSave(): Boolean {
        Windows.messageConfirmWindow.complete()
        return false
    }


    override fun restoreCloudBackup(justForCheck: Boolean): Boolean {
        Windows.messageConfirmWindow.complete()
        return false
    }

    /**
     * Uses safe calls so it also works when apiStart never registered the interfaces.
     */
    protected fun unregisterInterfaces() {
        user?.dispose()
        userStats?.dispose()
        utils?.dispose()
        ugc?.dispose()
        apps?.dispose()
    }

    /**
     * Returns false when the libraries fail to load or init fails. The interfaces then stay
     * unregistered, so the Workshop, stats and keyboard calls back out on their own null checks.
     */
    override fun apiStart(game: IGameServiceListener): Boolean {
        if (debug) println("Initialise Steam client API ...")
        try {
            libraryLoader?.let { SteamAPI.loadLibraries(it) }
            if (!SteamAPI.init()) {
                if (debug) SteamAPI.printDebugInfo(System.err)
                return false
            }
        } catch (e: SteamException) {
            return false
        }
        if (debug) SteamAPI.printDebugInfo(System.out)
        registerInterfaces()
        return true
    }

    override fun logIn(): Boolean = false

    override fun logOut() {

    }

    /**
     * Keeps saves apart per Steam account: account ID 12345 gives "saves/steam_12345/". Before the
     * interfaces exist it falls back to "saves/offline/".
     */
    override val userProfileDir: String get() {
        val user = this.user
        return if (user != null) "saves/steam_${user.steamID.accountID}/" else "saves/offline/"
    }

    override fun onPause(): Boolean = true
    override fun onResume(): Boolean = true

    override var workshopSupport: Boolean = true

    /**
     * Every Steam callback in this class is delivered only from this call. It does nothing and
     * returns false when the Steam client is not running.
     */
    override fun callBackProcessing(): Boolean {
        if (!SteamAPI.isSteamRunning()) return false
        SteamAPI.runCallbacks()
        return true
    }

    /**
     * The enum constant's name is used as the Steam achievement API name. The result is false when
     * Steam is not running, the stats interface is missing or Steam rejects the name.
     */
    override fun setAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
        if (debug) println("Try setting an achievement $achievement")
        if (SteamAPI.isSteamRunning()) {
            if (userStats?.setAchievement(achievement.name) == true) {
                if (debug) println("Succeeded setting $achievement")
                return true
            }
            if (debug) println("Failed to set $achievement")
        }
        return false
    }

    /**
     * Mirrors setAchievement, but clears the achievement by the same enum-name key.
     */
    override fun removeAchievement(achievement: Achievements.ACHIEVEMENT): Boolean {
        if (debug) println("Try removing an achievement $achievement")
        if (SteamAPI.isSteamRunning()) {
            if (userStats?.clearAchievement(achievement.name) == true) {
                if (debug) println("Succeeded removing $achievement")
                return true
            }
            if (debug) println("Failed to remove $achievement")
        }
        return false
    }

    override fun updateIntStats(st: Achievements.ACHSTAT, n: Int): Boolean {
        return false
    }

    /**
     * Reads the stat named by st.toString() (default 0) and writes it back plus one, e.g. 4
     * becomes 5. Returns false when Steam is not running or the write is refused.
     */
    override fun addIntStats(st: Achievements.ACHSTAT): Boolean {
        if (debug) println("Try add stats $st")
        if (SteamAPI.isSteamRunning()) {
            val achname = st.toString()
            if (debug) {
                val current = userStats!!.getStatI(achname, 0)
                println("Add stats : $st, $current")
            }
            if (userStats!!.setStatI(achname, userStats!!.getStatI(achname, 0) + 1)) {
                if (debug) println(" -> " + userStats!!.getStatI(achname, 0))
                return true
            }
        }
        return false
    }

    override fun storeStats(): Boolean {
        return false
    }

    /**
     * Clears only the achievements Steam reports as earned. It returns true even if a single
     * removal fails.
     */
    override fun clearAchievements(): Boolean {
        for (a in Achievements.ACHIEVEMENT.entries) if (isAchieved(a)) removeAchievement(a)
        return true
    }

    /**
     * The false passed to Steam is the default used when the achievement state can't be read.
     */
    override fun isAchieved(achievement: Achievements.ACHIEVEMENT): Boolean {
        if (SteamAPI.isSteamRunning() && userStats!!.isAchieved(achievement.name, false)) {
            return true
        }
        return false
    }

    /**
     * Shuts the Steam API down, then releases the interface wrappers.
     */
    override fun dispose(): Boolean {
        SteamAPI.shutdown()
        unregisterInterfaces()
        return true
    }

    /**
     * Copies each subscribed, installed Workshop item into the local mod folder, in a subfolder
     * named after its ID. It records the copied IDs in workshop_index.json. With allowDelete it
     * also refreshes copies whose info.json version differs and removes copies of items no longer
     * subscribed.
     */
    override fun syncWorkshopMods(allowDelete: Boolean) {
        val ugc = this.ugc
        val utils = this.utils
        if (ugc == null || utils == null) return
        val buildPath = Gdx.files.local(Assets.LOCAL_MOD_DIR)
        buildPath.mkdirs()
        val size = ugc.getNumSubscribedItems(true)
        // The array is filled with placeholders of the size Steam reported, then filled in by
        // getSubscribedItems.
        val itemIDs = Array(size) { SteamPublishedFileID(0) }
        ugc.getSubscribedItems(itemIDs, true)
        // Null when the index file can't be read. Then nothing is recorded, the removal pass is
        // skipped and the index is not rewritten.
        val myModsID = loadWorkshopIndex()

        // Items Steam reports as not installed are skipped and not added to the index.
        for (id in itemIDs) {
            val installInfo = SteamUGC.ItemInstallInfo()
            if (ugc.getItemInstallInfo(id, installInfo)) {
                val unpackedPath = Gdx.files.absolute(installInfo.folder)
                val newPath = buildPath.child(id.toString())
                val workshopInfoFile = unpackedPath.child("info.json")
                val localInfoFile = newPath.child("info.json")
                // Version check: both copies missing "version" read as -1 and count as the same
                // version. Workshop 3 against local 2 deletes the local copy, which is then copied
                // again below.
                if (allowDelete && newPath.exists()) {
                    if (workshopInfoFile.exists() && localInfoFile.exists()) {
                        if (jsonReader == null) jsonReader = JsonReader()
                        val reader = jsonReader
                        if (reader != null) {
                            val workshopVersion = reader.parse(workshopInfoFile)?.getInt("version", -1)
                            val localVersion = reader.parse(localInfoFile)?.getInt("version", -1)
                            // Same version already installed locally: keep it as it is
                            if (workshopVersion == localVersion) {
                                myModsID?.add(id.toString())
                                continue
                            }
                            ModManager.deleteRecursive(newPath)
                        }
                    }
                }
                // Without allowDelete, an existing local copy is never replaced, only recorded in
                // the index.
                if (!newPath.exists()) ModManager.copyRecursive(unpackedPath, newPath)
                myModsID?.add(id.toString())
            }
        }

        // Only folders listed in the index are candidates, so mod folders this method never copied
        // are left alone.
        if (allowDelete && myModsID != null) {
            val itemIDSet = itemIDs.toSet()
            for (n in buildPath.list()) {
                val idString = n.name()
                if (myModsID.contains(idString)) {
                    // Folder names are read back as base 16, the same radix used for infoID. Names
                    // that don't parse are kept.
                    idString.toLongOrNull(16)?.let {
                        if (!itemIDSet.contains(SteamPublishedFileID(it))) {
                            ModManager.deleteRecursive(n)
                            myModsID.remove(idString)
                        }
                    }
                }
            }
        }

        // Writes the index even when no item changed, so it matches the folders on disk.
        saveWorkshopIndex(myModsID)
    }

    /**
     * A missing index counts as empty. A parse or read error gives null, so the caller knows not
     * to trust or overwrite it.
     */
    fun loadWorkshopIndex(): MutableSet<String>? {
        val indexFile = Gdx.files.local(Assets.LOCAL_MOD_DIR).child("workshop_index.json")
        val json = Global.assets.json
        return try {
            if (!indexFile.exists()) {
                mutableSetOf()
            } else {
                json.fromJson(Array<String>::class.java, indexFile).toMutableSet()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Replaces the whole file with the set as a JSON array. It returns false for a null set or a
     * failed write.
     */
    fun saveWorkshopIndex(set: MutableSet<String>?): Boolean {
        set ?: return false
        val json = Global.assets.json
        val indexFile = Gdx.files.local(Assets.LOCAL_MOD_DIR).child("workshop_index.json")
        return try {
            indexFile.writeString(json.toJson(set.toTypedArray()), false)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Unlike syncWorkshopMods, it deletes and recopies every installed subscribed item without
     * comparing versions and doesn't touch the index.
     */
    override fun refreshWorkshopMods() {
        val ugc = this.ugc
        val utils = this.utils
        if (ugc == null || utils == null) return
        val buildPath = Gdx.files.local(Assets.LOCAL_MOD_DIR)
        buildPath.mkdirs()
        val size = ugc.getNumSubscribedItems(true)
        val itemIDs = Array(size) { SteamPublishedFileID(0) }
        ugc.getSubscribedItems(itemIDs, true)
        val itemIDSet = itemIDs.toSet()

        for (id in itemIDs) {
            val installInfo = SteamUGC.ItemInstallInfo()
            if (ugc.getItemInstallInfo(id, installInfo)) {
                val unpackedPath = Gdx.files.absolute(installInfo.folder)
                val newPath = buildPath.child(id.toString())
                val workshopInfoFile = unpackedPath.child("info.json")
                val localInfoFile = newPath.child("info.json")
                if (newPath.exists()) ModManager.deleteRecursive(newPath)
                ModManager.copyRecursive(unpackedPath, newPath)
            }
        }
    }

    /**
     * Opens Steam's floating gamepad text input over the actor, only in controller mode and only
     * if one isn't already open. The flag is reset when Steam reports the input was dismissed.
     */
    override fun showOnScreenKeyboard(actor: Actor): Boolean {
        var result = false
        if (ViewController.useController && !isOnScreenKeyboardShown) {
            val mWidth = Gdx.graphics.backBufferWidth.toFloat()
            val mHeight = Gdx.graphics.backBufferHeight.toFloat()
            val sWidth = Gdx.graphics.width.toFloat()
            val sHeight = Gdx.graphics.height.toFloat()

            // In scene2d's y-up local space, (0, height) is the actor's top-left and (width, 0)
            // its bottom-right. After conversion to y-down screen coordinates they give the box's
            // top-left corner and its size.
            val lL = Vector2(0f, 0f + actor.height)
            val lH = Vector2(0f + actor.width, 0f)

            actor.localToScreenCoordinates(lL)
            actor.localToScreenCoordinates(lH)

            // Scale from logical screen coordinates to back buffer pixels
            val cL = Pair((lL.x * (mWidth / sWidth)).toInt(), (lL.y * (mHeight / sHeight)).toInt())
            val hL = Pair(
                (abs(lH.x - lL.x) * (mWidth / sWidth)).toInt(),
                (abs(lH.y - lL.y) * (mHeight / sHeight)).toInt()
            )
            // A missing utils interface counts as not shown.
            result = utils?.showFloatingGamepadTextInput(
                SteamUtils.FloatingGamepadTextInputMode.ModeSingleLine,
                cL.first,
                cL.second,
                hL.first,
                hL.second
            ) ?: false
            isOnScreenKeyboardShown = result
        }
        return result
    }

    private val userCallback = object : SteamUserCallback {
        override fun onMicroTxnAuthorization(appID: Int, orderID: Long, authorized: Boolean) {
        }

        override fun onEncryptedAppTicket(result: SteamResult) {
        }

        override fun onAuthSessionTicket(
            authTicket: SteamAuthTicket?,
            result: SteamResult?
        ) {
        }

        override fun onValidateAuthTicket(
            steamID: SteamID,
            authSessionResponse: SteamAuth.AuthSessionResponse,
            ownerSteamID: SteamID
        ) {
        }
    }

    /**
     * Only the dismiss callback keeps state: it lets showOnScreenKeyboard open the input again.
     */
    private val utilsCallback = object : SteamUtilsCallback {
        override fun onSteamShutdown() {
            if (debug) println("Steam client wants to shut down!")
        }

        override fun onFloatingGamepadTextInputDismissed() {
            super.onFloatingGamepadTextInputDismissed()
            isOnScreenKeyboardShown = false
        }
    }

    /**
     * Apart from the interface defaults, these handlers only print diagnostics while debug is on.
     */
    private val userStatsCallback = object : SteamUserStatsCallback {
        override fun onUserStatsReceived(gameId: Long, steamIDUser: SteamID, result: SteamResult) {
            if (debug) {
                println("User stats received: gameId=$gameId, userId=${steamIDUser.accountID}, result=$result")
                val achievements = userStats!!.numAchievements
                println("Num of achievements: $achievements")
                // Lists each achievement Steam knows by index, with its earned flag, to check the
                // names used by the enum.
                for (i in 0 until achievements) {
                    val name = userStats!!.getAchievementName(i)
                    println("# $i : name=$name, achieved=" + if (userStats!!.isAchieved(name, false)) "yes" else "no")
                }
            }
        }

        override fun onUserStatsStored(gameId: Long, result: SteamResult) {
            if (debug) {
                println("User stats stored: gameId=$gameId, result=$result")
            }
        }

        override fun onUserAchievementStored(
            gameId: Long,
            isGroupAchievement: Boolean,
            achievementName: String,
            curProgress: Int,
            maxProgress: Int
        ) {
            if (debug) {
                println("User achievement stored: gameId=$gameId, name=$achievementName, progress=$curProgress/$maxProgress")
            }
        }

        override fun onNumberOfCurrentPlayersReceived(success: Boolean, players: Int) {
        }

        override fun onUserStatsUnloaded(steamIDUser: SteamID) {
            if (debug) {
                println("User stats unloaded: userId=${steamIDUser.accountID}")
            }
        }

        override fun onLeaderboardFindResult(leaderboard: SteamLeaderboardHandle, found: Boolean) {
        }

        override fun onLeaderboardScoresDownloaded(
            leaderboard: SteamLeaderboardHandle,
            entries: SteamLeaderboardEntriesHandle,
            numEntries: Int
        ) {
        }

        override fun onLeaderboardScoreUploaded(
            success: Boolean,
            leaderboard: SteamLeaderboardHandle,
            score: Int,
            scoreChanged: Boolean,
            globalRankNew: Int,
            globalRankPrevious: Int
        ) {
            if (debug) {
                val changed = if (scoreChanged) "yes" else "no"
                println(
                    ("Leaderboard score uploaded: " + (if (success) "yes" else "no") + ", handle="
                            + leaderboard + ", score=" + score + ", changed=" + changed
                            + ", globalRankNew=" + globalRankNew + ", globalRankPrevious=" + globalRankPrevious)
                )
            }
        }

        override fun onGlobalStatsReceived(gameId: Long, result: SteamResult) {
            if (debug) {
                println("Global stats received: gameId=$gameId, result=$result")
            }
        }
    }

    companion object {
        val isAvailable: Boolean
            get() {
                try {
                    SteamAPI.init()
                } catch (e: SteamException) {
                }
                return false
            }

    }


}
