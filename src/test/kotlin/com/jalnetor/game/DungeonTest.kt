/*
 * Plays the dungeon mode through the windows, buttons and commands a player reaches, each posted
 * to the game's thread with Headless.game, and checks the model once the game has come to rest.
 * newDungeon walks from the mode window to the first floor's start room. enter and battle move the
 * party and start a fight, and kill, winBattle and loseBattle end it. The game runs commands and
 * adds windows on later frames, so every step is followed by settle or windowOpen, which poll
 * until the queue is empty and the expected state or window is in place; acting before that wait
 * would meet the previous state.
 */
package com.jalnetor.game

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.BattleStartConfirmAction
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.EndingSceneWindow
import com.jalnetor.game.UI.windows.OpeningSceneWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.NextRoomIndicator
import com.jalnetor.game.command.CActivateDevice
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.PortalToTownModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.World
import com.jalnetor.game.model.buildings.AbyssalPortal
import com.jalnetor.game.model.buildings.BossRoomTeleporter
import com.jalnetor.game.model.buildings.Portal
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.DoorToWayPointDevice
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameOverScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The dungeon mode as a player plays it: the start, rooms and their battles, the floor's end and defeat. */
class DungeonTest {
    /**
     * Fires only a touchDown straight at the actor, so it reaches listeners that act on the press
     * itself; no position is hit-tested and no touchUp follows.
     */
    private fun press(actor: Actor) = actor.fire(InputEvent().apply { type = InputEvent.Type.touchDown })

    /**
     * A window counts as open only when it is the last one added and no window is still being
     * added, since opening finishes on a later frame; the wait gives up after 30 seconds.
     */
    private fun windowOpen(window: BaseWindow) = Headless.waitFor(30) { Global.vc.lastWindow == window && !BaseWindow.windowBeingAdded }

    /** Waits until no command runs and the game waits in the state. */
    private fun settle(state: GameState) = Headless.waitFor(60) {
        // All three must hold: the state alone could already match while a queued command is still
        // to change it.
        !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState == state
    }

    /**
     * A new dungeon game as the menu starts one: the mode window's standard button, the difficulty
     * window's start, the party window's start, and the opening scene skipped.
     */
    private fun newDungeon() {
        // The mode window has to be fully added before its button is pressed.
        Headless.open { Windows.gameModeSelectWindow }
        Headless.game { press(Windows.gameModeSelectWindow.standardModeButton) }
        windowOpen(Windows.difficultySelectionWindow)
        // The difficulty window's start is taken by calling its method, not by pressing a button.
        Headless.game { Windows.difficultySelectionWindow.openPartySelectionWindow() }
        windowOpen(Windows.partySelectionWindow)
        Headless.game {
            // skipIntro is turned off only for the start, so the opening scene shows and is
            // skipped below, and it is put back so later tests see the setting as it was.
            val skip = Settings.setting!!.skipIntro
            Settings.setting!!.skipIntro = false
            Windows.partySelectionWindow.run { start(party!!, -1) }
            Settings.setting!!.skipIntro = skip
        }
        // The start is expected to open the opening scene window.
        Headless.waitFor(30) { Global.vc.lastWindow is OpeningSceneWindow && !BaseWindow.windowBeingAdded }
        // Skipping the scene takes the game on into the first room, where it rests in
        // ChooseAbilityState.
        Headless.game { (Global.vc.lastWindow as OpeningSceneWindow).skip() }
        settle(ChooseAbilityState)
    }

    private fun room() = Global.mc.currentRoom!!
    private fun leader() = Global.mc.playerParty!!.leader!!
    /**
     * doorFloors can hold nulls and floors whose device is not a door; the filter keeps door
     * floors only, so the !! in map cannot fail. Subtypes such as DoorToWayPointDevice pass the is
     * check.
     */
    private fun doors(room: Room) = room.doorFloors.filter { it?.deviceOnFloor is DoorDevice }.map { it!! }

    /** The party arrives in the floor's first room of the type, as a teleport sets the room. */
    private fun enter(type: ERoomType) = Headless.game {
        // Takes the first room of the type in the map's order and throws if the floor has none;
        // the room is set by a command, so its effects wait for the queue.
        Global.cm.runCommands(CSetRoom(Global.mc.currentDungeon!!.rooms.values.first { it.type == type }))
    }

    /** A battle in the first room of the type, started as its confirm button starts it. */
    private fun battle(type: ERoomType) {
        enter(type)
        // A room with a hostile party leaves the game in PrepareBattleState until the battle is
        // confirmed; ChooseCharState is the player's first turn.
        settle(PrepareBattleState)
        Headless.game { BattleStartConfirmAction() }
        settle(ChooseCharState)
    }

    /** The party's members die as they die when the player gives up a battle. */
    private fun kill(party: () -> Party) = Headless.game {
        // All deaths run in one CParallel so they happen together; the party is read inside the
        // block, on the game's thread, when the kill runs.
        Global.cm.runCommand(CParallel().apply { party().members.forEach { addCommand(CDead(it, null, setCorpse = true)) } })
    }

    private fun winBattle() {
        // With every foe dead the game ends the battle in BattleEndState with playerWin set and
        // shows the rewards window.
        kill { room().primaryEnemyParty!! }
        windowOpen(Windows.battleRewardsWindow)
        Headless.game {
            assertSame(BattleEndState, Global.gsm?.currentState)
            assertTrue(BattleEndState.playerWin)
            // Closing the rewards table lets the game leave BattleEndState and go back to
            // ChooseAbilityState.
            Windows.battleRewardsWindow.hideTable()
        }
        settle(ChooseAbilityState)
    }

    private fun loseBattle() {
        // A dead player party leads to GameOverState and its confirm window, whose buttons
        // continue or give up the game.
        kill { Global.mc.playerParty!! }
        settle(GameOverState)
        windowOpen(Windows.confirmWindow)
    }

    @Test
    fun aNewDungeonGameFromTheMenuStartsInItsFirstFloorsStartRoom() {
        newDungeon()
        Headless.game {
            val mc = Global.mc
            assertSame(GameSessionManager.gameScreen, Global.game.screen)
            assertEquals(Environment.EGameMode.Dungeon, mc.env.gameMode)
            // nodes[0][0] is the world's first node: a new game starts there.
            assertSame(mc.world!!.nodes[0][0], mc.world!!.currentNode)
            assertEquals(ERoomType.START, room().type)
            assertEquals(Environment.EMetaState.Inspection, mc.metaState)
            // Each member has a floor in the start room, so the whole party was placed.
            mc.playerParty!!.members.forEach { assertNotNull(it.floor(room())) }
            // The game is saved as soon as it starts.
            assertTrue(SaveManager.saveExists(Global.saveIndex))
        }
    }

    @Test
    fun aDoorIsLabelledInWordsWithTheTypeOfTheKnownRoomItLeadsTo() {
        newDungeon()
        Headless.game {
            // Doors are checked only where the linked room is known; the assert below makes sure
            // the start room has at least one, so the loop checks something.
            val doors = doors(room()).map { it.deviceOnFloor as DoorDevice }.filter { it.getRoomToMove()?.known == true }
            assertTrue(doors.isNotEmpty())
            doors.forEach { door ->
                // The key is built from the room type's name, as the key of its description is.
                val words = I18NManager.obj_bundle["ERoomType.${door.getRoomToMove()!!.type}"]
                assertEquals(words, ((door.view as UnitView).icon as NextRoomIndicator).label.text.toString())
                // getNextRoomInfo must open with two line breaks and an asterisk before the same
                // words, then a line break.
                assertTrue(door.getNextRoomInfo().startsWith("\n\n*$words\n"))
            }
        }
    }

    @Test
    fun walkingOntoADoorEntersTheRoomItLinks() {
        newDungeon()
        val door = Headless.game {
            // The first door that links a room; toMove is the linked room's coord, returned from
            // the block as door.
            val floor = doors(room()).first { (it.deviceOnFloor as DoorDevice).toMove != null }
            Global.cm.runAbility(leader().moveAbility!!, leader(), floor)
            (floor.deviceOnFloor as DoorDevice).toMove
        }
        // Done once the party stands in the linked room, no command runs or waits, and the room's
        // first init cycle is over.
        Headless.waitFor(60) { room().coord == door && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && !RoomInitState.initialCycle }
        Headless.game {
            Global.mc.playerParty!!.members.forEach { assertNotNull(it.floor(room())) }
            // A room with a hostile party and no quest starts a battle; in any other the party looks round.
            val foe = room().primaryEnemyParty
            val battle = room().primaryQuest == null && foe != null && foe.hostile && !foe.checkDefeated()
            // The state and the meta state follow the same case: PrepareBattleState goes with
            // PrePareBattle, anything else with Inspection.
            assertEquals(battle, Global.gsm?.currentState == PrepareBattleState)
            assertEquals(if (battle) Environment.EMetaState.PrePareBattle else Environment.EMetaState.Inspection, Global.mc.metaState)
        }
    }

    @Test
    fun aWonCreepBattleGivesItsRewardsAndLeavesTheRoomEmptyWithItsDoorsOpen() {
        newDungeon()
        battle(ERoomType.CREEP)
        // While the battle runs the meta state is Battle.
        Headless.game { assertEquals(Environment.EMetaState.Battle, Global.mc.metaState) }
        winBattle()
        Headless.game {
            // A won creep room turns into an EMPTY room, hands inspection back to the player and
            // opens every door.
            assertEquals(ERoomType.EMPTY, room().type)
            assertEquals(Environment.EMetaState.Inspection, Global.mc.metaState)
            assertTrue(doors(room()).none { (it.deviceOnFloor as DoorDevice).doorClosed })
        }
    }

    @Test
    fun aLevelUpFromTheBattlesXpLeavesTheGameRunningWhenTheRewardsWindowCloses() {
        newDungeon()
        battle(ERoomType.CREEP)
        kill { room().primaryEnemyParty!! }
        windowOpen(Windows.battleRewardsWindow)
        val level = Headless.game {
            // One XP short of the next level, so the battle's XP levels the leader up.
            assertTrue(RewardGenerator.memberXpReward[0] > 0)
            // EXP is set one below MAXEXP: with MAXEXP 100 it becomes 99, and any positive reward
            // reaches 100.
            leader().getStat(EStat.EXP)!!.set(leader()[EStat.MAXEXP] - 1)
            // The level is read before the table closes; once the game settles it must be exactly
            // one higher.
            leader()[EStat.LVL].also { Windows.battleRewardsWindow.hideTable() }
        }
        settle(ChooseAbilityState)
        Headless.game { assertEquals(level + 1, leader()[EStat.LVL]) }
    }

    @Test
    fun aBeatenBossRoomBecomesTheFloorsEndWhoseExitLeadsToThePortalRoom() {
        newDungeon()
        battle(ERoomType.BOSS)
        winBattle()
        Headless.game {
            // A beaten boss room turns into the floor's END room and marks the floor's reward as
            // set.
            assertEquals(ERoomType.END, room().type)
            assertTrue(Global.mc.currentDungeon!!.setDungeonReward)
            // The END room has exactly one waypoint door; walking onto it must bring the party to
            // baseRoom.
            Global.cm.runAbility(leader().moveAbility!!, leader(), doors(room()).single { it.deviceOnFloor is DoorToWayPointDevice })
        }
        settle(ChooseAbilityState)
        Headless.game { assertSame(Global.mc.currentDungeon!!.baseRoom, room()) }
    }

    @Test
    fun thePortalAtTheFloorsEndLeadsThroughTownToTheNextFloor() {
        newDungeon()
        val (dungeon, node) = Headless.game {
            // The party is put straight into baseRoom; the dungeon and the first of the node's
            // next nodes are kept to compare after the trip.
            Global.cm.runCommands(CSetRoom(Global.mc.currentDungeon!!.baseRoom!!))
            Global.mc.currentDungeon to Global.mc.world!!.currentNode!!.nextNodes!!.first()
        }
        settle(ChooseAbilityState)
        // The portal to town is taken from floor (3, 3) of that room; the cast fails if anything
        // else stands there.
        Headless.game { Global.cm.runCommands(CActivateDevice(leader(), room()[3, 3]!!.content as PortalToTownModel)) }
        settle(TownState)
        // The town's Portal building opens the world map.
        Headless.game { Global.mc.town.buildings.first { it is Portal }.onActivated(leader()) }
        windowOpen(Windows.worldMapWindow)
        // Selecting the kept node and proceeding builds its floor and puts the party in its start
        // room.
        Headless.game { Windows.worldMapWindow.run { nodeToSelect = node; proceed() } }
        settle(ChooseAbilityState)
        Headless.game {
            assertNotSame(dungeon, Global.mc.currentDungeon)
            assertSame(node, Global.mc.world!!.currentNode)
            // One step on from the first node gives a node level of 2.
            assertEquals(2, Global.mc.world!!.worldNodeLevel)
            assertEquals(ERoomType.START, room().type)
            Global.mc.playerParty!!.members.forEach { assertNotNull(it.floor(room())) }
        }
    }

    @Test
    fun beatingTheFinalBossOnTheLastFloorWinsTheGame() {
        newDungeon()
        // The window is given the model's world, as it is not opened here, and proceeds to the
        // last node of the world's last list of nodes.
        Headless.game { Windows.worldMapWindow.run { world = Global.mc.world; nodeToSelect = world!!.nodes.last().last(); proceed() } }
        settle(ChooseAbilityState)
        enter(ERoomType.FINAL)
        settle(ChooseAbilityState)
        Headless.game {
            // The last floor has no way on: its teleporter leads to the final boss.
            assertTrue(doors(room()).all { it.deviceOnFloor!!.javaClass == DoorDevice::class.java })
            // The class is compared exactly, so a waypoint door, which is also a DoorDevice, fails
            // the check above. The room holds exactly one BossRoomTeleporter, which is activated
            // as a device.
            Global.cm.runCommands(CActivateDevice(leader(), room().floors.values().single { it.content is BossRoomTeleporter }.content))
        }
        settle(PrepareBattleState)
        Headless.game {
            // The teleporter leads to the FINAL_BOSS room, whose battle is confirmed as usual.
            assertEquals(ERoomType.FINAL_BOSS, room().type)
            BattleStartConfirmAction()
        }
        settle(ChooseCharState)
        kill { room().primaryEnemyParty!! }
        windowOpen(Windows.battleRewardsWindow)
        // The final rewards window stays until a reward is chosen; an item is taken through its tooltip.
        Headless.game { press(Windows.battleRewardsWindow.buttons.first()) }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // A tooltip may come up for the chosen reward; only then is its info button pressed to
        // take the item.
        Headless.game { if (Global.vc.lastWindow == Windows.tooltipWindow) press(Windows.tooltipWindow.infoButton) }
        // Winning the final battle shows the GameOverScreen with the ending scene on top.
        Headless.waitFor(30) { Global.game.screen is GameOverScreen && Global.vc.lastWindow is EndingSceneWindow && !BaseWindow.windowBeingAdded }
        Headless.game {
            // The win adds an AbyssalPortal to the town and switches the difficulty's mode to
            // AbyssalGate.
            assertTrue(Global.mc.town.buildings.any { it is AbyssalPortal })
            assertEquals(Environment.EGameMode.AbyssalGate, Global.mc.diffiSetting!!.gameMode)
            (Global.vc.lastWindow as EndingSceneWindow).skip()
        }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // Back at the menu, which may show what the win unlocked.
        Headless.game { Global.game.screen = MenuScreen() }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // Headless starts one game for all tests, so the windows are closed to leave the menu bare
        // for the next test.
        Headless.game { Global.vc.closeAllWindows() }
    }

    @Test
    fun aLostBattleGivenUpEndsTheGameOnTheGameOverScreen() {
        newDungeon()
        battle(ERoomType.CREEP)
        loseBattle()
        // The last choice gives the game up, whatever the difficulty offers before it.
        Headless.game { press(Windows.confirmWindow.buttons.last()) }
        Headless.waitFor(30) { Global.game.screen is GameOverScreen }
        Headless.game {
            // Giving up deletes the save.
            assertFalse(SaveManager.saveExists(Global.saveIndex))
            press((Global.game.screen as GameOverScreen).acceptButton)
            // If accepting did not bring the menu back, it is set directly so later tests start
            // from the menu.
            if (Global.game.screen !is MenuScreen) Global.game.screen = MenuScreen()
        }
    }

    @Test
    fun aLostBattleContinuedRevivesThePartyAtHalfHealth() {
        newDungeon()
        battle(ERoomType.CREEP)
        loseBattle()
        val lives = Headless.game {
            // Continuing needs the environment to allow it; lives are read before the first
            // button, which continues.
            assertTrue(Global.mc.env.canContinue())
            Global.mc.env.lives.also { press(Windows.confirmWindow.buttons.first()) }
        }
        settle(ChooseCharState)
        Headless.game {
            Global.mc.playerParty!!.members.forEach {
                assertFalse(it.isDead)
                // Each member comes back alive with HP at half of MAXHP: 40 gives 20.
                assertEquals(it[EStat.MAXHP] / 2, it[EStat.HP])
            }
            // A null count stays null and 0 stays 0; any positive count drops by one, 3 to 2.
            assertEquals(lives?.let { if (it > 0) it - 1 else it }, Global.mc.env.lives)
        }
    }

    @Test
    fun everyBiomesFirstFloorEndsInABossRoomHoldingItsBoss() = Headless.game {
        // The game mode of a started dungeon game, which gives the floor its portal room.
        Global.mc.env.gameMode = Environment.EGameMode.Dungeon
        // A running game's party is reused; without one an AdventurerParty is built from the
        // assets as a player party.
        val party = Global.mc.playerParty ?: (Global.assets.partyInfoMap["AdventurerParty"] as Party.PartyInformation).createParty(1, partyType = Party.EPartyType.Player)
        // Town and Random are left out; every other biome gets a first floor at depth 1.
        World.EDungeonBiomeType.values().filter { it != World.EDungeonBiomeType.Town && it != World.EDungeonBiomeType.Random }.forEach { biome ->
            val node = World.DungeonNode().apply { dungeonBiomeType = biome; depth = 1 }
            val dungeon = DungeonFloorGenerator.createDungeon(1, node, party, Environment.EGameMode.Dungeon, limitedBiomeRandom = false, firstFloor = true)
            // Exactly one BOSS room per floor; it must hold a party with members and a waypoint
            // door.
            val boss = dungeon.rooms.values.single { it.type == ERoomType.BOSS }
            assertTrue(biome.name, boss.primaryEnemyParty!!.members.size > 0)
            assertTrue(biome.name, doors(boss).any { it.deviceOnFloor is DoorToWayPointDevice })
            assertNotNull(biome.name, dungeon.baseRoom)
        }
    }
}
