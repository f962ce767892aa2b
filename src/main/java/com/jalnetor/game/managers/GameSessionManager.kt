/*
 * GameSessionManager starts, resumes and ends play sessions by filling the shared globals (mc, vc,
 * gsm, outside, saveIndex) and then handing control to the state machine through gsm.currentState.
 * The dungeon, skirmish, quest and tutorial starts follow much the same order: reset outside and
 * town, assign the party and difficulty perks, create the world and dungeon, build views through
 * vc, switch the screen, and finally enter a room or the town. loadAndContinue restores a slot,
 * patches older data through backwardTask, and picks the resume state from the saved meta state.
 * After a defeat, decideAfterLose and decideAfterGameOver open a confirm window. Its buttons lead
 * to healAndRestart, retry, giveUpBattle or gameOver, depending on canRetry and canContinue.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.Global.ac
import com.jalnetor.game.Global.assets
import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.game
import com.jalnetor.game.Global.gsm
import com.jalnetor.game.Global.hud
import com.jalnetor.game.Global.mc
import com.jalnetor.game.Global.outside
import com.jalnetor.game.Global.saveIndex
import com.jalnetor.game.Global.setRoom
import com.jalnetor.game.Global.vc
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.StateMachine.TurnInitState
import com.jalnetor.game.UI.windows.OpeningSceneWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Outside
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameOverScreen
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.stats.EStat
import java.io.IOException
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * startDungeonModeInner, startSkirmishMode and startQuestMode pass gameScreen to game.setScreen.
 * setGameScreenAndInitMC must therefore have run first, so that the screen and mc belong to the
 * new session.
 */
object GameSessionManager {
    var gameScreen: GameScreen? = null
    /**
     * The HUD is reset before the new screen is built. mc is then replaced by a fresh
     * ModelController, so nothing on the previous controller stays reachable through the global.
     */
    fun setGameScreenAndInitMC() {
        hud?.resetHUD()
        gameScreen = GameScreen().also { it.initialize() }
        mc = ModelController()
    }
    /**
     * Returns the lowest slot in 0 until NSave that has no save, or null when every slot is taken.
     * For example, with NSave 3 and slots 0 and 2 used, it returns 1.
     */
    fun getEmptySaveSlot(): Int? {
        for (i in 0 until Windows.controllerSaveFileSelectionWindow.NSave) {
            if (!SaveManager.saveExists(i)) return i
        }
        return null
    }

    /**
     * Replays the environment and difficulty snapshot that startDungeonMode and startQuestMode
     * write to the quick files. It returns true only when a free slot exists and the loaded env
     * has a player party. The new screen and controller are already in place even when loading
     * then fails.
     */
    fun quickStart(): Boolean {
        val slot = getEmptySaveSlot()
        if (slot != null) {
            setGameScreenAndInitMC()
            // The env with its party is required, but the difficulty is optional: when that file
            // is missing, the new controller keeps its default diffiSetting.
            val env = SaveManager.loadEnv("quick_env.sav")
            val diffi = SaveManager.loadDifficultySetting("quick_difficulty.sav", showMessage = false)
            val party = env?.playerParty
            if (env != null && party != null) {
                mc.env = env
                if (diffi != null) mc.diffiSetting = diffi
                // The saved game mode picks the start path, and the free slot becomes the new save
                // index.
                if (env.gameMode == Environment.EGameMode.Quest) startQuestMode(party, slot)
                else GameSessionManager.startDungeonMode(party, slot)
                return true
            }
        } else {
            MessageManager.showBigMessage("No empty slot!")
        }
        return false
    }

    fun unlockUnitShop() {
        mc.town.unlockBuilding(mc.playerParty?.unitShopName)
    }

    /**
     * The default party comes from the "AdventurerParty" entry, and the cast throws if that entry
     * is missing or of another type. The opening plays unless the skipIntro setting is true.
     */
    fun startDungeonMode(
            party: Party = (assets.partyInfoMap["AdventurerParty"] as Party.PartyInformation).createParty(1, partyType = Party.EPartyType.Player),
            index: Int? = null, playOpening: Boolean = !(Settings.setting?.skipIntro ?: false)) {
        outside = Outside()
        mc.town = RoomGenerator.createTownRoom()
        mc.playerParty = party
        party.startSoul = party.soul
        // The quick snapshot is written here, before the difficulty perks change and before the
        // world exists, so quickStart later rebuilds from this point.
        SaveManager.saveEnv(mc.env, "quick_env.sav")
        SaveManager.saveDifficultySetting(mc.diffiSetting, "quick_difficulty.sav", showMessage = false)
        // Each member's old difficulty perk is removed before the new one is added, so a party
        // that is started again keeps a single difficulty perk. The leader gets the AllyLeader
        // target and everyone else gets Allies.
        party.members?.forEach { model ->
            model.removeDifficultyPerk()
            model.addPerk(Difficulty.getDifficultyPerk(if (model == party.leader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
        }
        // Commercial builds size the world from the difficulty's DungeonFloorSize; every other
        // product type uses a fixed size of 2.
        val mainWorld = if (Global.productType == PROD_TYPE.COMMERCIAL) World(Difficulty.amount(Difficulty.EDifficultyElt.DungeonFloorSize)) else World(2)
        // mc.world and mc.mainWorld refer to the same World object.
        mc.world = mainWorld.also { mc.mainWorld = it }
        InGameTipManager.synchronizeTips(mc.env)
        // Without an index, saveIndex and the account's saveIndexBefore keep their previous
        // values.
        if (index != null) {
            saveIndex = index
            Settings.accountSetting?.saveIndexBefore = index
            Settings.writeAccountSetting()
        }
        // With the opening, startDungeonModeInner is deferred until StartDungeonModeAction runs
        // after OpeningSceneWindow; without it, the inner start runs at once.
        if (playOpening) {
            OpeningSceneWindow().open(StartDungeonModeAction(party))
        } else startDungeonModeInner(party)
    }
    /**
     * Sets the current node to the first node of the first row. If the world or that node is
     * missing, it returns before any other setup. It then applies the party params, builds the
     * first floor and enters either the town or the first room.
     */
    fun startDungeonModeInner(party: Party?) {
        mc.world?.currentNode = mc.world?.nodes?.getOrNull(0)?.getOrNull(0)
        val currentNode = mc.world?.currentNode ?: return
        // Defaults used when no param overrides them: difficulty 1, start in the dungeon, and
        // normal tavern reroll prices.
        var startDifficulty = 1; var startFromTown = false
        var replaceFreeReRollTavern = false
        // Start parameters have the form "Key/Value"
        party?.params?.forEach {
            // Params are matched by prefix, and each one applies only its first matching branch.
            // For example, "StartFrom/Town" sets startFromTown, "StartFrom/Random" picks a random
            // biome, and a name that matches no biome is ignored. "StartDifficulty/3" gives 3,
            // while an unparsable value falls back to 1.
            val param = it.split('/')
            when {
                it.startsWith("StartFrom") -> param.getOrNull(1)?.let { biomeString ->
                    World.EDungeonBiomeType.values().firstOrNull { biome -> biome.name == biomeString }
                }?.let {biomeToStart ->
                    if (biomeToStart == World.EDungeonBiomeType.Town) startFromTown = true
                    else if (biomeToStart == World.EDungeonBiomeType.Random) {
                        currentNode?.dungeonBiomeType = World.EDungeonBiomeType.getRandom()
                    } else currentNode?.dungeonBiomeType = biomeToStart
                }
                it.startsWith("StartDifficulty") -> startDifficulty = param.getOrNull(1)?.toIntOrNull() ?: 1
                it.startsWith("StartBuilding/") -> param.getOrNull(1)?.let { mc.town.initAddBuilding(buildingName = it) }
                it.startsWith("FreeReRollStart/tavern") -> replaceFreeReRollTavern = true
                // "ZeroMercPriceStart" is matched but changes nothing in this method.
                it == "ZeroMercPriceStart" -> {}
            }
        }
        LogManager.beginLogging()
        // The generator receives the current node, whose biome may have been replaced by a
        // StartFrom param above.
        mc.setDungeon(DungeonFloorGenerator.createDungeon(
                startDifficulty, currentNode, party, Global.gameMode, limitedBiomeRandom = false, firstFloor = true))
        // unlockUnitShop reads playerParty.unitShopName, which startDungeonMode assigned before
        // calling here.
        unlockUnitShop()
        // A town start skips onDungeonInit, but every member is still fully healed on the next
        // line.
        if (!startFromTown) party?.onDungeonInit()
        party?.apply { members.forEach { it.healRatio(1f) } }
        // Views are built after the dungeon is set and before the screen switch, so the screen
        // opens with views already constructed.
        vc.setStage(); vc.constructViews(mc); game.setScreen(gameScreen)
        if (startFromTown) {
            mc.town.updateBuildings(party)
            // The zero reroll price is applied to every UnitShopModel in the town, after
            // updateBuildings has run.
            if (replaceFreeReRollTavern) mc.town.buildings.forEach { if (it is UnitShopModel) it.reRollPrice = 0 }
            gsm?.currentState = TownInitState
        } else setRoom(mc.currentRoom, Room.EArriveType.ENoMotion, false, fromDir = ModelDir.SOUTH)
        // Check time starts and the camera is placed only after the town state or room has been
        // set.
        mc.env.startCheckTime()
        vc.setCameraPosition()
    }
    /**
     * party1 is the player. An existing dungeon supplies the room at cell 0,0; otherwise roomName
     * is used to generate a skirmish dungeon. If both are null, room stays null and mc.currentRoom
     * is not reassigned.
     */
    fun startSkirmishMode(party1: Party? = null, party2: Party? = null, index: Int? = null,
                          roomName: String? = null, dungeon: Dungeon? = null,
                          inputMethods: kotlin.Array<InputManager.InputMethodInfo>? = null,
                          playEvent: Boolean) {
        outside = Outside()
        mc.town = RoomGenerator.createTownRoom()
        mc.playerParty = party1
        var quest: QuestNode? = null
        party1?.members?.forEach { model ->
            model.removeDifficultyPerk()
            model.addPerk(Difficulty.getDifficultyPerk(if (model == party1.leader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
        }
        // The leader test compares against party1's leader, so a member of party2 receives
        // AllyLeader only if it is that same model.
        party2?.members?.forEach { model ->
            model.removeDifficultyPerk()
            model.addPerk(Difficulty.getDifficultyPerk(if (model == party1?.leader) Difficulty.EDiffiStatTarget.AllyLeader else Difficulty.EDiffiStatTarget.Allies))
        }
        // Skirmish always uses a one-sized world, shared as world and mainWorld.
        mc.world = World(1).also { mc.mainWorld = it }
        var skirmishDungeon = dungeon
        var room: Room? = null
        if (dungeon != null) {
            room = dungeon[0, 0]
            room?.also { mc.currentRoom = it }
        } else if (roomName != null) {
            skirmishDungeon =
                    DungeonFloorGenerator.createSkirmishDungeon(roomName, party1, playEvent = playEvent)
            room = skirmishDungeon?.get(0, 0)
            room?.also { mc.currentRoom = it }
        }
        // Tips are ended here instead of being synchronized as in the other starts.
        InGameTipManager.end()
        index?.let {
            saveIndex = it
            Settings.accountSetting?.saveIndexBefore = it
            Settings.writeAccountSetting() }
        mc.world?.currentNode = mc.world?.nodes?.getOrNull(0)?.getOrNull(0)
        // An early return here leaves the party perks and room assignment above already applied.
        if (mc.world?.currentNode == null) return
        party1?.params
        LogManager.beginLogging()
        mc.setDungeon(skirmishDungeon)
        unlockUnitShop()
        party1?.onDungeonInit()
        party1?.apply { members.forEach { it.healRatio(1f) } }
        quest = room?.primaryQuest
        party1?.inputMethod = inputMethods?.getOrNull(0)
        // When the room has no primary quest, party2 acts as the opponent. It takes the second
        // input method, or, when no input methods are given at all, it becomes SkirmishEnemy with
        // AI control. It is then added to the room, initialized and fully healed.
        if (quest == null) {
            party2?.inputMethod = inputMethods?.getOrNull(1)
            if (inputMethods == null) {
                party2?.partyType = Party.EPartyType.SkirmishEnemy
                party2?.members?.forEach { it.controlled = EControlled.AI }
            }
            if (party2 != null) room?.parties?.add(party2)
            party2?.onDungeonInit()
            party2?.apply { members.forEach { it.healRatio(1f) } }
        }
        vc.setStage(); vc.constructViews(mc)
        // party2 builds its own views only in the no-quest case, after vc has built the model
        // views.
        if (quest == null) party2?.constructViews()
        game.setScreen(gameScreen)
        setRoom(mc.currentRoom, Room.EArriveType.ENoMotion, false, fromDir = ModelDir.SOUTH)
        mc.env.startCheckTime()
        vc.setCameraPosition()
        // Battle conditions are set after the room is entered. The state then becomes
        // RoomInitState for a quest room and PrepareBattleState otherwise.
        BattleManager.setBattleConditions(mc.currentRoom)
        if (room?.primaryQuest != null) {
            gsm?.currentState = RoomInitState
        } else {
            gsm?.currentState = PrepareBattleState
        }
    }

    /**
     * The default party comes from the "QuestModeParty" entry, with the same cast rule as dungeon
     * mode. Tips are forced off, and the slot is recorded before any setup.
     */
    fun startQuestMode(party: Party = (assets.partyInfoMap["QuestModeParty"] as Party.PartyInformation).createParty(1, partyType = Party.EPartyType.Player), index: Int? = null) {
        mc.env.showTips = false
        InGameTipManager.synchronizeTips(mc.env)
        if (index != null) {
            saveIndex = index
            Settings.accountSetting?.saveIndexBefore = index
            Settings.writeAccountSetting()
        }
        outside = Outside()
        // The game mode is set to Quest before the snapshot is saved, so quickStart routes a
        // reload back into startQuestMode.
        mc.env.gameMode = Environment.EGameMode.Quest
        mc.playerParty = party
        party.startSoul = party.soul
        SaveManager.saveEnv(mc.env, "quick_env.sav")
        SaveManager.saveDifficultySetting(mc.diffiSetting, "quick_difficulty.sav", showMessage = false)
        mc.world = World(1, true)
        mc.town = RoomGenerator.createTownRoom()
        // The town's teleport base comes from the party's Portal stat, or 3 when the party has
        // none.
        mc.town.teleportStat.setBase(party[EStat.Portal]?.value() ?: 3)
        // Sixteen selection slots are prepared; loadAndContinue pads saved selections up to the
        // same count.
        party.initSelectedMembers(16)
        val params = party.params
        // No dungeon is created, and the town becomes the current room.
        mc.setDungeon(null, mc.town)
        party.onDungeonInit()
        var replaceFreeReRollTavern = false
        // Start parameters have the form "Key/Value"
        params?.forEach {
            val param = it.split('/')
            when {
                // Here StartDifficulty sets worldDifficulty, and no StartFrom param is handled in
                // quest mode.
                it.startsWith("StartDifficulty") -> {
                    val startDifficulty = param.getOrNull(1)?.toIntOrNull() ?: 1
                    mc.world?.worldDifficulty = startDifficulty
                }
                it.startsWith("StartBuilding/") -> param.getOrNull(1)?.let { mc.town.initAddBuilding(buildingName = it) }
                it.startsWith("FreeReRollStart/tavern") -> replaceFreeReRollTavern = true
                it == "ZeroMercPriceStart" -> {}
            }
        }
        vc.setStage(); vc.constructViews(mc); game.setScreen(gameScreen)
        unlockUnitShop()
        mc.town.updateBuildings(mc.playerParty)
        if (replaceFreeReRollTavern) mc.town.buildings.forEach { if (it is UnitShopModel) it.reRollPrice = 0 }
        // The invasion room is set to a freshly generated town entrance before the state machine
        // enters TownInitState.
        mc.invasionRoom = RoomGenerator.createTownEntrance()
        gsm?.currentState = TownInitState
        val isSavedSelectedPartyLeaderSelected = mc.playerParty?.leader != null || mc.playerParty?.members?.getOrNull(0) is UnitModel
        KtxAsync.launch(handler) { showQuestModeIntro() }
        mc.env.startCheckTime()
        LogManager.beginLogging()
        vc.setCameraPosition()
    }

    /**
     * The tutorial builds its own screen and controller instead of calling setGameScreenAndInitMC,
     * and it leaves input off. Difficulty is fixed at Veteran, and the first node of a size-7
     * world is forced to the Ruin biome with no pour. TutorialManager.init runs before mc is
     * replaced, and start runs after the room is entered.
     */
    fun startTutorial(skipBrightnessAction: Boolean = false) {
        InputManager.inGame = false
        val screen = GameScreen().also { it.initialize() }
        TutorialManager.init()
        mc = ModelController()
        mc.town = RoomGenerator.createTownRoom()
        mc.diffiSetting = Difficulty.createDifficultySetting(Global.gameMode, Environment.EDifficulty.Veteran.level)
        mc.env.gameMode = Environment.EGameMode.Tutorial
        mc.env.showTips = false
        InGameTipManager.synchronizeTips(mc.env)
        val terrene = World(7)
        terrene.nodes[0][0]?.let {
            it.dungeonBiomeType = World.EDungeonBiomeType.Ruin
            it.pourType = Dungeon.DungeonInfo.EPourType.None
        }
        mc.world = terrene.also { mc.mainWorld = it }
        val playerParty = Party().also { party ->
            party.addMember(UnitModel.UnitTemplate.createUnit("Human/Adventurer/1/Male")!!, true)
            party.maxMana = 3; party.hirePoint = 4
            party.partyType = Party.EPartyType.Player
        }
        mc.playerParty = playerParty
        mc.setDungeon(DungeonFloorGenerator.createDungeon(1, terrene.nodes[0][0], mc.playerParty, Global.gameMode, limitedBiomeRandom = false, firstFloor = true))
        mc.playerParty?.onDungeonInit()
        vc.setStage(); vc.constructViews(mc)
        // Unlike the other modes, currentNode is set after the dungeon has been generated from the
        // same node.
        terrene.currentNode = terrene.nodes[0][0]
        game.setScreen(screen)
        setRoom(mc.currentRoom, Room.EArriveType.ENoMotion, false, fromDir = ModelDir.SOUTH, skipBrightness = skipBrightnessAction)
        TutorialManager.start()
    }

    /**
     * Thanks to &&, a failed loadGame skips the whole run block and returns false. saveIndex and
     * the HUD reset have already changed by then. Otherwise the block always ends with true, so
     * the result reports only whether the game and env files loaded.
     */
    fun loadAndContinue(index: Int, showTips: Boolean? = null): Boolean {
        Global.saveIndex = index
        hud?.resetHUD()
        val screen = GameScreen().also { it.initialize() }
        val loadSuccess = SaveManager.loadGame("dungeon$index.sav", "env$index.sav") && run {
            // A missing or unreadable outside save falls back to a fresh Outside instead of
            // failing the load.
            if (!SaveManager.loadOutside("outside$index.sav")) {Global.outside = Outside()}
            // backwardTask may re-save patched data; any exception it throws propagates out of
            // this method.
            backwardTask(mc); ac?.clearStats()
            // For a quest save without party.membersSelected, selections are created with the size
            // of the town's list. When the game was saved outside the town, party.membersTown is
            // rebuilt from the party's members plus the town's members. The town lists are then
            // cleared, so those members are held only by the party.
            if (mc.env.gameMode == Environment.EGameMode.Quest) {
                val town = mc.town; val party = mc.playerParty
                val members = town.members; val membersSelected = town.membersSelected
                if (party?.membersSelected == null) {
                    party?.initSelectedMembers(membersSelected.size)
                    if (mc.currentRoom != mc.town) {
                        party?.membersTown = Array<UnitModel>()
                        party?.membersTown?.addAll(party.members)
                        members.forEach { party?.membersTown?.add(it) }
                    }
                    membersSelected.clear(); members.clear()
                }
                party?.membersSelected?.let {
                    // Pads the selection list with nulls up to 16 slots. For example, size 10 gets
                    // 6 nulls; size 16 or more is left as is.
                    if (it.size < 16) for (j in 1..16 - it.size) it.add(null) }
            }
            mc.env.startCheckTime(); LogManager.beginLogging()
            // showTips overrides the saved value only when it is non-null; otherwise the env keeps
            // its stored setting.
            showTips?.also { mc.env.showTips = it }
            InGameTipManager.synchronizeTips(mc.env)
            mc.selectedModel
            // The stage, zoom, background and views are rebuilt for the restored current room
            // before the screen switch.
            vc.setStage(); vc.setZoom(); vc.setBackgroundColor(mc.currentRoom)
            vc.constructViews(mc); vc.createRoomView(mc.currentRoom)
            vc.setRoomView(mc.currentRoom?.view)
            WeatherManager.onSetRoom(mc.currentRoom)
            game.setScreen(screen)
            // Inspection and Battle both resume in ChooseCharState. Any meta state not listed
            // leaves gsm's state unchanged.
            when (mc.metaState) {
                Environment.EMetaState.RoomInit -> gsm?.currentState = RoomInitState
                Environment.EMetaState.Inspection, Environment.EMetaState.Battle -> gsm?.currentState = ChooseCharState
                Environment.EMetaState.PrePareBattle -> gsm?.currentState = PrepareBattleState
                Environment.EMetaState.Town -> gsm?.currentState = TownState
                else -> {}
            }
            hud?.update(); hud?.setUIPositionAccordingToMetaState(mc.metaState)
            // Input is enabled only on success; a failed load sets it false below.
            InputManager.inGame = true
            Settings.accountSetting?.saveIndexBefore = index
            Settings.writeAccountSetting()
            true
        }
        if (!loadSuccess) InputManager.inGame = false
        return loadSuccess
    }
    /**
     * Runs only when canContinue. Dead members are revived in the current room at half health and
     * their views resynced. Play then resumes from TurnInitState.
     */
    fun healAndRestart() {
        if (mc.env.canContinue()) {
            mc.playerParty?.members?.forEach {
                if (it.isDead) {
                    it.revive(mc.currentRoom)
                    it.healRatio(0.5f)
                    it.matchView()
                }
            }
            gsm?.currentState = TurnInitState; mc.resetCurrentParty()
            // A null lives count becomes -1 and is left alone, as is 0. For example, 2 becomes 1.
            var lives = mc.env.lives ?: -1
            if (lives > 0) mc.env.lives = (--lives)
        }
    }
    /**
     * With decreaseRetry false, the battle reloads without checking or spending a retry.
     */
    fun retry(decreaseRetry: Boolean = true) {
        if (!decreaseRetry || mc.env.canRetry()) {
            // retryLimit is read before loadBattle, so the count held before the reload is the one
            // decremented and written back. For example, 3 becomes 2 even if the reloaded env held
            // another value. Null becomes -1 and nothing changes.
            var retryLimit = mc.env.retryLimit ?: -1
            SaveManager.loadBattle(mc, index = saveIndex)
            if (decreaseRetry && retryLimit > 0) mc.env.retryLimit = (--retryLimit)
            // Saving the env and battle right after the reload makes the reduced retry count
            // persist.
            SaveManager.saveEnv(mc)
            SaveManager.saveBattle(mc, index = saveIndex)
        }
    }
    /**
     * The tutorial is ended first. A dungeon lost with gameOverIfLose only shows a message. A
     * quest battle opens the rewards window marked as a loss. Otherwise, during Battle every
     * player member dies in one parallel command and leaves a corpse. Outside a battle, nothing
     * else happens.
     */
    fun giveUpBattle() {
        TutorialManager.end()
        val dungeon = mc.currentDungeon
        val town = mc.town
        if (dungeon != null && dungeon.gameOverIfLose()) MessageManager.showBigMessage(bundle("cannot_give_up_when_game_over_message"))
        else {
            if (mc.env.isQuestBattle()) {
                Windows.battleRewardsWindow.playerWin = false
                Windows.battleRewardsWindow.open(GiveUpBattleAction(dungeon, town))
            } else if (mc.metaState == Environment.EMetaState.Battle) {
                val cp = CParallel()
                mc.playerParty?.members?.forEach { cp.addCommand(CDead(it, null, setCorpse = true)) }
                cm.runCommand(cp)
            }
        }
    }
    fun giveUpGame() { gameOver() }
    /**
     * The ranking entry is added or discarded, and rankings are saved only when both exist. The
     * slot's save and the start-battle file are then deleted before the game-over screen is shown.
     */
    fun gameOver() {
        val rankingElt = mc.env.getRankingElt()
        SaveManager.loadOrCreateRankingsIfNotExist()
        val rankings = Global.rankings
        if (rankings != null && rankingElt != null) {
            Global.rankings?.addOrDiscard(rankingElt)
            SaveManager.saveRankings(rankings)
        }
        vc.closeAllWindows(); SaveManager.deleteStartBattleFile(); SaveManager.deleteSaveFile(saveIndex)
        SoundManager.fadeOutAmbientMusic(); SoundManager.fadeOutMusic()
        mc.currentRoom?.view?.clear(); mc.currentRoom?.view?.remove()
        game.setScreen(GameOverScreen(game))
        ac?.addStat(Achievements.ACHSTAT.N_GAMEOVER)
    }
    /**
     * There are four outcomes for quest and non-quest fights alike. With retry and continue, the
     * window shows three buttons. With only one of them, it shows two. With neither, the state
     * goes straight to BattleEndState with no window. The last button always ends the battle. The
     * non-quest continue-only window is titled game_over; every other window uses defeat.
     */
    fun decideAfterLose() {
        val env = mc.env
        if (env.isQuestBattle()) {
            if (env.canRetry()) {
                if (env.canContinue())
                    GameOverState.confirmWindow.setAndOpenWindow(bundle("defeat"), bundle("continue_or_restart_battle_quest_message"), ::healAndRestart, ::retry, { gsm?.currentState = BattleEndState }, bundle("continue"), bundle("restart"), bundle("battle_end"), false)
                else GameOverState.confirmWindow.setAndOpenWindow(bundle("defeat"), bundle("restart_battle_quest_message"), ::retry, { gsm?.currentState = BattleEndState }, bundle("restart"), bundle("battle_end"), false)
            } else if (env.canContinue())
                GameOverState.confirmWindow.setAndOpenWindow(bundle("defeat"), bundle("continue_quest_message"), ::healAndRestart, { gsm?.currentState = BattleEndState }, bundle("continue"), bundle("abandon"), false)
            else gsm?.currentState = BattleEndState
        } else {
            if (env.canRetry()) {
                if (env.canContinue())
                    GameOverState.confirmWindow.setAndOpenWindow(bundle("defeat"), bundle("continue_or_restart_battle_message"), ::healAndRestart, ::retry, { gsm?.currentState = BattleEndState }, bundle("continue"), bundle("restart"), bundle("abandon"), false)
                else GameOverState.confirmWindow.setAndOpenWindow(bundle("defeat"), bundle("restart_battle_message"), ::retry, { gsm?.currentState = BattleEndState }, bundle("restart"), bundle("abandon"), false)
            } else if (env.canContinue())
                GameOverState.confirmWindow.setAndOpenWindow(bundle("game_over"), bundle("continue_message"), ::healAndRestart, { gsm?.currentState = BattleEndState }, bundle("continue"), bundle("abandon"), false)
            else gsm?.currentState = BattleEndState
        }
    }
    /**
     * This follows the same retry and continue branches as decideAfterLose. The abandon button
     * calls giveUpBattle for a quest and giveUpGame otherwise. When neither option remains, a
     * single non-closable button runs gameOver, except in a quest whose dungeon does not end the
     * game on loss, where it runs giveUpBattle.
     */
    fun decideAfterGameOver() {
        val env = mc.env
        if (env.isQuestBattle()) {
            if (env.canRetry()) {
                if (env.canContinue())
                    GameOverState.confirmWindow.setAndOpenWindow(bundle("battle_over"), bundle("continue_or_restart_battle_quest_message"), ::healAndRestart, ::retry, ::giveUpBattle, bundle("continue"), bundle("restart"), bundle("abandon"), false)
                else GameOverState.confirmWindow.setAndOpenWindow(bundle("battle_over"), bundle("restart_battle_quest_message"), ::retry, ::giveUpBattle, bundle("restart"), bundle("abandon"), false)
            } else if (env.canContinue())
                GameOverState.confirmWindow.setAndOpenWindow(bundle("battle_over"), bundle("continue_quest_message"), ::healAndRestart, ::giveUpBattle, bundle("continue"), bundle("abandon"), false)
            else {
                val ftToApply = if (mc.currentDungeon?.gameOverIfLose() == true) this::gameOver else this::giveUpBattle
                GameOverState.confirmWindow.setAndOpenWindow(bundle("battle_over"), null, ftToApply, closable = false)
            }
        } else {
            if (env.canRetry()) {
                if (env.canContinue())
                    GameOverState.confirmWindow.setAndOpenWindow(bundle("game_over"), bundle("continue_or_restart_battle_message"), ::healAndRestart, ::retry, ::giveUpGame, bundle("continue"), bundle("restart"), bundle("abandon"), false)
                else GameOverState.confirmWindow.setAndOpenWindow(bundle("game_over"), bundle("restart_battle_message"), ::retry, ::giveUpGame, bundle("restart"), bundle("abandon"), false)
            } else if (env.canContinue())
                GameOverState.confirmWindow.setAndOpenWindow(bundle("game_over"), bundle("continue_message"), ::healAndRestart, ::giveUpGame, bundle("continue"), bundle("abandon"), false)
            else {
                GameOverState.confirmWindow.setAndOpenWindow(bundle("game_over"), null, ::gameOver, closable = false)
            }
        }
    }
    /**
     * Unlocks the tavern only when the party has no defaultRace and the tavern is still locked,
     * and returns true only in that case. A null party also counts as having no defaultRace.
     */
    fun unlockTavern(mc: ModelController): Boolean {
        return if (mc.playerParty?.defaultRace == null && !mc.town.isUnlocked("tavern")) {
            mc.town.unlockBuilding("tavern"); true
        } else false
    }
    /**
     * Because of &&, addLCK is called only for party and town members that lack an LCK stat. The
     * result is true if any of those calls returned true.
     */
    fun addLckStats(mc: ModelController): Boolean {
        var someLckStatMissing = false
        mc.playerParty?.members?.forEach { if (it.getStat(EStat.LCK) == null && it.addLCK()) someLckStatMissing = true }
        mc.playerParty?.membersTown?.forEach { if (it.getStat(EStat.LCK) == null && it.addLCK()) someLckStatMissing = true }
        return someLckStatMissing
    }
    /**
     * Creates PlayerStats for envs that have none, and reports true only when it did.
     */
    fun addPartyStats(mc: ModelController): Boolean {
        return if (mc.env.playerStats == null) {
            mc.env.playerStats = Environment.PlayerStats()
            true
        } else false
    }
    // Fills in data missing from older saves and saves again if anything was added
    @Throws(IOException::class)
    fun backwardTask(mc: ModelController) {
        // Each check runs in its own statement, so every patch is applied even after an earlier
        // one reports a change. The save then happens at most once.
        var manipulate = false
        if (unlockTavern(mc)) manipulate = true
        if (addLckStats(mc)) manipulate = true
        if (addPartyStats(mc)) manipulate = true
        if (manipulate) {
            // Both saves write Global.mc, which matches the parameter when called from
            // loadAndContinue.
            SaveManager.saveGame(Global.mc)
            SaveManager.saveEnv(Global.mc)
        }
    }
}
