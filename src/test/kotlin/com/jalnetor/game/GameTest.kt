/*
 * Starts a skirmish through its window and checks the room it builds, that a unit cannot be set on
 * a taken floor, and that every room of a generated floor is linked from its start. The skirmish
 * helper sits in the companion so other test classes start a battle the same way.
 */
package com.jalnetor.game

import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.World
import com.jalnetor.game.model.devices.DoorDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** A new game, the skirmish from its window, and the dungeon floor that a game goes down. */
class GameTest {
    companion object {
        /** A skirmish started from its window as the quick start button starts it: two parties in one room. */
        fun skirmish() {
            Headless.open { Windows.skirmishWindow }
            Headless.game {
                // The second party is set before the start, so the skirmish has two parties.
                Windows.skirmishWindow.setParty2()
                Windows.skirmishWindow.startSkirmish()
            }
        }
    }

    @Test
    fun aSkirmishFromItsWindowPutsBothPartiesInTheBattleRoom() = skirmish().let { Headless.game {
        val mc = Global.mc
        assertSame(GameSessionManager.gameScreen, Global.game.screen)
        assertEquals(Environment.EGameMode.Skirmish, mc.env.gameMode)
        val room = mc.currentRoom!!
        assertEquals(2, mc.parties!!.size)
        mc.parties!!.forEach { p -> assertTrue(p.members.size > 0); p.members.forEach { assertNotNull(it.floor(room)) } }
        assertSame(PrepareBattleState, Global.gsm?.currentState)
    } }

    @Test
    fun aUnitSetOnAnOccupiedFloorStaysOnItsOwn() = skirmish().let { Headless.game {
        val room = Global.mc.currentRoom!!
        val (one, two) = Global.mc.parties!!.map { it.members.first() }
        val from = one.floor(room)!!
        // setUnit reports false and leaves the unit where it was, its floor still holding it.
        assertFalse(room.setUnit(one, two.floor(room)))
        assertSame(from, one.floor(room))
        assertSame(one, from.content)
    } }

    @Test
    fun aFloorHasLinkedRoomsFromItsStartToAnEndThatLeadsOn() = skirmish().let { Headless.game {
        // As the tutorial builds its next floor, for a party in a game.
        val dungeon = DungeonFloorGenerator.createDungeon(1, World(7).nodes[0][0], Global.mc.playerParty,
            Environment.EGameMode.Dungeon, meta = false, test = true)
        val start = dungeon.rooms.values.single { it.type == ERoomType.START }
        val reached = HashSet<Coord>()
        // A breadth-first walk from the start room over each door's toMove coord; add returns
        // false for a room already reached, so loops between rooms end.
        val todo = ArrayDeque(listOf(start.coord))
        while (todo.isNotEmpty()) {
            val c = todo.removeFirst()
            if (!reached.add(c)) continue
            dungeon.rooms[c]!!.doorFloors.mapNotNullTo(todo) { (it?.deviceOnFloor as? DoorDevice)?.toMove }
        }
        // Every room of the floor must be reachable from the start.
        assertEquals(dungeon.rooms.keys, reached)
        val end = dungeon.rooms.values.single { it.type == ERoomType.END }
        // The END room must lead on through a NextDungeon or WayPoint door.
        assertTrue(end.doorFloors.any { (it?.deviceOnFloor as? DoorDevice)?.doorType.equalsAmong(DoorDevice.EDoorType.NextDungeon, DoorDevice.EDoorType.WayPoint) })
    } }
}
