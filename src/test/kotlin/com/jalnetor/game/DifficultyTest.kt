/*
 * Plays through the standard-mode setup windows by firing touch events at their buttons. The
 * difficulty window picks a preset or custom setting, the party window starts the game, and the
 * opening scene is skipped before play is checked. Tests then inspect the resulting difficulty
 * amounts, generated world, corpses, gold and dungeon level, and compare settings with
 * isMoreDifficultThan. Others drive the win state through the ending, the unlock screen and the
 * town, then into the abyssal gate and on to its next floor. The wait helpers poll until commands
 * and window additions finish and a given state or window is reached, because UI changes complete
 * over later frames. Shared state that a test swaps is kept in fields and restored by the After
 * hook.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.GameWinState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.BattleStartConfirmAction
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.DifficultySelectionWindow
import com.jalnetor.game.UI.windows.EndingSceneWindow
import com.jalnetor.game.UI.windows.GameModifierWindow
import com.jalnetor.game.UI.windows.OpeningSceneWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Environment.EDifficulty
import com.jalnetor.game.model.buildings.AbyssalPortal
import com.jalnetor.game.model.devices.NextDungeonDoor
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameOverScreen
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.screens.UnlockScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The difficulty of a new game as its windows set it, the difficulty changed during a game, the
 * win with what it unlocks, and the abyssal gate that the win opens in town.
 */
class DifficultyTest {
    private fun tap(actor: Actor) = ConsoleTest.tap(actor)
    /**
     * Only a touchDown is fired, with no stage or position. That is enough for listeners that act
     * on the down event, unlike tap, which sends a full down and up at the actor's centre.
     */
    private fun press(actor: Actor) = actor.fire(InputEvent().apply { type = InputEvent.Type.touchDown })
    /**
     * A window counts as shown once it is the window controller's last window and no window is
     * still being added.
     */
    private fun shown(window: BaseWindow) = Headless.waitFor(30) { Global.vc.lastWindow == window && !BaseWindow.windowBeingAdded }
    /**
     * Settled means that no command runs or waits in the queue, the state machine is in the given
     * state, and no window is still being added.
     */
    private fun settle(state: GameState) = Headless.waitFor(60) {
        !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState == state && !BaseWindow.windowBeingAdded
    }
    /**
     * single fails the test if the window has no row, or more than one row, for the element name.
     */
    private fun selectBox(window: GameModifierWindow, name: String) =
        window.widgets.filterIsInstance<GameModifierWindow.DifficultyElementSelectBox>().single { it.eltName == name }.selectBox

    /**
     * Both fields hold values swapped out by a test so the After hook can restore them; null means
     * the test swapped nothing.
     */
    private var mpm: MetaProgressManager? = null
    private var longPress: Boolean? = null

    /** Buttons act on a tap rather than a hold, as the setting offers. */
    private fun noHold() {
        // The previous value is kept first so that backToTheMenu can put it back.
        longPress = Settings.setting!!.longPress
        Settings.setting!!.longPress = false
    }

    /** A meta progress as a first start makes it, with these entries unlocked. */
    private fun freshProgress(vararg unlocks: String) = Headless.game {
        // The current progress is kept for the After hook to restore and save. The fresh one
        // starts from initUnlock and adds only the listed entries.
        mpm = Global.mpm
        Global.mpm = MetaProgressManager().apply { initUnlock(); unlocks.forEach { unLock(it) } }
    }

    @After
    fun backToTheMenu() = Headless.game {
        // Runs after every test and is also called in the middle of one test.
        longPress?.let { Settings.setting!!.longPress = it }
        mpm?.let { Global.mpm = it; SaveManager.saveMetaProgress() }
        // Windows are closed before the screen changes. The last line sets a new MenuScreen only
        // if the main-menu call did not already reach one.
        Global.vc.closeAllWindows()
        (Global.game.screen as? GameScreen)?.goToMainMenu()
        if (Global.game.screen !is MenuScreen) Global.game.screen = MenuScreen()
    }

    /** The menu's standard mode opens the difficulty window for a dungeon game, here at its first level. */
    private fun difficultyWindow(): DifficultySelectionWindow {
        // The game started, and any window that its menu opens added.
        Headless.game {}
        // Waits until nothing is being added, so the mode window opens on a quiet window stack.
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        Headless.open { Windows.gameModeSelectWindow }
        // The difficulty window is taken from Windows in the same game call that pressed the
        // button.
        val w = Headless.game { press(Windows.gameModeSelectWindow.standardModeButton); Windows.difficultySelectionWindow }
        shown(w)
        // Steps back to Casual so each test starts from the same level, whatever the window last
        // showed.
        Headless.game { while (w.difficulty != EDifficulty.Casual) press(w.prevButton) }
        return w
    }

    /** The difficulty window's start (its warning to a first run accepted), the party window's start and the opening skipped. */
    private fun start(slot: Int = -1) {
        Headless.game { press(Windows.difficultySelectionWindow.startButton) }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // The confirm window is answered only if it is on top; its first button accepts the
        // warning.
        Headless.game { if (Global.vc.lastWindow == Windows.confirmWindow) press(Windows.confirmWindow.buttons.first()) }
        shown(Windows.partySelectionWindow)
        startParty(slot)
    }

    private fun startParty(slot: Int = -1) {
        Headless.game {
            val skip = Settings.setting!!.skipIntro
            // skipIntro is turned off for the start call so that the opening scene appears and can
            // be skipped through its own skip(). The user's setting is restored right after.
            Settings.setting!!.skipIntro = false
            Windows.partySelectionWindow.run { start(party!!, slot) }
            Settings.setting!!.skipIntro = skip
        }
        Headless.waitFor(30) { Global.vc.lastWindow is OpeningSceneWindow && !BaseWindow.windowBeingAdded }
        Headless.game { (Global.vc.lastWindow as OpeningSceneWindow).skip() }
        // Play begins in ChooseAbilityState once the opening is gone and the commands have
        // finished.
        settle(ChooseAbilityState)
    }

    @Test
    fun aCustomDifficultyEditedInItsWindowIsTheNewGamesDifficulty() {
        freshProgress("CustomDifficulty")
        val w = difficultyWindow()
        Headless.game {
            // With CustomDifficulty unlocked, three steps up from Casual reach Custom, and its
            // customize button is then attached to the window.
            repeat(3) { press(w.nextButton) }
            assertEquals(EDifficulty.Custom, w.difficulty)
            assertTrue(w.customizeButton.hasParent())
            press(w.customizeButton)
        }
        shown(Windows.customDifficultyWindow)
        Headless.game {
            // Torment's preset, which the custom setting starts from, gives no life.
            selectBox(Windows.customDifficultyWindow, "Continue").selectedIndex = 1
            // hideTable closes the custom window and keeps the edited setting for the start.
            Windows.customDifficultyWindow.hideTable()
        }
        start()
        Headless.game {
            assertEquals(EDifficulty.Custom, Global.mc.env.gameDifficulty)
            // The Continue box's index 1 gave an amount of 1, and the environment then allows
            // continuing.
            assertEquals(1, Difficulty.amount(Difficulty.EDifficultyElt.Continue))
            assertTrue(Global.mc.env.canContinue())
        }
    }

    @Test
    fun aFoesCorpseStaysOnCasualAndVanishesAtOnceOnTorment() {
        /** A game of the difficulty, its first creep battle started, and one foe killed there: whether its corpse lies in the room. */
        fun corpseStaysOn(difficulty: EDifficulty): Boolean {
            // Each call starts its own game from the menu; the backToTheMenu call between the two
            // calls returns to the menu so the second game starts fresh.
            val w = difficultyWindow()
            Headless.game { while (w.difficulty != difficulty) press(w.nextButton) }
            start()
            // Puts the party straight into the dungeon's first creep room instead of walking
            // there.
            Headless.game { Global.cm.runCommands(CSetRoom(Global.mc.currentDungeon!!.rooms.values.first { it.type == ERoomType.CREEP })) }
            settle(PrepareBattleState)
            Headless.game { BattleStartConfirmAction() }
            settle(ChooseCharState)
            // Kills the first foe with a death command that asks for a corpse. Whether that corpse
            // is still on the room afterwards is the result.
            val foe = Headless.game { Global.mc.currentRoom!!.primaryEnemyParty!!.members.first().also { Global.cm.runCommand(CDead(it, null, setCorpse = true)) } }
            Headless.waitFor(30) { !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() }
            return Headless.game { foe.corpse!!.onRoom }
        }
        // The presets' corpse time limits: 3 turns on Casual, 0 on Torment.
        assertTrue(corpseStaysOn(EDifficulty.Casual))
        // Called by hand between the two games, as the After hook is called between tests.
        backToTheMenu()
        assertFalse(corpseStaysOn(EDifficulty.Torment))
    }

    @Test
    fun customDifficultyIsOnlyReachedOnceUnlocked() {
        freshProgress()
        val w = difficultyWindow()
        Headless.game {
            repeat(4) { press(w.nextButton) }
            assertEquals(EDifficulty.Torment, w.difficulty)
            // Torment is the last level here, so the next button is hidden and only the
            // torment-level button remains.
            assertFalse(w.nextButton.isVisible)
            // No torment level is unlocked on a first start: the level stays at 0.
            press(w.nextTormentButton)
            assertEquals(0, w.tormentLevel)
        }
    }

    @Test
    fun aGameModifierChangesTheFloorsTheGeneratorMakes() {
        val w = difficultyWindow()
        Headless.game { press(w.gameModifierButton) }
        shown(Windows.gameModifierWindow)
        Headless.game {
            // One floor in place of the default three: an easier world, shown in the bonus colour.
            val row = selectBox(Windows.gameModifierWindow, "DungeonFloorSize").apply { selectedIndex = 0 }.parent as GameModifierWindow.DifficultyElementSelectBox
            // posiColor marks a change in the player's favour.
            assertEquals(Difficulty.posiColor, row.label.color)
            Windows.gameModifierWindow.hideTable()
        }
        start()
        // The world's size follows the chosen floor count.
        Headless.game { assertEquals(1, Global.mc.world!!.WORLD_SIZE) }
    }

    @Test
    fun aSavedDifficultyLoadsBackIntoTheWindow() {
        val w = difficultyWindow()
        Headless.game {
            // Casual steps up and any other level steps down until Veteran is reached.
            while (w.difficulty != EDifficulty.Veteran) press(if (w.difficulty == EDifficulty.Casual) w.nextButton else w.prevButton)
            // Retry 0 differs from the preset, so loading must bring back the edited amount and
            // not only the level.
            Global.mc.diffiSetting!!.set(Difficulty.EDifficultyElt.Retry, 0)
            // The stored file is deleted first so that the load below reads what this test saves.
            Gdx.files.local(SaveManager.userProfileDir + w.diffName).delete()
            press(w.saveDifficultyButton)
            // Stepping to Casual resets Retry to Casual's preset amount, as the two checks after
            // it show.
            press(w.prevButton)
            assertEquals(EDifficulty.Casual, w.difficulty)
            assertEquals(Difficulty.getPresetAmount(Environment.EGameMode.Dungeon, EDifficulty.Casual, 0, "Retry"), Difficulty.amount(Difficulty.EDifficultyElt.Retry))
            press(w.loadDifficultyButton)
            // Loading restores the window's level, the environment's difficulty and the edited
            // Retry amount.
            assertEquals(EDifficulty.Veteran, w.difficulty)
            assertEquals(EDifficulty.Veteran, Global.mc.env.gameDifficulty)
            assertEquals(0, Difficulty.amount(Difficulty.EDifficultyElt.Retry))
        }
    }

    @Test
    fun aCustomPartysHigherDifficultyStartPaysGoldAndStartsOnAHarderFloor() {
        freshProgress("CustomParty")
        difficultyWindow()
        Headless.game { Windows.difficultySelectionWindow.openPartySelectionWindow() }
        shown(Windows.partySelectionWindow)
        Headless.game {
            val window = Windows.partySelectionWindow
            // The party window's arrows turn to the custom party, which offers the harder start.
            repeat(window.parties.size) { if (!window.customParty) press(window.nextButton) }
            assertTrue(window.customParty)
            val party = window.party!!
            val gold = party.gold
            // Ticking the harder start gives the party 50 gold.
            tap(window.higherDifficultyStartCheckBox)
            assertTrue(window.higherDifficultyStartCheckBox.boxChecked)
            assertEquals(gold + 50, party.gold)
            // Taking it back costs the gold again, which the party must have.
            party.gold = 49
            // With only 49 gold the untick is refused and the box stays checked; the gold is then
            // set back to the ticked amount.
            tap(window.higherDifficultyStartCheckBox)
            assertTrue(window.higherDifficultyStartCheckBox.boxChecked)
            party.gold = gold + 50
        }
        startParty()
        Headless.game { assertEquals(4, Global.mc.currentDungeon!!.dungeonDifficulty) }
    }

    @Test
    fun theDifficultyChangedDuringAGameIsKeptOnApplyAndDroppedOnCancel() {
        freshProgress("CustomDifficulty")
        difficultyWindow()
        start()
        Headless.open { Windows.inGameMenuWindow }
        Headless.game { press(Windows.inGameMenuWindow.difficultyButton) }
        shown(Windows.difficultyInformationWindow)
        // A copy of the setting taken before any edit, for comparison after Cancel.
        val setting = Headless.game { Global.mc.diffiSetting!!.copy() }
        Headless.game {
            // press fires only a touchDown, so buttons that act on a hold need the long-press
            // setting off first.
            noHold()
            assertTrue(Windows.difficultyInformationWindow.customDifficultyButton.isVisible)
            press(Windows.difficultyInformationWindow.customDifficultyButton)
        }
        // The same in-game window object is reopened for the cancel case and the apply case.
        val w = Windows.inGameDifficultySelectionWindow
        // Turns Retry off in the window and leaves it through the button, confirmed.
        fun retryOffAndLeaveBy(button: () -> Actor) {
            shown(w)
            Headless.game {
                // Index 0 of the Retry box turns Retry off.
                selectBox(w, "Retry").selectedIndex = 0
                press(button())
            }
            shown(Windows.confirmWindow)
            Headless.game { press(Windows.confirmWindow.buttons.first()) }
            // The edit window counts as left once it is off the window stack and nothing is being
            // added.
            Headless.waitFor(30) { !BaseWindow.windowBeingAdded && !Global.vc.windowStack.contains(w) }
        }
        retryOffAndLeaveBy { w.cancelButton }
        Headless.game {
            // Cancel keeps every value of the copied setting, so Retry is still on.
            assertEquals(setting.values, Global.mc.diffiSetting!!.values)
            assertTrue(Difficulty.has(Difficulty.EDifficultyElt.Retry))
            press(Windows.difficultyInformationWindow.customDifficultyButton)
        }
        retryOffAndLeaveBy { w.applyButton }
        Headless.game {
            // Apply makes the game's difficulty Custom and keeps Retry off.
            assertEquals(EDifficulty.Custom, Global.mc.env.gameDifficulty)
            assertFalse(Difficulty.has(Difficulty.EDifficultyElt.Retry))
        }
    }

    @Test
    fun aSettingIsHarderOnlyWhenNoElementIsEasierAndOneIsHarder() = Headless.game {
        // The Veteran preset for dungeon mode is the baseline for every comparison below.
        val base = Difficulty.createDifficultySetting(Environment.EGameMode.Dungeon, EDifficulty.Veteran.level)
        // Retries help the player: turning them off is harder, turning them back on is not.
        val harder = base.copy().apply { setMoreDifficult("Retry") }
        assertEquals(0, harder.amount("Retry"))
        assertTrue(harder.isMoreDifficultThan(base))
        assertFalse(base.isMoreDifficultThan(harder))
        // A copy equal to its base is not harder: harder needs at least one element that is
        // harder.
        assertFalse(base.copy().isMoreDifficultThan(base))
        // One element harder and another easier is no harder.
        harder["TrapN"] = 0
        assertFalse(harder.isMoreDifficultThan(base))
        // A penalty at its last value stays there, and the abyssal gate offers it no more.
        harder.setMoreDifficult("EnvHazard")
        // EnvHazard was already at its last value, so setMoreDifficult left it at 1.
        assertEquals(1, harder.amount("EnvHazard"))
        // TrapN, lowered to 0 above, can still be raised, so the gate offers it; EnvHazard cannot
        // be raised.
        harder.getAvailableNewAbyssalPenalty().let { assertTrue(it.contains("TrapN")); assertFalse(it.contains("EnvHazard")) }
    }

    @Test
    fun aWinOnTormentShowsTheEndingUnlocksTheNextTormentLevelCountsTheRunsSoulsAndIsContinuedInTown() {
        freshProgress()
        val w = difficultyWindow()
        Headless.game { while (w.difficulty != EDifficulty.Torment) press(w.nextButton) }
        // An empty slot is reserved so that the won game is saved and can be continued; the test
        // deletes it at the end.
        val slot = Headless.game { GameSessionManager.getEmptySaveSlot()!! }
        start(slot)
        // The state that the final boss's defeat reaches.
        Headless.game { Global.mc.playerParty!!.totalSoul = 3; Global.gsm!!.currentState = GameWinState }
        // The win switches to GameOverScreen with the ending scene on top.
        Headless.waitFor(30) { Global.game.screen is GameOverScreen && Global.vc.lastWindow is EndingSceneWindow && !BaseWindow.windowBeingAdded }
        Headless.game {
            // A Torment win unlocks torment level 1 and the custom difficulty.
            assertEquals(1, Global.mpm!!.getMaxTormentLevelUnlocked())
            assertTrue(Global.mpm!!.isUnlocked("CustomDifficulty"))
            (Global.vc.lastWindow as EndingSceneWindow).skip()
        }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // Accepting leads to the UnlockScreen. Progress was fresh, so the total soul score equals
        // this run's 3.
        Headless.game { press((Global.game.screen as GameOverScreen).acceptButton) }
        Headless.game {
            val screen = Global.game.screen as UnlockScreen
            assertEquals(3, Global.mpm!!.totalSoulScore)
            press(screen.button)
            // The won game is kept: the menu continues it in town, where the abyssal portal stands open.
            (Global.game.screen as MenuScreen).continueButton.pressButton(true)
            // Continuing the kept game lands in town.
            assertSame(TownState, Global.gsm?.currentState)
            assertTrue(Global.mc.town.buildings.any { it is AbyssalPortal && it.opened })
            assertEquals(Environment.EGameMode.AbyssalGate, Global.mc.diffiSetting!!.gameMode)
            // Removes the save that this test created.
            SaveManager.deleteSaveFile(slot)
        }
    }

    @Test
    fun theAbyssalPortalOpenedByTheWinStartsTheGateOnceItsDifficultyIsRaised() {
        difficultyWindow()
        start()
        // Opens the gate and sends the party to town directly, as the win does.
        Headless.game { GameWinState.openAbyssalGateAndSetTown() }
        settle(TownState)
        val portal = Headless.game {
            noHold()
            Global.vc.closeAllWindows()
            // Activating the portal with the party leader opens the gate's entrance window.
            Global.mc.town.buildings.single { it is AbyssalPortal }.also { it.onActivated(Global.mc.playerParty!!.leader) }
        }
        shown(Windows.abyssalGateEntranceWindow)
        Headless.game { press(Windows.abyssalGateEntranceWindow.proceedButton) }
        val w = Windows.abyssalDifficultyWindow
        shown(w)
        val dungeon = Headless.game {
            // As hard as before: the gate stays shut.
            press(w.proceedButton)
            // With the setting unchanged, proceed leaves the difficulty window on top and the mode
            // stays Dungeon.
            assertSame(w, Global.vc.lastWindow)
            assertEquals(Environment.EGameMode.Dungeon, Global.mc.env.gameMode)
            // The allies' defense limit, from infinite down to 0.
            selectBox(w, "AllyDefStatLimit").selectedIndex = 0
            // The current dungeon is read before proceed so it can be compared with the gate's
            // dungeon.
            Global.mc.currentDungeon.also { press(w.proceedButton) }
        }
        shown(Windows.abyssalPenaltyWindow)
        Headless.game {
            assertEquals(Environment.EGameMode.AbyssalGate, Global.mc.env.gameMode)
            assertNotSame(dungeon, Global.mc.currentDungeon)
            // The gate replaces the dungeon and becomes the world.
            assertSame(Global.mc.abyssalGate, Global.mc.world)
            assertEquals(0, Difficulty.amount(Difficulty.EDifficultyElt.AllyDefStatLimit))
            // The penalties of the gate's depth: the allies' and the enemies' stat perks.
            assertTrue(Windows.abyssalPenaltyWindow.allyPenaltyTable.hasChildren() && Windows.abyssalPenaltyWindow.enemyAdvantageTable.hasChildren())
            // The portal object taken before entering the gate is still opened.
            assertTrue((portal as AbyssalPortal).opened)
        }
    }

    @Test
    fun theGatesEndRoomLeadsToItsNextFloorWithItsPenalties() {
        difficultyWindow()
        start()
        // The gate as its difficulty window's proceed starts it.
        Headless.game { Global.mc.createAndInitAbyssalGate(Global.mc.world!!.worldDifficulty, 12) }
        shown(Windows.abyssalPenaltyWindow)
        val (dungeon, level) = Headless.game {
            // Hides the penalty window and moves the party to the dungeon's end room. The dungeon
            // and the world level are kept for comparison after the door.
            Windows.abyssalPenaltyWindow.hideTable()
            Global.cm.runCommands(CSetRoom(Global.mc.currentDungeon!!.rooms.values.first { it.type == ERoomType.END }))
            Global.mc.currentDungeon to Global.mc.world!!.worldNodeLevel
        }
        settle(ChooseAbilityState)
        Headless.game {
            val leader = Global.mc.playerParty!!.leader!!
            // single fails unless exactly one door floor holds a NextDungeonDoor.
            val door = Global.mc.currentRoom!!.doorFloors.single { it?.deviceOnFloor is NextDungeonDoor }!!
            // The leader's move onto the door's floor leads to the next floor.
            Global.cm.runAbility(leader.moveAbility!!, leader, door)
        }
        shown(Windows.abyssalPenaltyWindow)
        Headless.game {
            assertEquals(Environment.EGameMode.AbyssalGate, Global.mc.env.gameMode)
            assertNotSame(dungeon, Global.mc.currentDungeon)
            // The next floor is one world level deeper, starts in its START room and shows the
            // penalty window again.
            assertEquals(level + 1, Global.mc.world!!.worldNodeLevel)
            assertEquals(ERoomType.START, Global.mc.currentRoom!!.type)
        }
    }
}
