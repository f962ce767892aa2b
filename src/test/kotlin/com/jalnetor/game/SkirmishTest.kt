/*
 * Plays through the skirmish window's options the way a player sets them: room and biome, AI
 * opponent, composed or saved parties, custom parties, the AI strategy window, the monster pages
 * and the skirmish's end. Windows are reached through Windows and opened with Headless.open. After
 * a tap, onTop or settle waits for the window stack before anything is checked. Because the
 * skirmish window is shared across tests, tests put its select boxes back to their first or
 * default entries at the end. The @After hook closes all windows.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.SkirmishEndState
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.CrawlPediaWindow
import com.jalnetor.game.UI.windows.MonsterClassChangeListener
import com.jalnetor.game.UI.windows.MonsterRaceChangeListener
import com.jalnetor.game.UI.windows.SkirmishWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.OpenAIStrategy
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.model.EResourceStrategy
import com.jalnetor.game.model.ESkillStrategy
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.World
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The skirmish window's options as a player sets them, the parties composed for each side, the AI's strategy and the skirmish's end. */
class SkirmishTest {
    private fun tap(a: Actor) = ConsoleTest.tap(a)
    /**
     * Fires only a touchDown event at the actor, with no touch up following and no coordinates.
     */
    private fun press(a: Actor) = a.fire(InputEvent().apply { type = InputEvent.Type.touchDown })
    private fun settle() = Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
    /**
     * Waits until the given window is the last one on the stack and no addition is still pending.
     */
    private fun onTop(w: BaseWindow) = Headless.waitFor(30) { Global.vc.lastWindow == w && !BaseWindow.windowBeingAdded }
    /**
     * A getter, so each use reads the window from Windows again.
     */
    private val w get() = Windows.skirmishWindow

    /** Taps a save slot, scrolled into the slot list's view first as a player scrolls to it. */
    private fun tapSlot(i: Int) = Windows.skirmishSaveFileSelectionWindow.run {
        val b = saveButtons[i]
        // Lays out, scrolls to the button and applies the scroll at once with updateVisualScroll,
        // then lays out again so the button sits at its scrolled position before the tap.
        saveButtonPane.run { layout(); scrollTo(b.x, b.y, b.width, b.height); updateVisualScroll(); layout() }
        tap(b)
    }

    @After
    fun closeWindows() {
        Headless.game { Global.vc.closeAllWindows() }
        settle()
    }

    @Test
    fun theRoomOptionsRebuildTheRoomForTheBiomeTierAndRoomType() {
        Headless.open { w }
        Headless.game {
            // The index is taken in the skirmish biome list, not the enum's ordinals, because the
            // box lists only those values.
            w.biomeSelectBox.selectedIndex = World.EDungeonBiomeType.getSkirmishValues().indexOf(World.EDungeonBiomeType.Desert)
            assertEquals(World.EDungeonBiomeType.Desert.toName(), w.dungeon!!.info.name)
            w.classTierSelectBox.selectedIndex = SkirmishWindow.EClassTier.High.ordinal
            assertEquals("SkirmishPartyHigh", w.player1!!.name)
            // The dungeon's difficulty follows the party's mean level.
            assertEquals(w.player1!!.meanLevel, w.dungeon!!.dungeonDifficulty)
            // A generated room, rolled again by its button.
            press(w.generatedRoomButton.label)
            assertEquals(SkirmishWindow.ERoomGenType.ProcGenned, w.genType)
            // Generated rooms show the generate button in place of the room name box, and they
            // play no event.
            assertTrue(w.generateRoomButton.isDescendantOf(w) && !w.roomNameSelectBox.isDescendantOf(w))
            assertFalse(w.playEvent())
            val room = w.roomMiniMap.room!!
            tap(w.generateRoomButton)
            assertNotSame(room, w.roomMiniMap.room)
            // The rolled room replaces the dungeon's room at (0, 0), which the mini map shows.
            assertSame(w.dungeon!![0, 0], w.roomMiniMap.room)
            // Restores the middle tier, the first biome and premade rooms for the tests that
            // follow.
            w.classTierSelectBox.selectedIndex = SkirmishWindow.EClassTier.Middle.ordinal
            w.biomeSelectBox.selectedIndex = 0
            press(w.premadeRoomButton.label)
        }
    }

    @Test
    fun anAiOpponentLocksTheSecondSidesControlsAndPlaysItsParty() {
        Headless.open { w }
        Headless.game {
            tap(w.aiOpponentCheckBox)
            assertNull(w.inputInfos)
            // With the AI opponent on, the window keeps no input infos and disables every
            // controller button.
            assertTrue(w.controllerSelectButtons.all { it.isDisabled })
            w.setParty2()
            w.startSkirmish()
            // The foe is whichever party is not the player's.
            val foe = Global.mc.parties!!.first { it != Global.mc.playerParty }
            assertEquals(Party.EPartyType.SkirmishEnemy, foe.partyType)
            assertTrue(foe.members.all { it.controlled == EControlled.AI })
        }
        Headless.open { w }
        Headless.game {
            // The box stays ticked for the next skirmish.
            assertNull(w.inputInfos)
            tap(w.aiOpponentCheckBox)
            // Unticking brings back one input info for each of the two sides.
            assertEquals(2, w.inputInfos!!.size)
            assertFalse(w.controllerSelectButtons.any { it.isDisabled })
        }
    }

    @Test
    fun aSkirmishStartedByRoomNameIsPlayedInTheDungeonMadeForThatRoom() {
        Headless.open { w }
        Headless.game {
            w.setParty2()
            GameSessionManager.startSkirmishMode(w.player1, w.player2, roomName = w.roomNameSelectBox.selected, playEvent = false)
            // Starting by room name puts the game in that dungeon's room at (0, 0).
            assertSame(Global.mc.currentDungeon?.get(0, 0), Global.mc.currentRoom)
        }
    }

    @Test
    fun aComposedPartyForEachSideStartsTheSkirmish() {
        Headless.open { w }
        Headless.game {
            // With Create selected, Start opens the composition window instead of starting at
            // once.
            w.partyTypeSelectBox.selectedIndex = SkirmishWindow.PartySelectType.Create.ordinal
            tap(w.startButton)
        }
        val c = Windows.skirmishPartyCompositionWindow
        onTop(c)
        val u = Windows.unitSelectionWindow
        Headless.game {
            assertSame(w.player1, c.party)
            // A member changed for another class of its tier.
            tap(c.memberSelectButtons[0].changeButton)
        }
        onTop(u)
        val chosen = Headless.game {
            // Picks a unit button that is shown, meaning it has a parent, and whose class differs
            // from the first member's, so the change can be seen.
            val button = u.unitButtons.first { it.parent != null && it.unitModel?.className != c.memberSelectButtons[0].classUnit?.className }
            tap(button)
            button.unitModel!!.className
        }
        settle()
        Headless.game {
            assertTrue(c.party!!.members.any { it.className == chosen })
            // The first press moves the window to party index 1, player2's party; the second press
            // starts the battle.
            press(c.startButton)
        }
        Headless.waitFor(5) { c.partyIndex == 1 }
        Headless.game {
            assertSame(w.player2, c.party)
            press(c.startButton)
        }
        Headless.waitFor(10) { Global.game.screen == GameSessionManager.gameScreen && Global.gsm?.currentState == PrepareBattleState }
        Headless.game {
            assertTrue(Global.mc.playerParty!!.members.any { it.className == chosen })
            w.partyTypeSelectBox.selectedIndex = 0
        }
    }

    @Test
    fun theAiStrategyWindowSetsTheUnitsStrategies() {
        BattleTest.battle()
        Headless.game {
            val unit = BattleTest.enemies().members.first()
            // Running this strategy action on an enemy unit opens the strategy window that onTop
            // waits for.
            OpenAIStrategy.execute(unit)
        }
        val s = Windows.aIStrategyWindow
        onTop(s)
        Headless.game {
            val unit = BattleTest.enemies().members.first()
            tap(s.strategyButtons.first { it.strategy == EStrategy.Defensive })
            tap(s.skillStrategyButtons.first { it.skillStrategy == ESkillStrategy.RangedOnly })
            tap(s.resourceStrategyButtons.first { it.resourceStrategy == EResourceStrategy.ReserveRage })
            assertEquals(EStrategy.Defensive, unit.strategy)
            // Choosing Defensive sets both the current and the default strategy.
            assertEquals(EStrategy.Defensive, unit.defaultStrategy)
            assertEquals(ESkillStrategy.RangedOnly, unit.skillStrategy)
            assertEquals(EResourceStrategy.ReserveRage, unit.resourceStrategy)
        }
    }

    /** Kills one side's units, as their last wounds do, and waits for the skirmish's result window. */
    private fun endBy(side: () -> Party) {
        BattleTest.battle()
        // The member list is copied before the loop, so the loop walks a fixed list while the
        // units are killed.
        Headless.game { side().members.toList().forEach { it.kill() } }
        onTop(Windows.skirmishEndWindow)
    }

    @Test
    fun theLastFoeKilledEndsTheSkirmishInItsResultWindowThatClosesToTheMenu() {
        endBy { BattleTest.enemies() }
        Headless.game {
            assertTrue(SkirmishEndState.playerWin)
            // The result window's portraits show the player's members in party order.
            assertEquals(Global.mc.playerParty!!.members.toList(), Windows.skirmishEndWindow.potraits.map { it.unitModel })
            assertEquals("Green team", Windows.skirmishEndWindow.winnerLabel.text.toString())
            // Hiding the result table ends on the menu screen, which the wait below checks.
            Windows.skirmishEndWindow.hideTable()
        }
        Headless.waitFor(10) { Global.game.screen is MenuScreen }
    }

    @Test
    fun aSkirmishLostEndsUnderTheDefeatBanner() {
        endBy { Global.mc.playerParty!! }
        Headless.game {
            assertFalse(SkirmishEndState.playerWin)
            // A lost skirmish leaves the winner label empty and puts the defeat table on the
            // stage.
            assertEquals("", Windows.skirmishEndWindow.winnerLabel.text.toString())
            assertNotNull(Windows.skirmishEndWindow.defeatTable.stage)
            Windows.skirmishEndWindow.hideTable()
        }
        Headless.waitFor(10) { Global.game.screen is MenuScreen }
    }

    @Test
    fun aPartyFromASavedGameIsPickedForEachSide() {
        GameTest.skirmish()
        // The file name matches slot 14, the slot that tapSlot(14) reads below, while slot 13
        // stays empty.
        val file = "env14.sav"
        val saved = Headless.game { SaveManager.saveEnv(Global.mc, file); Global.mc.playerParty!!.members.map { it.className } }
        try {
            Headless.open { w }
            Headless.game {
                w.partyTypeSelectBox.selectedIndex = SkirmishWindow.PartySelectType.FromSave.ordinal
                tap(w.startButton)
            }
            val s = Windows.skirmishSaveFileSelectionWindow
            val e = Windows.selectUnitFromEnvWindow
            onTop(s)
            // A slot with no saved game offers no party.
            Headless.game { tapSlot(13) }
            settle()
            Headless.game { assertSame(s, Global.vc.lastWindow) }
            // Side 0, then side 1, each pick the save in slot 14 and the member whose class is
            // saved[side], so the first side gets the first member's class and the second side
            // gets the second member's.
            for (side in 0..1) {
                Headless.game {
                    assertEquals(side, s.getPartyIndex())
                    tapSlot(14)
                }
                onTop(e)
                Headless.game {
                    // Proceed stays disabled until a member is chosen.
                    assertTrue(e.proceedButton.isDisabled)
                    tap(e.memberButtons.first { it.unit?.className == saved[side] })
                    tap(e.proceedButton)
                }
                settle()
            }
            Headless.waitFor(10) { Global.game.screen == GameSessionManager.gameScreen && Global.gsm?.currentState == PrepareBattleState }
            // Each side's party holds just the one picked member, in side order.
            Headless.game { assertEquals(saved.take(2), Global.mc.parties!!.map { p -> p.members.single().className }) }
        } finally {
            // Deletes the save and resets the party type box even if an assertion failed.
            Headless.game { Gdx.files.local(SaveManager.userProfileDir + file).delete(); w.partyTypeSelectBox.selectedIndex = 0 }
        }
    }

    @Test
    fun aCustomPartySavedFromThePartyWindowLoadsBack() {
        Headless.open { Windows.gameModeSelectWindow }
        Headless.game { press(Windows.gameModeSelectWindow.standardModeButton) }
        onTop(Windows.difficultySelectionWindow)
        // The standard mode button leads to the difficulty window, which opens the party
        // selection.
        Headless.game { Windows.difficultySelectionWindow.openPartySelectionWindow() }
        val p = Windows.partySelectionWindow
        onTop(p)
        val file = Gdx.files.local(SaveManager.userProfileDir + "custom_party.sav")
        try {
            Headless.game {
                file.delete()
                Global.mpm!!.unlockAll = true
                // Steps forward at most once per party until the custom party is shown.
                repeat(p.parties.size) { if (p.party?.name != "CustomParty") tap(p.nextButton) }
                // The file was deleted above, so loading is disabled until the party has been
                // saved.
                assertTrue(p.savePartyButton.isDescendantOf(p) && p.loadPartyButton.isDisabled)
                val party = p.party!!
                val saved = party.members.map { it.className }
                tap(p.savePartyButton)
                assertTrue(file.exists())
                // A member is added after saving, so loading has to drop it.
                party.addMember(UnitGenerator.createUnit("Human/NoviceWarrior/1/Male"))
                tap(p.loadPartyButton)
                // Loading builds a new party object with the saved classes.
                assertNotSame(party, p.party)
                assertEquals(saved, p.party!!.members.map { it.className })
            }
        } finally {
            Headless.game { Global.mpm!!.unlockAll = false; file.delete() }
        }
    }

    @Test
    fun theMonsterPediaShowsARaceAndTheEnemyClassMap() {
        Headless.open { Windows.crawlPediaWindow }
        val p = Windows.crawlPediaWindow
        Headless.game {
            p.setWindowType(CrawlPediaWindow.UIType.EMonster)
            val table = p.classInfoTable
            // A class button fills the info table's unit class, and a race button clears it and
            // fills the inner table instead.
            p.classButtons.first { b -> b.listeners.any { it is MonsterClassChangeListener } }.toggle()
            assertNotNull(table.unitClass)
            p.classButtons.first { b -> b.listeners.any { it is MonsterRaceChangeListener } }.toggle()
            assertNull(table.unitClass)
            assertTrue(table.innerTable.hasChildren())
            // The class map button opens the enemy class map, whose buttons are counted once it is
            // on top.
            tap(p.classMapButton)
        }
        onTop(Windows.enemyClassMap)
        Headless.game { assertTrue(Windows.enemyClassMap.classButtonsMap.size > 0) }
    }
}
