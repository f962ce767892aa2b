/*
 * Shows a looping animation while game data loads in stages, and hands over to the menu when
 * loading is done. show() prepares locale and shaders and queues the pre-assets. Each render()
 * frame then polls assets.update(8), and every true result moves loadingState one step: pre-assets
 * lead to the main assets, and the main assets lead to afterLoading(). afterLoading()
 * post-processes the data off the render thread, sets up meta progress and achievements, rebuilds
 * view resources when reInit is set, and switches the game to a MenuScreen. A failure at any stage
 * goes to queueingDefaultAssetsOnly(), which disables every mod and reloads only the base assets.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.OrderedMap
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.jalnetor.game.CrawlTactics
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.UI.AnimationActor
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.SkillRangePresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.ChangeFacing
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import com.strongjoshua.console.GUIConsole

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ktx.async.KtxAsync

/**
 * The screen owns stage and atlas, and dispose() releases both.
 */
class LoadingScreen(var game: CrawlTactics, var assets: Assets) : Screen {

    lateinit var stage: Stage
    lateinit var atlas: TextureAtlas
    var elapsedTime: Float = 0f
    /**
     * Names copied from settings during the pre-asset stage; queuingAssets() reuses them. It stays
     * null for non-commercial builds and after the fallback.
     */
    var mods: Array<String>? = null
    /**
     * Holds the most recently queued mod name, which is the name the fallback error text reports.
     */
    var mod: String? = null
    /**
     * When non-null, afterLoading() shows this text in a window once the menu screen is active.
     */
    var loadingErrText: String? = null
    /**
     * When true, afterLoading() rebuilds the static resources of many views and managers before
     * opening the menu.
     */
    var reInit = false

    var onStartup: Boolean = true

    /**
     * Stages run in declaration order. render() does nothing in LoadingComplete, so afterLoading()
     * starts only once per loading pass.
     */
    enum class AssetState {
        NothingLoading,
        PreAssetLoading,
        AssetLoading,
        LoadingComplete
    }

    var loadingState = AssetState.NothingLoading

    /**
     * The animation uses every region of the loading atlas as a frame at 0.125 s each, which is 8
     * frames per second. KtxAsync.initiate() has to run before the KtxAsync.launch in
     * afterLoading().
     */
    init {
        stage = Stage(StretchViewport(ViewController.UI_WIDTH, ViewController.UI_HEIGHT))
        atlas = TextureAtlas(Assets.DATA_PATH + "/arts/atlases/loading_imgs.atlas")
        val animation = Animation(0.125f, atlas.regions)
        animation.playMode = Animation.PlayMode.LOOP
        val animationActor = AnimationActor(animation)
        stage.addActor(animationActor)
        KtxAsync.initiate()
    }

    override fun show() {
        InputManager.resetPressed()

        //init locale
        val language = Settings.setting?.language
        if (language != null) {
            I18NManager.setLocale(language)
        }

        ShaderLoader.initShader()

        // Only desktop skips the rebuild of view resources after loading.
        if (Settings.deviceType != DEVICE_TYPE.DESKTOP) {
            reInit = true
        }

        queuingPreAssets()
    }

    /**
     * The state is set first, so the next completed update in render() calls queuingAssets(). Base
     * pre-assets are queued before any mod's. Mods are queued from last to first: for ["A","B"], B
     * is queued and then A.
     */
    fun queuingPreAssets() {
        loadingState = AssetState.PreAssetLoading

        mods = null
        try {
            assets.clearAssets()
            assets.queueingPreAssets()

            if (Global.productType == PROD_TYPE.COMMERCIAL) {
                Settings.setting?.removeMissingMods()
                mods = Settings.setting?.mods
                mods?.let {
                    for (i in it.indices.reversed()) {
                        mod = it[i]
                        assets.queueingPreAssets(it[i])
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during queuing drops every mod and continues with the base assets only.
            queueingDefaultAssetsOnly(e.message)
        }
    }

    /**
     * Queues the main assets in the same order as the pre-assets: base first, then mods from last
     * to first. It uses the mods list stored by queuingPreAssets().
     */
    fun queuingAssets() {
        loadingState = AssetState.AssetLoading

        try {
            val mds = mods
            assets.queueingAssets()
            if (Global.productType == PROD_TYPE.COMMERCIAL) {
                mds?.let {
                    for (i in it.indices.reversed()) {
                        mod = it[i]
                        assets.queueingAssets(it[i])
                    }
                }
            }
        } catch (e: Exception) {
            queueingDefaultAssetsOnly(e.message)
        }
    }

    //fall back to load default assets if error occurs on loading mods
    fun queueingDefaultAssetsOnly(message: String?) {
        // The state jumps straight to AssetLoading, so the next completed update runs
        // afterLoading() with base data only.
        loadingState = AssetState.AssetLoading
        // Mods are cleared in the stored settings too, so later runs also start without them.
        Settings.setting?.mods = null
        mods = null
        Settings.writeSetting()
        loadingErrText = "Error loading $mod -> All mods are disabled! :\n\n $message\n\n "

        assets.clearAssets()

        assets.queueingPreAssets()
        // Here the pre-assets finish loading within this call, unlike the normal path, where
        // render() waits for them across frames.
        assets.finishLoading() //we need preassets to process the Assets
        assets.queueingAssets()
    }

    /**
     * Runs on the handler context. The data processing inside withContext runs on the IO
     * dispatcher and must finish before the meta progress, view and screen setup below.
     */
    fun afterLoading() {
        // Use KTX async coroutines.
        KtxAsync.launch(handler) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "All assets are loaded")
            }

            withContext(Dispatchers.IO) {
                I18NManager.setBundles()
                assets.loadViewUnits()
                assets.loadIcons()
                // Mod view units and icons are loaded from the last mod to the first, matching the
                // order used for queuing.
                if (Settings.setting?.mods != null) {
                    for (i in Settings.setting?.mods!!.indices.reversed()) {
                        assets.loadViewUnits(Settings.setting?.mods!![i])
                        assets.loadIcons(Settings.setting?.mods!![i])
                    }
                }
                assets.configureDifficultySetting(assets.dungeonDifficultySettings, Environment.EGameMode.Dungeon)
                assets.configureDifficultySetting(assets.questDifficultySettings, Environment.EGameMode.Quest)
                assets.mergeI18NBundles(Settings.setting?.mods)
                assets.assignSkillsMap()
                assets.setParentQuests()
                assets.assignItemLevelMap()
                assets.unloadOverwrittenAssets()
                assets.mergeDungeonInfos()
                assets.assignChangeableClasses()
                assets.assignLearnableClassesPerSkill()
            }

            // Commercial builds load saved meta progress and achievements. If either can't be
            // loaded, a new object is created and saved at once.
            if (Global.productType == PROD_TYPE.COMMERCIAL) {
                val mp = SaveManager.loadMetaProgress(false)
                if (mp != null) {
                    Global.mpm = mp
                    // A loaded save may lack unlockedMap, so an empty map is put in before the
                    // unlock calls use it.
                    if (mp.unlockedMap == null) {
                        mp.unlockedMap = OrderedMap()
                    }
                    mp.unlockBasicElts()
                    mp.initUnlock()
                } else {
                    val newMp = MetaProgressManager()
                    newMp.unlockBasicElts()
                    Global.mpm = newMp
                    SaveManager.saveMetaProgress()
                }
                val achv = SaveManager.loadAchievements(false)
                if (achv != null) {
                    Global.ac = achv
                } else {
                    Global.ac = Achievements()
                    SaveManager.saveAchievements()
                }
                Global.ac?.synchronizeAchievements()
            } else {
                val newMp = MetaProgressManager()
                newMp.unlockBasicElts()

                newMp.unLockWithNoInform("Acolyte")
                newMp.unLockWithNoInform("DarkAcolyte")
                newMp.unLockWithNoInform("Necromancer")
                newMp.unLockWithNoInform("NaturesDisciple")
                newMp.unLockWithNoInform("Druid")
                newMp.unLockWithNoInform("Priest")
                newMp.unLockWithNoInform("Warlock")
                newMp.unLockWithNoInform("Spearman")
                newMp.unLockWithNoInform("Hunter")
                Global.mpm = newMp
            }

            SaveManager.createDirIfNotExists()

            assets.uiSkin

            if (reInit) {
                RoomView.reInit()
                UnitView.reInit()
                FloorView.reassignResources()
                PartyPanel.reAssignRerouces()
                GameState.reInit()
                LogManager.reInit()
                MessageManager.reInit()
                ChangeFacing.reInit()
                MarkedDrawer.reInit()

                // Windows are only rebuilt once the UI stage exists. The same guard applies to the
                // tutorial manager below.
                if (Global.isUIStageInitialized()) {
                    Windows.initWindows()
                }

                TooltipManager.resetTooltips()
                ButtonInfoTable.reInit()
                SkillRangePresenter.reInit()

                if (Global.isUIStageInitialized()) {
                    TutorialManager.reInit()
                }
                InGameTipManager.reInit()
            }

            // The menu screen is created, labelled and made current before the error window is
            // opened.
            val menuScreen = MenuScreen()
            menuScreen.setMetaProgressLabel()
            game.screen = menuScreen

            if (loadingErrText != null) {
                Windows.textBoxWindow.setAndOpenWindow("Mod Loading Error", arrayOf(loadingErrText ?: ""))
            }

            if (onStartup) {
                onStartup = false
            }

            // Check for markup language
            val isMarkupEnabled = assets.font.data.markupEnabled

            menuScreen.checkAndSetContinuable()

            // A new console is created on each run of afterLoading(). It is disabled unless the
            // debug flag is set.
            Global.console = GUIConsole()
            Global.console?.setDisabled(!Global.debugEnableConsoleAndInfo)
            Global.console?.setConsoleStackTrace(true)
            Global.console?.setCommandExecutor(MyCommandExecutor)

            InputManager.addGameListener()
        }
    }

    override fun render(delta: Float) {
        stage.act()
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        stage.draw()

        // When update throws, the fallback re-queues the base assets and update counts as false.
        // The state therefore doesn't advance this frame, and afterLoading() runs once a later
        // update returns true.
        val update =
                try {
                    assets.update(8)
                } catch (e: Exception) {
                    queueingDefaultAssetsOnly(e.message)
                    false
                }

        if (update) {
            when (loadingState) {
                // From NothingLoading, loading starts at the pre-asset stage.
                AssetState.NothingLoading -> queuingPreAssets()
                AssetState.PreAssetLoading -> queuingAssets()
                // LoadingComplete is set before afterLoading() is launched, so frames rendered
                // while the coroutine runs don't start it again.
                AssetState.AssetLoading -> {
                    loadingState = AssetState.LoadingComplete
                    afterLoading()
                }
                else -> {
                }
            }
        }
    }

    override fun pause() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Loading screen pause")
        }
    }

    override fun resume() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Loading screen resume")
        }
    }

    override fun hide() {

    }

    override fun resize(width: Int, height: Int) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Loading screen resize")
        }
        // The true argument recentres the camera on the stretched UI viewport after a size change.
        stage.viewport.update(width, height, true)
    }

    /**
     * The stage and the loading atlas are freed here. The animation actor in the stage uses the
     * atlas regions, so the stage must not be drawn afterwards.
     */
    override fun dispose() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Loading screen disposse")
        }
        stage.dispose()
        atlas.dispose()
    }
}
