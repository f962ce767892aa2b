/*
 * Drives the debug console the way a player reaches it. Taps on the menu's version label unlock
 * it, its key shows and hides it, and typed characters plus Enter submit a command; other tests
 * call execCommand directly. Each command is checked against the game state it should change
 * (gold, stats, skills, difficulty amounts), or against no change at all while the console is
 * disabled or an argument is bad. A second group evaluates MathEval formulas directly: conditional
 * branches, dictionary and array lookups, truncation of results, missing formulas, and errors from
 * conditions with no variable or context. Tests that change shared state restore it in finally
 * blocks, and the After hook returns a GameScreen to the main menu.
 */
package com.jalnetor.game

import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.managers.MathEval
import com.jalnetor.game.managers.MathEval.EMathExpression
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The debug console, opened as a player opens it, the commands typed into it, and the formulas that MathEval reads. */
class ConsoleTest {
    companion object {
        /** Touches the actor at its centre, as a click there does. */
        fun tap(a: Actor) {
            // The centre is given in the actor's own coordinates and converted to stage
            // coordinates, because InputEvent carries stageX and stageY and listeners read
            // positions from them.
            val at = a.localToStageCoordinates(Vector2(a.width / 2, a.height / 2))
            // Down, then up, on the same actor: a scene2d ClickListener reports a click only on a
            // touchUp that follows a touchDown over the actor.
            for (t in listOf(InputEvent.Type.touchDown, InputEvent.Type.touchUp))
                a.fire(InputEvent().apply { type = t; stage = a.stage; target = a; stageX = at.x; stageY = at.y })
        }

        /** Types a line into the console as the keyboard does and submits it with Enter. */
        fun type(line: String) {
            // Each character goes through keyTyped and Enter through keyDown and keyUp, the same
            // calls that keyboard input produces, so the console's own line handling builds and
            // submits the command.
            val input = Global.console!!.inputProcessor
            line.forEach { input.keyTyped(it) }
            input.keyDown(Input.Keys.ENTER)
            input.keyUp(Input.Keys.ENTER)
        }

        /** Runs commands with the console enabled, and leaves it disabled as the game starts it. */
        fun <T> enabled(block: () -> T): T {
            // The finally disables the console again even when an assertion inside the block
            // throws, so a failing test does not leave it enabled for the next one.
            Global.console!!.setDisabled(false)
            try { return block() } finally { Global.console!!.setDisabled(true) }
        }
    }

    @After
    fun backToTheMenu() {
        // Only a GameScreen is sent back; if the test ended on another screen, the as? cast gives
        // null and nothing runs.
        Headless.game { (Global.game.screen as? GameScreen)?.goToMainMenu() }
    }

    @Test
    fun fiveTapsOnTheVersionLabelEnableTheConsoleWhoseKeyOpensItAndRunsATypedCommand() {
        Headless.game {
            // The version label is searched on the menu's UI stage, so the menu screen is set
            // first if an earlier test left a different screen.
            if (Global.game.screen !is MenuScreen) Global.game.setScreen(MenuScreen())
            val label = Global.ui_stage.actors.first { it is Label && it.text.contains(Global.ver) }
            // Four taps must leave the console disabled and the fifth must enable it, so the count
            // is checked on both sides of the threshold.
            repeat(4) { tap(label) }
            assertTrue(Global.console!!.isDisabled)
            tap(label)
            assertTrue(Global.debugEnableConsoleAndInfo)
            assertFalse(Global.console!!.isDisabled)
        }
        // A skirmish supplies a GameScreen and a player party with gold for the typed command to
        // change.
        GameTest.skirmish()
        Headless.game {
            val party = Global.mc.playerParty!!
            val gold = party.gold
            val input = Global.console!!.inputProcessor
            try {
                // The display key toggles the console: the first press shows it, and the second
                // press below hides it.
                input.keyDown(Global.console!!.displayKeyID)
                assertTrue(Global.console!!.isVisible)
                type("addGold 40")
                assertEquals(gold + 40, party.gold)
                input.keyDown(Global.console!!.displayKeyID)
                assertFalse(Global.console!!.isVisible)
            } finally {
                // This runs even when an assertion above fails, so the console is never left
                // visible over later tests.
                Global.console!!.isVisible = false
                // Five more taps turn the mode off again.
                Global.debugN = 5
            }
            // Checked after the finally block: the mode flag and the console's disabled state are
            // expected to change together.
            assertFalse(Global.debugEnableConsoleAndInfo)
            assertTrue(Global.console!!.isDisabled)
        }
    }

    @Test
    fun aDisabledConsoleOrABadArgumentRunsNothing() = GameTest.skirmish().let { Headless.game {
        val party = Global.mc.playerParty!!
        val gold = party.gold
        // The console is still disabled at this point, so this call must leave the gold unchanged.
        Global.console!!.execCommand("addGold 40")
        assertEquals(gold, party.gold)
        enabled {
            // A non-numeric amount, an unknown command and a bad turn argument: none may change
            // the gold, and an exception escaping execCommand fails the test here.
            Global.console!!.execCommand("addGold forty")
            Global.console!!.execCommand("noSuchCommand 1")
            Global.console!!.execCommand("increaseWorldTurn x")
        }
        assertEquals(gold, party.gold)
    } }

    @Test
    fun statAndSkillCommandsActOnTheSelectedUnitAndTheStatFeedsItsFormula() = GameTest.skirmish().let { Headless.game {
        val unit = Global.mc.playerParty!!.members.first()
        // The stat and skill commands act on the selected model, so the unit is selected first.
        Global.mc.selectedModel = unit
        val str = unit[EStat.STR]
        enabled {
            // The argument is the stat name and the amount joined by a slash; the unknown stat and
            // the unknown skill must be ignored.
            Global.console!!.execCommand("addStat STR/6")
            Global.console!!.execCommand("addStat NOT_A_STAT/6")
            Global.console!!.execCommand("learnSkill no_such_skill")
        }
        assertEquals(str + 6, unit[EStat.STR])
        // formulas.json: STR adds Value / 3 to the main hand's damage, so three more add one.
        val dam = unit.getStat(EStat.MAIN_HAND_DAM)!!
        // Adding exactly 3 keeps the check independent of the unit's current STR, because Value /
        // 3 grows by one whatever it starts from.
        val low = dam.min()
        enabled { Global.console!!.execCommand("addStat STR/3") }
        assertEquals(low + 1, dam.min())
        assertNull(unit.findSkill("no_such_skill"))
    } }

    @Test
    fun modifyDifficultySetsAnAmountOrAFlagAndIgnoresUnknownElements() = GameTest.skirmish().let { Headless.game {
        val before = Difficulty.amount(Difficulty.EDifficultyElt.TrapN)
        try {
            enabled {
                Global.console!!.execCommand("modifyDifficulty TrapN/${before + 3}")
                Global.console!!.execCommand("modifyDifficulty NoSuchElt/1")
            }
            assertEquals(before + 3, Difficulty.amount(Difficulty.EDifficultyElt.TrapN))
        } finally {
            Difficulty.set(Difficulty.EDifficultyElt.TrapN, before)
        }
    } }

    @Test
    fun conditionalFormulasTakeTheFirstBranchWhoseConditionsHold() = Headless.game {
        // DungeonDifficulty is held fixed, so only QuestType decides which branch gives the
        // length.
        fun length(type: String) = MathEval.eval(EMathExpression.QuestDungeonLength, argMap = mapOf("QuestType" to type, "DungeonDifficulty" to 12))
        assertEquals(3, length("Creep"))
        assertEquals(7, length("Boss"))
        assertEquals(6, length("Escort"))
        // Lines nest their conditions: an inner group that fails falls through to the outer Else.
        val nested = MathEval.MathExpression(null, arrayOf("Value > 5 -> Value < 8 -> 1", "Else -> 2", "Else -> 3"))
        // Value 6 passes both conditions and gives 1. Value 9 passes the outer condition but fails
        // Value < 8, so the inner group falls to Else -> 2. Value 4 fails the outer condition and
        // reaches the last Else, 3.
        assertEquals(1.0, nested.eval(value = 6, argMap = null), 0.0)
        assertEquals(2.0, nested.eval(value = 9, argMap = null), 0.0)
        assertEquals(3.0, nested.eval(value = 4, argMap = null), 0.0)
    }

    @Test
    fun dictionariesAndArraysLookUpTheirKeysAndFallBackToTheLastValue() = Headless.game {
        fun price(grade: String) = MathEval.eval(EMathExpression.ItemPrice, argMap = mapOf("WeaponGrade" to grade, "BasePrice" to 40, "ItemLevel" to 9))
        // Magic is a key of the grade dictionary; an unknown grade takes the dictionary's last
        // value.
        assertEquals(40 * 2 * 2, price("Magic"))
        assertEquals(40 * 5 * 2, price("NoSuchGrade"))
        val array = MathEval.MathExpression(null, arrayOf("tier := 10 | 20 | 30", "tier(Value)"))
        // Value 2 picks 20 and 0 picks the first entry, 10; Value 7 is past the end of the array
        // and takes its last entry, 30.
        assertEquals(20.0, array.eval(value = 2, argMap = null), 0.0)
        assertEquals(30.0, array.eval(value = 7, argMap = null), 0.0)
        assertEquals(10.0, array.eval(value = 0, argMap = null), 0.0)
    }

    @Test
    fun resultsAreTruncatedAfterASmallLiftAndUnknownFormulasGiveZero() = Headless.game {
        val args = mapOf("PlayerPartyLevelMean" to 3)
        // evalDouble returns the raw 1.75 and eval truncates it to 1. The 3.9999 case expects 2,
        // which per the test's name depends on the lift applied before truncation.
        assertEquals(1.75, MathEval.evalDouble(EMathExpression.DungeonEventSoulCost, argMap = args), 1e-9)
        assertEquals(1, MathEval.eval(EMathExpression.DungeonEventSoulCost, argMap = args))
        assertEquals(2, MathEval.eval(EMathExpression.DungeonEventSoulCost, argMap = mapOf("PlayerPartyLevelMean" to 3.9999)))
        // The formula is taken out of the shared table and put back in finally so that later tests
        // still find it.
        val removed = MathEval.expressions.remove(EMathExpression.ShrineGold)
        try {
            assertFalse(MathEval.hasFormula(EMathExpression.ShrineGold))
            // With no formula registered, eval gives 0 instead of throwing.
            assertEquals(0, MathEval.eval(EMathExpression.ShrineGold))
        } finally {
            MathEval.expressions[EMathExpression.ShrineGold] = removed!!
        }
    }

    @Test
    fun aConditionOnAMissingVariableOrContextIsAnError() = Headless.game {
        try {
            // The error is raised while the lines are parsed, not when the expression is
            // evaluated.
            MathEval.MathExpression(null, arrayOf("Nonsense is 1 -> 2", "Else -> 3"))
            fail("parsed a condition on no variable")
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("No Variable to Check"))
        }
        val byDungeon = MathEval.MathExpression(null, arrayOf("DungeonType is Cave -> 1", "Else -> 2"))
        try {
            // A DungeonType condition with no argument supplied has no dungeon to check, so
            // evaluation throws an error that names DungeonType.
            byDungeon.eval(value = null, argMap = null)
            fail("checked a dungeon type with no dungeon")
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("DungeonType"))
        }
        // Supplied in argMap, the type is read from there: Ruin is not Cave, so the Else branch
        // gives 2.
        assertEquals(2.0, byDungeon.eval(value = null, argMap = mapOf("DungeonType" to "Ruin")), 0.0)
    }
}
