/*
 * Drives the game headless through its tutorial and in-game tips. It checks how TutorialManager
 * steps through its entries and how the player's keys, map clicks and window taps move each entry
 * on. Work that touches game state runs inside Headless.game, and Headless.waitFor blocks until
 * its condition holds. Most tests begin with start(), which opens the tutorial from the menu's
 * button. backToTheMenu then runs after each test, so the next test starts from the menu again.
 * Keys go through press, which sends the key bound to an input to the UI stage, so the tests
 * follow the same input path as the player.
 */
package com.jalnetor.game

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.DungeonAngelStatue
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.tutorials.TutorialBattle1
import com.jalnetor.game.tutorials.TutorialPortalToTown
import com.jalnetor.game.tutorials.TutorialTown
import com.jalnetor.game.tutorials.TutorialUseItem
import com.jalnetor.game.view.FloorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tutorial, started from the menu and moved on by the player's keys, its skip, redo and end. */
class TutorialTest {
    /**
     * A getter rather than a stored value, so each use reads the manager's current text box.
     */
    private val box get() = TutorialManager.tutorialTextBox

    /** The tutorial from the menu's button, as far as its first text waiting for the player. */
    private fun start() {
        Headless.game {
            // A new MenuScreen is set only when another screen is shown, so a test that follows
            // one ending elsewhere still starts from the menu.
            if (Global.game.screen !is MenuScreen) Global.game.setScreen(MenuScreen())
            ConsoleTest.tap((Global.game.screen as MenuScreen).tutorialButton)
        }
        // Start counts as done only once the manager reports started, the box waits on its
        // continue button and no command is running. Checks made earlier would see the intro still
        // being set up.
        Headless.waitFor(20) { TutorialManager.isStarted && box.continueButton.isVisible && !Global.cm.cmRunning }
    }

    /** Presses the key that the player's bindings give the input. */
    private fun press(input: GameInput) = Headless.game {
        // The first binding whose value is the input gives the key; first throws if no key is
        // bound to it. Down then up makes one full press.
        val code = InputManager.keyMapping.inGameMapping.entries.first { it.value == input }.key
        Global.ui_stage.keyDown(code)
        Global.ui_stage.keyUp(code)
    }

    /** The pointer over the room's tile, then the select key, as a click on the map. */
    private fun click(x: Int, y: Int) {
        // Both !! throw when there is no room or no tile at (x, y), and the cast fails if the
        // tile's view is not a FloorView. SELECT then acts on the floor under the cursor.
        Headless.game { Global.vc.setFloorOnCursor(Global.mc.currentRoom!!.get(x, y)!!.view as FloorView) }
        press(GameInput.SELECT)
    }

    @After
    fun backToTheMenu() {
        Headless.game {
            // Every entry's run ends with the test, those that a test jumped past too.
            TutorialManager.entries.forEach { it.job?.cancel() }
            // Ending the manager does not hide the box, so the next line hides it by hand.
            TutorialManager.end()
            box.isVisible = false
            // Windows left open by a test would otherwise still be on the stack when the next test
            // starts.
            Global.vc.closeAllWindows()
            (Global.game.screen as? GameScreen)?.goToMainMenu()
        }
    }

    @Test
    fun theMenusTutorialStartsTheIntroAndThePlayersKeyMovesItOnToTheControls() {
        start()
        Headless.game {
            assertEquals(0, TutorialManager.entryIndex)
            // After start the manager sits on entry 0, and its title is the translated intro
            // title.
            assertEquals(I18NManager.getBundle("tut_intro_title"), box.titleLabel.text.toString())
        }
        // The first text is kept so the wait below can tell when the box shows a different one.
        val first = Headless.game { box.textLabel.text.toString() }
        press(GameInput.END)
        Headless.waitFor(5) { box.textLabel.text.toString() != first && box.continueButton.isVisible }
        // The second END reaches the entry's last text, where the next-entry button replaces
        // continue and the entry counts as completed.
        press(GameInput.END)
        Headless.waitFor(5) { box.nextEntryButton.isVisible }
        assertTrue(Headless.game { TutorialManager.currentEntry!!.isCompleted })
        // A third END leaves the completed entry for entry 1, whose title is the input one.
        press(GameInput.END)
        Headless.waitFor(5) { TutorialManager.entryIndex == 1 }
        Headless.game { assertEquals(I18NManager.getBundle("tut_input_title"), box.titleLabel.text.toString()) }
    }

    @Test
    fun whileATextWaitsOnlyMenuAndMoveInputsPassAndUndoIsRefused() {
        start()
        Headless.game {
            // While a text waits, input is locked: INVENTORY and undo are refused, CANCEL passes.
            assertTrue(TutorialManager.lockInput)
            assertFalse(TutorialManager.onInputReceived(GameInput.INVENTORY))
            assertFalse(TutorialManager.onUndo())
            assertTrue(TutorialManager.onInputReceived(GameInput.CANCEL))
            // The intro itself takes no input once it lets the player act.
            TutorialManager.continueEntry()
            // Once continued, the lock is off, yet ZOOMIN is still refused by the intro.
            assertFalse(TutorialManager.lockInput)
            assertFalse(TutorialManager.onInputReceived(GameInput.ZOOMIN))
        }
    }

    @Test
    fun redoRebuildsTheStartRoomWithThePartySkipGoesToTheNextHeadEntryAndRedoBackToIt() {
        start()
        Headless.game {
            // Redo on entry 0 rebuilds the start room; the party's first member must stand on one
            // of its floors and the game must not be over.
            TutorialManager.reDo()
            val unit = Global.mc.playerParty!!.members.first()
            assertTrue(Global.mc.currentRoom!!.floors.values.any { it?.content == unit })
            assertNotSame(GameOverState, Global.gsm?.currentState)
            // From entry 0, skip lands on index 1; from tut_phase it lands on tut_move, so skip
            // may pass over entries that sit between head entries.
            TutorialManager.skip()
            assertEquals(1, TutorialManager.entryIndex)
            TutorialManager.setNext()
            assertEquals("tut_phase", TutorialManager.currentEntry!!.name)
            TutorialManager.skip()
            assertEquals("tut_move", TutorialManager.currentEntry!!.name)
            TutorialManager.setNext()
            // Redo after setNext goes back to tut_move and leaves the tutorial running.
            TutorialManager.reDo()
            assertEquals("tut_move", TutorialManager.currentEntry!!.name)
            assertTrue(TutorialManager.isRunning)
        }
    }

    @Test
    fun passingTheLastEntryEndsTheTutorialAndItsMessageLeadsBackToTheMenu() {
        start()
        Headless.game {
            // Index set to the last entry, so the skip below goes past the end.
            TutorialManager.entryIndex = TutorialManager.entries.size - 1
            TutorialManager.skip()
            assertFalse(TutorialManager.isRunning)
            assertFalse(box.isVisible)
        }
        Headless.waitFor(5) { Windows.confirmWindow.hasParent() }
        // The confirm window's first button is the one expected to lead back to the menu screen.
        Headless.game { ConsoleTest.tap(Windows.confirmWindow.buttons.first()) }
        Headless.waitFor(5) { Global.game.screen is MenuScreen }
    }

    @Test
    fun anInGameTipShowsOnceAndThePlayersKeysTakeItToItsEnd() {
        // The tips need a running game, which the skirmish sets up.
        GameTest.skirmish()
        Headless.game {
            // Tips turned on, synchronized with the environment and queued at room init. runTips
            // starts "init", and the environment marks it shown at once.
            InGameTipManager.showTips(true)
            InGameTipManager.synchronizeTips(Global.mc.env)
            InGameTipManager.onRoomInit()
            InGameTipManager.runTips()
            assertTrue(InGameTipManager.isRunning)
            assertEquals("init", InGameTipManager.currentEntry!!.keyword)
            assertTrue(Global.mc.env.hasShownOnTip("init"))
        }
        // The finally turns tips off again even when a check fails, so later tests do not meet
        // tips.
        try {
            Headless.waitFor(5) { InGameTipManager.continueButton.isVisible }
            press(GameInput.END)
            Headless.waitFor(5) { InGameTipManager.nextEntryButton.isVisible }
            press(GameInput.END)
            // Two END presses take the single tip through its text to its end, and the queue is
            // then empty.
            Headless.waitFor(5) { !InGameTipManager.isRunning }
            Headless.game {
                assertTrue(InGameTipManager.entries.isEmpty())
                // A tip once shown is not queued again.
                InGameTipManager.synchronizeTips(Global.mc.env)
                InGameTipManager.onRoomInit()
                assertTrue(InGameTipManager.entries.isEmpty())
            }
        } finally {
            Headless.game { InGameTipManager.showTips(false) }
        }
    }

    @Test
    fun theItemsEntryDoneAsItAsksHealsTheLeaderWithThePotionChosenFromTheQuickSlot() {
        start()
        val entry = Headless.game {
            // The index sits one before the items entry so setNext lands on it: with
            // TutorialUseItem at index 7, entryIndex becomes 6 and setNext moves to 7.
            TutorialManager.entryIndex = TutorialManager.entries.indexOfFirst { it is TutorialUseItem } - 1
            TutorialManager.setNext()
            // As the entries before leave the party: the potion picked up, the leader hurt on the trap.
            val party = Global.mc.playerParty!!
            party.inventory.set(UnitGenerator.createItem("healing_potion"))
            Global.hud!!.setQuickSlots(party)
            // HP set to 5 so the heal shows later as HP above 5.
            party.leader!!.setHP(5)
            TutorialManager.currentEntry!!
        }
        Headless.waitFor(5) { Global.mc.selectedModel == Global.mc.playerParty!!.leader }
        press(GameInput.OPEN_PIE_MENU)
        val pie = Headless.game { Global.hud!!.pieMenu }
        // At most 16 turns of the pie menu, each skipped once the selected skill is
        // quickslot_item; the second OPEN_PIE_MENU then picks that skill.
        for (i in 0 until 16) if (Headless.game { pie.getSkill()?.name } != "quickslot_item") press(GameInput.ROTATER)
        press(GameInput.OPEN_PIE_MENU)
        Headless.waitFor(5) { Global.vc.windowStack.contains(Windows.useInventoryPresenter) && !BaseWindow.windowBeingAdded }
        Headless.game {
            // The window acts on the slot under the pointer: the pointer over the potion, then a tap.
            val potion = Windows.useInventoryPresenter.slotPresenters.first { it.slot?.itemModel?.name == "healing_potion" }
            // An enter event with pointer -1 puts the pointer over the slot, as the window
            // expects, before the tap.
            potion.fire(InputEvent().apply { type = InputEvent.Type.enter; stage = potion.stage; pointer = -1 })
            ConsoleTest.tap(potion)
        }
        Headless.waitFor(5) { Global.gsm?.currentState == ChooseTargetState }
        // A click on the leader's tile.
        Headless.game {
            val f = Global.mc.playerParty!!.leader!!.floor()!!
            Global.vc.setFloorOnCursor(f.view as FloorView)
            // touchedPos and a cleared clickProcessed stand for a real click, and SELECT goes
            // straight to the state machine instead of through the stage.
            Global.mc.touchedPos.xx = f.pos.xx
            Global.mc.touchedPos.yy = f.pos.yy
            Global.vc.clickProcessed = false
            Global.gsm!!.onButtonUp(GameInput.SELECT)
        }
        Headless.waitFor(10) { entry.isCompleted }
        Headless.game {
            assertTrue(Global.mc.playerParty!!.leader!![EStat.HP] > 5)
            // The potion must be used up, so no slot still holds one.
            assertTrue(Global.mc.playerParty!!.inventory.slots!!.none { it?.itemModel?.name == "healing_potion" })
        }
    }

    @Test
    fun theBattleEntryDoneAsItAsksMovesTheMarkedThirdMemberAndItsAttackOnTheFoeCompletesIt() {
        start()
        // The battle entry is found by its type, not by its index.
        val entry = Headless.game { TutorialManager.entries.first { it is TutorialBattle1 } as TutorialBattle1 }
        // As the window that lists the entries picks one.
        Headless.game { TutorialManager.skipTo(entry) }
        // Each text that waits for the player, and the key that moves it on.
        fun goOnFrom(key: String) {
            // Each step waits until the continue button shows a text containing the given bundle,
            // then sends END.
            Headless.waitFor(30) { box.continueButton.isVisible && box.textLabel.text.contains(I18NManager.getBundle(key)) }
            press(GameInput.END)
        }
        goOnFrom("tut_battle0")
        goOnFrom("tut_battle1")
        Headless.waitFor(5) { entry.state == "hover" }
        // The third party member and the unit on tile (1, 2); the cast throws if that tile holds
        // anything else.
        val (member, foe) = Headless.game { Global.mc.playerParty!!.members[2] to Global.mc.currentRoom!!.get(1, 2)!!.content as UnitModel }
        // The entry's marked character must be that third member.
        assertEquals(member, entry.aChar)
        click(member.xx, member.yy)
        goOnFrom("tut_battle4")
        Headless.waitFor(5) { entry.state == "move" }
        // The move goes to tile (1, 1), and the attack later targets the foe on (1, 2).
        click(1, 1)
        goOnFrom("tut_battle6")
        goOnFrom("tut_battle7")
        Headless.waitFor(5) { entry.state == "attack" && entry.enemy == foe }
        click(1, 2)
        Headless.waitFor(10) { entry.isCompleted }
        Headless.game {
            assertTrue(entry.attacked)
            assertTrue(foe.isDead)
            // The member must end on (1, 1), the tile it was moved to.
            assertEquals(Global.mc.currentRoom!!.get(1, 1), member.floor())
        }
    }

    @Test
    fun thePortalEntryDoneAsItAsksBringsTheAdventurerThroughTheEndRoomAndThePortalToTheTown() {
        start()
        val entry = Headless.game {
            // The intro's run ends first, as the Skip button ends it.
            TutorialManager.clearEntry()
            TutorialManager.entryIndex = TutorialManager.entries.indexOfFirst { it is TutorialPortalToTown } - 1
            // As the Skip button lands on it: the end room restored, then the entry started.
            TutorialManager.skip()
            TutorialManager.currentEntry as TutorialPortalToTown
        }
        // Settled means no command running, an empty command queue and the game back in
        // ChooseAbilityState.
        fun settled() = !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState == ChooseAbilityState
        // The floor is resolved on the game's side only after the game has settled. The call with
        // two Ints goes to the class's click, not back into this one.
        fun click(at: () -> FloorModel) {
            Headless.waitFor(10) { settled() && !BaseWindow.windowBeingAdded }
            val f = Headless.game(at)
            click(f.xx, f.yy)
        }
        fun room() = Global.mc.currentRoom!!
        // The entry must be in move_treasure with a unit selected before any click counts.
        Headless.waitFor(10) { entry.isState("move_treasure") && Global.mc.selectedModel != null }
        // As the box says: the chest opened from beside it, then the step onto its tile.
        click { room()[2, 3]!! }
        Headless.waitFor(10) { entry.isState("pickup_treasure") }
        // The chest on (3, 3) is opened from (2, 3), then cleared, then walked onto.
        click { room()[3, 3]!! }
        Headless.waitFor(10) { room()[3, 3]!!.content == null }
        click { room()[3, 3]!! }
        Headless.waitFor(10) { box.continueButton.isVisible && I18NManager.getBundle("tut_portal6") in box.textLabel.text.toString() }
        // The continue button is tapped here rather than pressing END.
        Headless.game { ConsoleTest.tap(box.continueButton) }
        Headless.waitFor(10) { entry.isState("angel") }
        // The angel statue's blessing taken: the party healed, the statue breaks and the door to the portal room opens.
        val leader = Headless.game { Global.mc.playerParty!!.leader!!.also { it.setHP(5) } }
        click { room().floors.values().first { it.content is DungeonAngelStatue } }
        Headless.waitFor(10) { Global.vc.lastWindow == Windows.questPresenter && !BaseWindow.windowBeingAdded }
        // The heal is picked by its choice node's infoName, not by its place in the list.
        Headless.game { ConsoleTest.tap(Windows.questPresenter.choices.first { it.node?.infoName == "choice_heal" }) }
        Headless.waitFor(10) { entry.isState("move_to_portal_room") && leader[EStat.HP] == leader[EStat.MAXHP] }
        // Only the door is marked now, not the statue that was used.
        Headless.game { assertEquals(listOf<Any?>(entry.portalRoomDoor), TutorialManager.tutorialMarkers.filter { it.modelToPoint != null }.map { it.modelToPoint }) }
        // The quest window is closed before the door click, or it would still be open over the
        // map.
        Headless.game { ConsoleTest.tap(Windows.questPresenter.closeButton) }
        click { entry.portalRoomDoor!! }
        // Identity with the dungeon's base room shows the party passed the door into it.
        Headless.waitFor(20) { entry.isState("move_to_portal") && room() === Global.mc.currentDungeon!!.baseRoom }
        click { room()[3, 3]!! }
        // Stepping onto (3, 3) completes the entry and leaves the game in TownState, with the town
        // entry next.
        Headless.waitFor(20) { entry.isCompleted && Global.gsm?.currentState == TownState }
        Headless.game { assertTrue(TutorialManager.currentEntry is TutorialTown) }
    }
}
