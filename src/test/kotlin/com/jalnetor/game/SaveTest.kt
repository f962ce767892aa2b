package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** A game saved as the game saves on entering a room, loaded and continued; a battle retried from its snapshot; a broken save refused. */
class SaveTest {
    private fun state() = Global.mc.let { mc ->
        listOf(mc.currentRoom!!.coord.toString(), mc.env.gameMode, mc.playerParty!!.gold) +
            mc.parties!!.flatMap { p -> p.members.map { "${it.className} ${it[EStat.HP]} ${it.floor()?.pos}" } }
    }

    @Test
    fun aSavedGameLoadsAndContinuesAsItWas() {
        BattleTest.battle()
        val (saved, mc) = Headless.game {
            Global.mc.playerParty!!.members.first().damage(3)
            RoomInitState.saveTemp()
            state() to Global.mc
        }
        Headless.game {
            Global.mc.playerParty!!.gold += 100
            assertTrue(GameSessionManager.loadAndContinue(Global.saveIndex))
            assertNotSame(mc, Global.mc)
            assertEquals(saved, state())
        }
        BattleTest.idle()
    }

    @Test
    fun aRetriedBattleRestartsFromTheSnapshotTakenBeforeIt() {
        BattleTest.battle()
        val saved = Headless.game {
            // As PrepareBattleState saves in the modes that keep saves.
            SaveManager.saveBattle(Global.mc, Global.saveIndex)
            Difficulty.set(Difficulty.EDifficultyElt.Retry, true)
            Global.mc.env.retryLimit = 2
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
            Gdx.files.local(SaveManager.userProfileDir + "dungeon_broken.sav").writeString("not a save", false)
            assertFalse(SaveManager.loadGame("dungeon_broken.sav"))
            assertFalse(SaveManager.loadGame("no_such.sav"))
            assertSame(mc, Global.mc)
        }
    }
}
