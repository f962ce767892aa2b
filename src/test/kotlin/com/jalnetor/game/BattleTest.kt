package com.jalnetor.game

import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.UI.BattleStartConfirmAction
import com.jalnetor.game.UI.EndTurnAIConfirmAction
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A battle against the AI: attacks that lower HP and kill, and the AI playing a turn. */
class BattleTest {
    companion object {
        /** A skirmish against an AI party (no input methods), the battle started as its confirm button starts it, after the block. */
        fun battle(foes: (() -> Party)? = null, beforeTheStart: () -> Unit = {}) {
            Headless.open { Windows.skirmishWindow }
            Headless.game {
                val w = Windows.skirmishWindow
                w.setParty2()
                GameSessionManager.startSkirmishMode(w.player1, foes?.invoke() ?: w.player2, dungeon = w.dungeon, playEvent = false)
                beforeTheStart()
                BattleStartConfirmAction()
            }
            idle()
        }

        fun enemies() = Global.mc.parties!!.first { it.partyType == Party.EPartyType.SkirmishEnemy }

        /** Waits until no command or target runs and the game waits for the player. */
        fun idle() = Headless.waitFor(60) {
            !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState == ChooseCharState
        }
    }

    @Test
    fun attacksLowerTheTargetsHpUntilItDies() {
        battle()
        val hp = ArrayList<Int>()
        var dead = false
        for (i in 0 until 40) {
            Headless.game {
                val me = Global.mc.playerParty!!.members.first()
                val foe = enemies().members.first()
                hp.add(foe[EStat.HP])
                dead = foe.isDead
                if (!dead) Global.cm.runAbility(me.basicAttackSkill!!, me, foe.floor()!!)
            }
            if (dead) break
            idle()
        }
        assertTrue(dead)
        assertTrue(hp.first() > 0 && hp.zipWithNext().all { (a, b) -> b <= a } && hp.last() <= 0)
    }

    @Test
    fun theLogsDamageLineNamesTheDamageTypeInWords() {
        battle()
        val damage = Regex("takes \\d+ (.+) damage")
        var line: String? = null
        for (i in 0 until 20) {
            line = Headless.game {
                LogManager.logBuffer.mapNotNull { it.str }.firstOrNull { damage.containsMatchIn(it) }.also {
                    val me = Global.mc.playerParty!!.members.first()
                    if (it == null) Global.cm.runAbility(me.basicAttackSkill!!, me, enemies().members.first().floor()!!)
                }
            }
            if (line != null) break
            idle()
        }
        // The basic attack's physical type, as its bundle words it ("Physical melee"), not the constant's name.
        assertTrue(line, damage.find(line!!)!!.groupValues[1].matches(Regex("Physical (melee|ranged)")))
    }

    @Test
    fun theEnemyAiActsInItsPhaseAgainstUnitsNextToIt() {
        battle()
        Headless.game {
            val room = Global.mc.currentRoom!!
            val f = Global.mc.playerParty!!.members.first().floor(room)!!
            val free = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).mapNotNull { (dx, dy) -> room[f.pos.xx + dx, f.pos.yy + dy] }
                .filter { it.content == null && !it.isPit() }
            assertTrue(free.isNotEmpty())
            enemies().members.toList().zip(free).forEach { (u, floor) -> room.setUnit(u, floor) }
            // The player's turn handed over as the end-turn confirmation hands it.
            EndTurnAIConfirmAction()
        }
        Headless.waitFor(60) { (Global.cm.currentTargetData?.caster as? UnitModel)?.party == enemies() }
        idle()
    }

    @Test
    fun aBowmanAndAZombieHitThePlayerUnitsInTheirReachOnTheirTurn() {
        battle(foes = { Party(UnitGenerator.createUnit("Bowman")!!).apply { addMember(UnitGenerator.createUnit("Zombie")) } })
        val hitters = HashSet<String>()
        // The Bowman's shot misses one time in five, so it gets eight phases to hit.
        for (phase in 0 until 8) {
            val hp = Headless.game {
                val room = Global.mc.currentRoom!!
                val mine = Global.mc.playerParty!!.members.filter { !it.isDead }
                // Each foe next to a player unit of its own, as the AI phase begins.
                enemies().members.toList().zip(mine).forEach { (foe, me) ->
                    val f = me.floor(room)!!
                    listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).mapNotNull { (dx, dy) -> room[f.pos.xx + dx, f.pos.yy + dy] }
                        .firstOrNull { it.content == null && !it.isPit() }?.let { room.setUnit(foe, it) }
                }
                EndTurnAIConfirmAction()
                mine.associateWith { it[EStat.HP] }.toMutableMap()
            }
            Headless.waitFor(60) { (Global.cm.currentTargetData?.caster as? UnitModel)?.party == enemies() }
            // Each drop of a unit's HP is credited to its attacker as it comes, since both foes may hit one unit.
            Headless.waitFor(60) {
                hp.entries.forEach { e -> e.key[EStat.HP].takeIf { it < e.value }?.let { e.key.attacker?.className?.let(hitters::add); e.setValue(it) } }
                !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState == ChooseCharState
            }
            if (hitters.size == 2) break
        }
        assertEquals(setOf("Bowman", "Zombie"), hitters)
    }

    @Test
    fun aDefensiveAiPartyFarFromThePlayersAdvancesTogether() {
        battle(beforeTheStart = { enemies().aic.partyStrategy = AIController.EPartyStrategy.Defensive })
        // The parties start at the room's two ends: the party moves as one towards a tile on its way.
        Headless.game { EndTurnAIConfirmAction() }
        Headless.waitFor(60) { (Global.cm.currentTargetData?.caster as? UnitModel)?.party == enemies() }
        idle()
        Headless.game {
            assertEquals(AIController.EPartyOrder.Advance, enemies().aic.partyOrder)
            assertNotNull(enemies().aic.destFloor)
        }
    }

    @Test
    fun aTilesSequenceWithNoCommandsEndsAtOnce() {
        battle()
        // As a ParallelSeq command makes it for a tile where each of its commands comes to nothing.
        Headless.game { Global.cm.runCommands(CParallel(CSequence())) }
        // Well within the command's 5 s time limit.
        Headless.waitFor(2) { !Global.cm.cmRunning }
        idle()
    }
}
