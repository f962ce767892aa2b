/*
 * Saves game states, loads them back and compares the parts that state() lists before and after.
 * BattleTest.battle and GameTest.skirmish set up a running game, and GameSessionManager and
 * SaveManager save, load, continue and retry it. Each test changes the game between saving and
 * loading, so a load that restored nothing would fail the comparison. The last test writes a file
 * that is not a save and checks that loading it, or a missing file, leaves the current game object
 * in place.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A game saved as the game saves on entering a room, loaded and continued; a quest game continued
 * from the menu; a battle retried from its snapshot; a broken save refused.
 */
class SaveTest {
    /**
     * Builds a comparable list from the room coordinate, game mode and gold, then one string per
     * member of each party with class, HP and floor position. Two equal lists mean all of these
     * survived the save.
     */
    private fun state() = Global.mc.let { mc ->
        listOf(mc.currentRoom!!.coord.toString(), mc.env.gameMode, mc.playerParty!!.gold) +
            mc.parties!!.flatMap { p -> p.members.map { "${it.className} ${it[EStat.HP]} ${it.floor()?.pos}" } }
    }

    @Test
    fun aSavedGameLoadsAndContinuesAsItWas() {
        BattleTest.battle()
        val (saved, mc) = Headless.game {
            // The damage comes before saving, so the saved HP differs from a fresh unit's.
            Global.mc.playerParty!!.members.first().damage(3)
            RoomInitState.saveTemp()
            state() to Global.mc
        }
        Headless.game {
            // Gold changes after the save, so the load has to undo it.
            Global.mc.playerParty!!.gold += 100
            assertTrue(GameSessionManager.loadAndContinue(Global.saveIndex))
            // Loading builds a new game model rather than changing the old one.
            assertNotSame(mc, Global.mc)
            assertEquals(saved, state())
        }
        BattleTest.idle()
    }

    @Test
    fun aQuestGameLeftForTheMenuContinuesInTownFromTheMenusContinueEntry() {
        // An empty slot is used so no existing save is overwritten.
        val slot = Headless.game { GameSessionManager.getEmptySaveSlot()!! }
        Headless.game { GameSessionManager.setGameScreenAndInitMC(); GameSessionManager.startQuestMode(index = slot) }
        // The town saves the game as it opens; the quest mode's introduction follows.
        Headless.waitFor(30) { Windows.textBoxWindow.hasParent() && !BaseWindow.windowBeingAdded }
        // Records the mode, member classes and building names that the town was saved with.
        val town = { Global.mc.let { listOf(it.env.gameMode) + it.playerParty!!.members.map { u -> u.className } + it.town.buildings.map { b -> b.name } } }
        // The introduction and any other window are closed before the in-game menu opens.
        val saved = Headless.game { Global.vc.closeAllWindows(); town() }
        Headless.open { Windows.inGameMenuWindow }
        Headless.game { Windows.inGameMenuWindow.mainMenuButton.pressButton(true) }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // Leaving for the main menu asks for confirmation, and the first of the confirm window's
        // buttons accepts it.
        Headless.game { Windows.confirmWindow.buttons.first().pressButton(true) }
        Headless.waitFor(30) { Global.game.screen is MenuScreen }
        Headless.game {
            (Global.game.screen as MenuScreen).continueButton.pressButton(true)
            // Continue loads the slot this game was started in and resumes in the town.
            assertEquals(slot, Global.saveIndex)
            assertSame(TownState, Global.gsm?.currentState)
            assertEquals(saved, town())
        }
    }

    @Test
    fun aRetriedBattleRestartsFromTheSnapshotTakenBeforeIt() {
        BattleTest.battle()
        val saved = Headless.game {
            // As PrepareBattleState saves in the modes that keep saves.
            SaveManager.saveBattle(Global.mc, Global.saveIndex)
            Difficulty.set(Difficulty.EDifficultyElt.Retry, true)
            // Retrying is turned on with a limit of 2, so one retry should leave 1, as asserted
            // below.
            Global.mc.env.retryLimit = 2
            // The snapshot is taken before the damage, so only a restore from the battle save can
            // match it.
            state().also { Global.mc.playerParty!!.members.first().damage(3) }
        }
        Headless.game {
            GameSessionManager.retry()
            assertEquals(saved, state())
            assertEquals(1, Global.mc.env.retryLimit)
            assertSame(PrepareBattleState, Global.gsm?.currentState)
        }
    }

    @Test
    fun aBrokenSaveIsRefusedAndTheGameGoesOn() {
        GameTest.skirmish()
        Headless.game {
            val mc = Global.mc
            // Text that is not a save is written under a .sav name, and loading it must fail just
            // as loading a missing file does.
            Gdx.files.local(SaveManager.userProfileDir + "dungeon_broken.sav").writeString("not a save", false)
            assertFalse(SaveManager.loadGame("dungeon_broken.sav"))
            assertFalse(SaveManager.loadGame("no_such.sav"))
            assertSame(mc, Global.mc)
        }
    }
}
