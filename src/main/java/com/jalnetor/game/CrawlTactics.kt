/*
 * Starts the libGDX game and switches its screens. create installs a crash handler and registers
 * the game in Global. It starts the optional API manager, then loads the settings, writing
 * defaults for any file that was missing, and shows the loading screen. render rebuilds the menu
 * after a resolution change. setScreen brackets each switch with window closing, camera reset and
 * a fade once Global.vc exists. UEHA turns any uncaught exception into a timestamped log file
 * under local storage.
 */
package com.jalnetor.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.utils.Collections
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.LoadingScreen
import com.jalnetor.game.screens.MenuScreen
import de.golfgl.gdxgamesvcs.IGameServiceListener
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat

class CrawlTactics : Game(), IGameServiceListener {
    lateinit var loadingScreen: LoadingScreen

    var screenSizeChanged = false

    override fun create() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "game create")
        // Installed first so that a failure anywhere later in create still reaches the log file.
        Thread.setDefaultUncaughtExceptionHandler(UEHA())
        // The game walks libGDX collections inside each other (a level-up refreshes the party panel
        // while the rewards walk the party), more deeply than the two cached iterators allow.
        Collections.allocateIterators = true
        // From here on, the debug checks in pause, resume and dispose pass only if the level is
        // raised again elsewhere.
        Gdx.app.logLevel = Application.LOG_NONE

        // Set before the code below runs, so that anything reached through Global can find the
        // game.
        Global.game = this

        val assets = Assets()


        // Without an API manager these steps are skipped, and SaveManager keeps whatever profile
        // directory it already had.
        Global.apiManager?.apiStart(this)
        Global.apiManager?.let {
            SaveManager.userProfileDir = it.userProfileDir
            if (Global.productType == PROD_TYPE.COMMERCIAL)
                it.syncWorkshopMods(false)
        }


        Global.reset()


        // The two results record whether each file already existed, and they are taken before any
        // defaults are applied or written.
        val preExistingSetting = Settings.readSetting()
        val preExistingAccountSetting = Settings.readAccountSetting()

        Settings.setting?.setSettingsOnCreate()

        if (!preExistingSetting) {
            // No existing settings, apply defaults and save them
            Settings.setDefaultHUDType(Settings.setting)
            Settings.setDefaultZoom(Settings.setting)
            Settings.writeSetting()
        } else {
            // Adjust the HUD type of the existing user settings
            Settings.adjustDefaultHUDType(Settings.setting)
        }

        // Only a missing account file is written here, so an existing one is never overwritten at
        // startup.
        if (!preExistingAccountSetting)
            Settings.writeAccountSetting()

        Settings.readKeyBinding()
        Settings.readControllerBinding()

        loadingScreen = LoadingScreen(this, assets)
        setScreen(loadingScreen)
    }

    override fun render() {
        // Settings.setScreenMode sets the flag once the new logical resolution is in force. The
        // menu, laid out when it is built, is built again at that size with its settings window
        // open again; the game's stages and HUD are laid out by ViewController.setLogicalResolution.
        if (screenSizeChanged) {
            screenSizeChanged = false
            // The flag is cleared on any screen, so a resolution change seen during play never
            // rebuilds the menu later.
            if (screen is MenuScreen) {
                setScreen(MenuScreen())
                Windows.settingsWindow.open()
            }
        }
        super.render()
    }

    override fun pause() {
        super.pause()
        Global.apiManager?.onPause()
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "game pause")
    }

    override fun dispose() {
        super.dispose()
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "dispose")

        Global.assets.dispose()
    }

    override fun resume() {
        super.resume()
        Global.apiManager?.onResume()
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "resume")
    }

    /**
     * Windows close before the switch so none carry over. Camera, cursor and fade are reset after
     * it, and all of this is skipped until Global.vc exists.
     */
    override fun setScreen(screen: Screen?) {
        // Close any windows that may be open
        if (Global.isVCInitilized())
            Global.vc.closeAllWindows()

        super.setScreen(screen)

        if (Global.isVCInitilized()) {
            Global.vc.setCameraPosition()
            Global.vc.analogueMouseCursor.remove()
            Global.vc.fadeIn()
        }
    }

    /**
     * The game-service callbacks are deliberately empty, so session changes and errors are
     * ignored.
     */
    override fun gsOnSessionActive() {
    }

    override fun gsOnSessionInactive() {
    }

    override fun gsShowErrorToUser(et: IGameServiceListener.GsErrorType?, msg: String?, t: Throwable?) {
    }

    /**
     * Prints the thread name and trace to stdout, then writes them to a file; it never rethrows.
     */
    inner class UEHA : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            println("Error!!")
            val msg = t.name + " : " + getStackTrace(e)
            println(msg)

            try {
                // Write to file
                val logsDir = Gdx.files.local("err_logs")
                logsDir.mkdirs()
                // Names are to the second and written without appending, so two crashes within one
                // second share a file.
                val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis())
                val file = File(logsDir.file(), "ct_err_log_$timeStamp.txt")
                FileWriter(file, false).use { writer ->
                    writer.write(timeStamp + '\n' + '\n' + t.name + " : " + getStackTrace(e))
                    writer.flush()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()

                // Fallback when the directory or file can't be made: one fixed name in the local
                // storage path, overwritten each time.
                try {
                    FileWriter(Gdx.files.localStoragePath + "ct_err_log.txt", false).use { f ->
                        f.write(t.name + " : " + getStackTrace(e))
                        f.flush()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

        }

        /**
         * Prints th and then each of its causes in turn into one buffer; null gives an empty
         * string.
         */
        private fun getStackTrace(th: Throwable?): String {
            var resStr: String = ""
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            var current = th

            while (current != null) {
                current.printStackTrace(pw)
                current = current.cause
            }

            resStr = sw.toString()
            pw.close()

            return resStr
        }
    }
}
