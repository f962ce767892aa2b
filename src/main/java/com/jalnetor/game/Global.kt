/*
 * Holds process-wide game state as a singleton: debug and cheat flags, references to the model
 * controller, view controller, game, HUD, state machine and platform services, plus helpers that
 * switch the current room. setRoom drives a room change: it advances the dungeon turn, updates the
 * model, builds or reuses the room view, applies weather, then sets RoomInitState as the current
 * state of gsm. mc, vc, game, assets and ui_stage are lateinit, so they must be assigned before
 * any member that reads them runs; the isXInitialized checks and the gameMode and difficulty
 * getters exist for code that may run earlier.
 */
package com.jalnetor.game

import com.jalnetor.game.StateMachine.GameStateMachine
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Outside
import com.jalnetor.game.model.Rankings
import com.jalnetor.game.model.Room
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.provider_apis.ApiManager
import com.jalnetor.game.screens.MenuScreen
import com.strongjoshua.console.Console

object Global {
    var debug: Boolean=false
    var debugShowMemoryHeap: Boolean=false
    var noDamage: Boolean=false
    var noLeaveRoom: Boolean=false
    var unlimitedRevive: Boolean=false
    var inGameDifficultyChanging: Boolean=false
    var noTooltip: Boolean=false
    var noTownEvent: Boolean=false
    var simulate: Boolean=false
    var noScream: Boolean=false
    var noDimming: Boolean=false
    var hideUI: Boolean=false
    // tapping more than four times toggles the debug console and info buttons
    var debugN: Int=0
        set(n) {
            // The field is assigned before the check, so the check sees the new value. Resetting
            // debugN to 0 re-enters this setter with 0, which does not pass the check. Example:
            // going from 4 to 5 enables a disabled console, resets the counter to 0 and plays
            // level_up.wav.
            field=n
            if (debugN>4){
                if (!debugEnableConsoleAndInfo){
                    console?.setDisabled(false)
                    debugEnableConsoleAndInfo=true
                    debugN=0
                    SoundManager.playSound("level_up.wav")
                }else{
                    console?.setDisabled(true)
                    debugEnableConsoleAndInfo=false
                    debugN=0
                    SoundManager.playSound("negative_blip.wav")
                }
                // The info button is shown only when console and info are enabled and the HUD is
                // touch-only; both the HUD and a MenuScreen are updated, since either may be
                // showing.
                hud?.infoButton?.isVisible= debugEnableConsoleAndInfo && isTouchOnlyHUD()
                (game.getScreen() as? MenuScreen)?.infoButton?.isVisible= debugEnableConsoleAndInfo && isTouchOnlyHUD()
            }
        }
    var debugRemoveWater: Boolean=false
    var debugEnableConsoleAndInfo: Boolean=false
    var debugSkipMotion: Boolean=false
    var hideMapRoute: Boolean=false
    var debugDrawMaskScene: Boolean=false
    var debugDrawShadow: Boolean=false
    var debugDrawHumanTexture: Boolean=false
    var debugDrawWaterTexture: Boolean=false
    var ignoreStatLimit: Boolean=false
    var infoMode: Boolean=false
    var openPieOnlyWhilePressing: Boolean=false
    /**
     * On mobile this is true when showSkills is false or the settings are missing; on every other
     * HUD type it is always true.
     */
    val openPieMenuWhenSelectAgain get() = if (isMobile()) (Settings.setting?.showSkills!=true) else true//if true - when select a skill again - opens again the pie menu
    val openPieMenuWhenSelected = false
    val demoWorldTurnLimit = 5

    /**
     * Falls back to Dungeon, and difficulty to Casual, so both can be read before mc is assigned.
     */
    val gameMode: Environment.EGameMode get() = if (this::mc.isInitialized) mc.env.gameMode else Environment.EGameMode.Dungeon
    val difficulty: Environment.EDifficulty get() = if (this::mc.isInitialized) mc.env.gameDifficulty else Environment.EDifficulty.Casual
    lateinit var assets: Assets
    var mpm: MetaProgressManager? = null
    lateinit var ui_stage: MyControllerMenuStage

    /**
     * Only the HUD reference is cleared; every other reference is kept.
     */
    fun reset(){
        hud=null
    }
    /**
     * Requires assets to be initialized; it empties the temporary skill and spell maps and both
     * archetype collections.
     */
    fun clearAndGC(){
        assets.clearTempSkillsMap()
        assets.clearTempSpellsMap()
        assets.getArchetypes().clear()
        assets.getItemArcheotypes().clear()
    }

    lateinit var mc: ModelController
    lateinit var vc: ViewController
    lateinit var game: CrawlTactics
    var hud: HeadUpDisplay? = null
    var gsm: GameStateMachine?=null
    var rankings: Rankings? = null
    var saveIndex=0
    var ver="3.4.40"
    var console: Console?=null
    var outside: Outside? =null
    var ac: Achievements?=null
    @JvmField var osi: OSInterface?=null
    @JvmField var apiManager: ApiManager?=null
    @JvmField var storeType: STORE_TYPE=STORE_TYPE.STEAM
    var productType: PROD_TYPE=PROD_TYPE.COMMERCIAL

    /**
     * Read through mc on each access, so it throws if mc is not yet initialized.
     */
    val cm: CommandManager get()=mc.env.commandManager


    fun openURI(str: String){
        osi?.openURI(str)
    }

    /**
     * Returns false when the settings or hudType are missing.
     */
    fun isTouchOnlyHUD(): Boolean = Settings.setting?.hudType?.isTouchOnlyDevice?:false
    fun isMobile(): Boolean = Settings.setting?.hudType == SettingsElts.EHUDType.Mobile

    fun isVCInitilized(): Boolean {
       return this::vc.isInitialized
    }
    fun isMCInitialized(): Boolean {
       return this::mc.isInitialized
    }

    fun isUIStageInitialized(): Boolean {
       return this::ui_stage.isInitialized
    }

    /**
     * A null room returns at once. With debug true, turn counting, the coordinate update, the
     * party's onRoomInit and the state change are all skipped, so only the model and view are
     * switched.
     */
    fun setRoom(
        room: Room?,
        arriveType: Room.EArriveType = Room.EArriveType.EMoveFromDoor,
        debug: Boolean = false,
        increaseTurn: Boolean = true,
        fromDir: ModelDir? = null,
        skipBrightness: Boolean = false,
        fastTravel: Boolean = false
    ){
        if (room==null) return
        LogManager.addLog(LogManager.ELogType.LOG_SetRoom, room)
        if (!debug) {
            mc.currentDungeon?.let { dungeon->
                if (increaseTurn){
                    // The turn advance and corruption spread need both increaseTurn and a current
                    // dungeon, but currentCoord is updated whenever increaseTurn is true.
                    dungeon.dungeonTurn = dungeon.dungeonTurn+1
                    mc.spreadCorruption()
                }

            }
            if (increaseTurn){
                mc.env.currentCoord = room.coord
            }
        }
        mc.setRoom(room, debug, fromDir)
        if (!debug) {
            mc.playerParty?.onRoomInit()
        }
        vc.setBackgroundColor(room)
        hud?.weatherPresenter?.setWeather(room.climate,room.temperature)
        // The view is built only the first time; later visits reuse room.view.
        if (room.view == null) {
            vc.createRoomView(room)
        }

        // History is recorded even in debug mode.
        mc.currentDungeon?.addRoomToHistory(room)
        room.view?.let{
            vc.setRoomView(it)
        }
        vc.setDefaultScreenPosition()
        WeatherManager.onSetRoom(room)
        if (!debug){
            // These fields are set before currentState is assigned so the state sees them on
            // entry; skipMotion is true if either skipBrightness or fastTravel is set.
            RoomInitState.arriveType = arriveType
            RoomInitState.skipMotion = skipBrightness || fastTravel
            RoomInitState.fastTravel = fastTravel
            gsm?.currentState = RoomInitState

            // The visited flag makes the counters and quest record happen once per room. The quest
            // is recorded under its parent quest name when there is one, otherwise under its own
            // name.
            if (!room.visited){
                room.visited = true
                mc.env.playerStats?.let {
                    it.totalRoomVisited = it.totalRoomVisited+1
                }
                if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.SPECIAL_EVENT){
                    (room.primaryQuest?.questInfo?.parentQuestName ?: room.primaryQuest?.questInfo?.name)?.let {
                        mc.env.addVisitedQuest(it)
                    }
                }
            }
        }
    }




    /**
     * Unlike setRoom, the town view is created on every call and the rotation is reset before it
     * is attached; turns and game state are not touched.
     */
    fun setTown(){
        LogManager.addLog(LogManager.ELogType.LOG_SetTown)
        mc.setTown()
        vc.createRoomView(mc.town)
        mc.town.view?.let {
            vc.resetRotation()
            vc.setRoomView(it)
        }
        vc.setDefaultScreenPosition()
        WeatherManager.onSetRoom(mc.town)
    }


    /**
     * Does nothing when mc.invasionRoom is null, and does not touch turns, weather or the state
     * machine.
     */
    fun setInvasionRoom(){
        mc.invasionRoom?.let { room ->
            vc.createRoomView(room)
            mc.setInvasionRoom()
            if (room.view == null) {
                vc.createRoomView(room)
            }
            room.view?.let {
                vc.setRoomView(it)
                vc.resetRotation()
            }
        }
    }
    /**
     * Each non-null entry returned by begin() is detached with false, and end() is called only
     * after the loop.
     */
    fun removeTurnPerks() {
        mc.turnPerks?.let{ perks ->
            for (k in perks.begin()) {
                k?.dettach(false)
            }
            perks.end()
        }
    }

}
