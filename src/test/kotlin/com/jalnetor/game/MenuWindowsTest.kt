/*
 * Drives the windows that the main menu opens by tapping their buttons in the headless game, then
 * checks the state each window leaves behind. All reads and taps of game objects go through
 * Headless.game. After any tap that opens or closes a window, settle waits until no window is
 * being added before the window stack is checked. The @After hook closes every window so each test
 * starts on an empty stack. Tests that change state kept across tests, such as a created mod, the
 * key bindings or the chosen difficulty, undo it in finally blocks or by stepping back.
 */
package com.jalnetor.game

import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.UI.KeyBindingButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.CrawlPediaWindow
import com.jalnetor.game.UI.windows.SettingsWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The windows that the main menu opens: the mods, the CrawlPedia, the credits, the key bindings and the difficulty. */
class MenuWindowsTest {
    private fun tap(a: Actor) = ConsoleTest.tap(a)
    /**
     * Waits, with the limit of 30 given to Headless.waitFor, until BaseWindow no longer reports a
     * window being added, so a check of the stack sees the finished addition.
     */
    private fun settle() = Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
    private fun onStack(w: BaseWindow) = Headless.game { Global.vc.windowStack.contains(w) }

    /**
     * Returns the menu screen from whichever screen is showing: a game screen goes back through
     * its own main menu route, and any other screen is replaced by a new MenuScreen.
     */
    private fun menu() = Headless.game {
        (Global.game.screen as? GameScreen)?.goToMainMenu()
        // Covers both a screen that is not a GameScreen and a goToMainMenu that did not leave a
        // MenuScreen; an existing MenuScreen is kept as it is.
        if (Global.game.screen !is MenuScreen) Global.game.setScreen(MenuScreen())
        Global.game.screen as MenuScreen
    }

    /** Applies the mods chosen and waits until the game has reloaded to its menu. */
    private fun applyAndReload(apply: () -> Unit) {
        Headless.game(apply)
        // A reload gets a limit of 60, twice settle's, before the menu screen must be back.
        Headless.waitFor(60) { Global.game.screen is MenuScreen }
        settle()
        // A mod that fails to load opens its error in the text box window.
        assertFalse(onStack(Windows.textBoxWindow))
    }

    @After
    fun closeWindows() {
        Headless.game { Global.vc.closeAllWindows() }
        settle()
    }

    @Test
    fun aModMadeInTheModsWindowIsAddedAppliedWithItsClassAndRemovedAgain() {
        val window = Windows.modWindow
        Headless.open { window }
        Headless.game { tap(window.createModButton) }
        settle()
        Headless.game {
            val create = Windows.modCreateWindow
            create.modNameTextBox.text = "Test Mod"
            create.folderNameTextBox.text = "test_mod"
            // A tap toggles the box, so it is tapped only while unchecked; this way unitClass ends
            // up set whatever the window's default is.
            if (!create.unitClass) tap(create.unitClassCheckBox)
            tap(create.createButton)
        }
        settle()
        // The finally block removes the mod even when an assertion fails, so later tests don't
        // start with it on disk or in the settings.
        try {
            Headless.game {
                assertTrue(ModManager.possibleMods.contains("test_mod"))
                tap(window.modButtons.first { it.folderName == "test_mod" })
                tap(window.enableOrDisableModButton)
                // An exact one-element list is expected, so this holds only while no other mod is
                // selected.
                assertEquals(listOf("test_mod"), ModManager.mods)
                assertTrue(window.modButtons.any { it.folderName == "test_mod" && it.isDescendantOf(window.appliedModTable) })
            }
            applyAndReload { tap(window.applyModButton) }
            Headless.game {
                assertEquals(listOf("test_mod"), Settings.setting!!.mods!!.toList())
                // The class named after the folder exists only because the unit class box was
                // ticked when the mod was created.
                assertTrue(Global.assets.unitClassMap.containsKey("test_mod_Class0"))
            }
        } finally {
            applyAndReload {
                // The selection is rebuilt from the saved settings first; selecting test_mod again
                // then deselects it, as the empty mod list checked below confirms.
                ModManager.getModsFromSetting()
                ModManager.selectOrDeselectMod("test_mod")
                ModManager.applySelectedMods()
            }
            // The folder is deleted only after the reload, so the mod is no longer applied when
            // its files go.
            Headless.game { ModManager.deleteLocalMod("test_mod") }
        }
        Headless.game {
            assertTrue(Settings.setting!!.mods!!.isEmpty())
            assertFalse(Global.assets.unitClassMap.containsKey("test_mod_Class0"))
        }
    }

    @Test
    fun theCrawlPediaFromTheMenuTurnsThroughEveryTabAndSearchesItsList() {
        tap(menu().gameInfoButton)
        settle()
        val pedia = Windows.crawlPediaWindow
        assertTrue(onStack(pedia))
        Headless.game {
            // The stats tab names each stat by its words.
            assertEquals(EStat.ATTACK_STAT.getName(), pedia.statButtons.first().nameLabel.text.toString())
            val start = pedia.uiType
            // One forward shift per UIType value goes all the way round, so the tab ends where it
            // started.
            repeat(CrawlPediaWindow.UIType.values().size) { pedia.shiftUI(true) }
            assertEquals(start, pedia.uiType)
            pedia.shiftUI(false)
            // One step back wraps with a modulus of 9. For example, start ordinal 0 gives (0 + 8)
            // % 9 = 8, the last tab, and ordinal 3 gives 2.
            assertEquals(CrawlPediaWindow.UIType.values()[(start.ordinal + 8) % 9], pedia.uiType)
            pedia.setWindowType(CrawlPediaWindow.UIType.EClass)
            pedia.searchBar.search("no such entry at all")
            // A search that matches nothing leaves keyFound null rather than an empty list.
            assertEquals(null, pedia.searchBar.keyFound)
        }
    }

    @Test
    fun theCrawlPediasSearchFieldHoveredClickedAndTypedIntoFindsItsEntries() {
        tap(menu().gameInfoButton)
        settle()
        val bar = Windows.crawlPediaWindow.searchBar
        Headless.game { Windows.crawlPediaWindow.setWindowType(CrawlPediaWindow.UIType.EClass) }
        // The centre of the field is converted from local to stage to screen coordinates, because
        // the stage's input methods below take screen coordinates.
        val at = Headless.game { bar.textField.run { stage.stageToScreenCoordinates(localToStageCoordinates(Vector2(width / 2, height / 2))) } }
        val stage = bar.textField.stage
        // Hovered, the field draws its focused background on the frames that follow.
        Headless.game { stage.mouseMoved(at.x.toInt(), at.y.toInt()) }
        // A full touch down and up at that point gives the field keyboard focus, which is asserted
        // before typing.
        Headless.game { stage.touchDown(at.x.toInt(), at.y.toInt(), 0, Input.Buttons.LEFT) }
        Headless.game { stage.touchUp(at.x.toInt(), at.y.toInt(), 0, Input.Buttons.LEFT) }
        Headless.game {
            assertTrue(bar.textField.hasKeyboardFocus())
            "Knight".forEach { stage.keyTyped(it) }
            assertEquals("Knight", bar.textField.text)
            tap(bar.searchButton)
            val found = bar.keyFound!!
            // Every key found contains the lowercase "knight", although "Knight" was typed.
            assertTrue(found.isNotEmpty() && found.all { it.contains("knight") })
            // The counter shows the first match out of all of them, for example "1/3" when three
            // keys are found.
            assertEquals("1/${found.size}", bar.searchNumberLabel.text.toString())
        }
    }

    @Test
    fun theCreditsShowTheirTextAndCloseOnAccept() {
        val menu = menu()
        Headless.game { tap(menu.creditsButton) }
        settle()
        val credits = Windows.creditsWindow
        assertTrue(onStack(credits))
        Headless.game {
            assertEquals(Global.assets.credits, credits.infoLabel.text.toString())
            // The emptiness check keeps the equality above from passing with two empty strings.
            assertTrue(credits.infoLabel.text.isNotEmpty())
            tap(credits.acceptButton)
        }
        Headless.waitFor(5) { !Global.vc.windowStack.contains(credits) }
    }

    @Test
    fun aKeyBindingButtonTakesTheNextKeyPressedForItsInput() {
        // The current bindings are written first so that readKeyBinding in finally restores them
        // after F9 has been bound.
        Headless.game { Settings.writeKeyBinding() }
        Headless.open { Windows.settingsWindow }
        Headless.game { Windows.settingsWindow.setTab(SettingsWindow.ETab.Keys) }
        try {
            Headless.game {
                // Of the window's actors, this takes the in-game button for END, not the menu
                // binding of the same input.
                tap(Headless.all(Windows.settingsWindow).filterIsInstance<KeyBindingButton>().first { it.input == GameInput.END && !it.menuButton })
            }
            settle()
            Headless.game {
                assertTrue(Global.vc.windowStack.contains(Windows.keyButtonSelectedWindow))
                // With the key selection window open, the next key pressed on the UI stage becomes
                // END's key in the in-game mapping.
                Global.ui_stage.keyDown(Input.Keys.F9)
                assertEquals(GameInput.END, InputManager.keyMapping.inGameMapping[Input.Keys.F9])
            }
            Headless.waitFor(5) { !Global.vc.windowStack.contains(Windows.keyButtonSelectedWindow) }
        } finally {
            Headless.game { Settings.readKeyBinding() }
        }
    }

    @Test
    fun theDifficultyArrowsStepThroughTheLevelsAndStopAtTheFirst() {
        Headless.open { Windows.skirmishWindow }
        Headless.game { Windows.skirmishWindow.update(); tap(Windows.skirmishWindow.difficultyButton) }
        settle()
        val w = Windows.difficultySelectionWindow
        Headless.game {
            assertTrue(Global.vc.windowStack.contains(w))
            // The window steps back to Casual, and one more press shows that it stays there as the
            // first level.
            while (w.difficulty != Environment.EDifficulty.Casual) tap(w.prevButton)
            tap(w.prevButton)
            assertEquals(Environment.EDifficulty.Casual, w.difficulty)
            tap(w.nextButton)
            // Stepping forward goes Casual, Veteran, Torment in that order.
            assertEquals(Environment.EDifficulty.Veteran, w.difficulty)
            tap(w.nextButton)
            assertEquals(Environment.EDifficulty.Torment, w.difficulty)
            // Back to the level a skirmish starts with.
            tap(w.prevButton)
            tap(w.prevButton)
        }
    }
}
