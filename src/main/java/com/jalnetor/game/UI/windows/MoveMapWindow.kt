package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.view.Dir
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * The dungeon floor as a grid of rooms, north up, with the routes between them. Choosing a room
 * travels there room by room through visited passable rooms (fastTravelAlong); a neighbour of the current
 * room can be entered even when it was never visited.
 */
class MoveMapWindow : BaseWindow(true, true, EWindowSize.Normal) {
    val mapTable = Table()
    val mapButtons = ArrayList<MoveMapButton>()

    init {
        nameLabel.setText(bundle("map"))
        addNameTableCenter()
        table.add(mapTable).grow().pad(15f)
    }

    /**
     * One room of the map. xx and yy are the room coordinates; a button made with -1, -1 shows only
     * its marks (the tutorial uses such buttons as examples).
     */
    class MoveMapButton(val xx: Int, val yy: Int, val parentWindow: MoveMapWindow) : Button(Global.assets.uiSkin, "outline") {
        var room: Room? = null
        var roomType: ERoomType? = null
        var current = false
        var movable = false
        var nextCorrupt = 3
        var corrupted = false
        var floorVU: ViewUnit? = Global.assets.viewUnitsMap["minimap_floor_small"]
        var contentVU: ViewUnit? = null
        var stateTime = 0f

        init {
            onTouchDown {
                parentWindow.moveTo(this)
                true
            }
        }

        override fun act(delta: Float) {
            super.act(delta)
            stateTime += delta
        }

        /**
         * The room art is drawn at the centre, twice the minimap size; the corruption countdown and
         * the corrupted mark go above it and the cursor marks the current room.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            val cx = x + width / 2
            val cy = y + height / 2 - 4f
            batch.color = if (movable && isOver) Color.YELLOW else Color.WHITE
            floorVU?.draw(batch, stateTime, Dir.DL, 0, cx, cy, 2f, 2f, 0f)
            contentVU?.draw(batch, stateTime, Dir.DL, 0, cx, cy, 2f, 2f, 0f)
            batch.color = Color.WHITE
            if (nextCorrupt in 0..2)
                Global.assets.viewUnitsMap[corruptVUNames[nextCorrupt]]?.draw(batch, stateTime, Dir.DL, 0, cx, cy + 4f, 2f, 2f, 0f)
            if (current) Global.assets.viewUnitsMap["minimap_cursor"]?.draw(batch, stateTime, Dir.DL, 0, cx, cy, 2f, 2f, 0f)
            if (corrupted) {
                batch.setColor(1f, 1f, 1f, 0.7f)
                Global.assets.viewUnitsMap["corrupted"]?.draw(batch, stateTime, Dir.DL, 0, cx, cy + 4f, 2f, 2f, 0f)
                batch.color = Color.WHITE
            }
        }

        companion object {
            val corruptVUNames = arrayOf("corrupt", "next_corrupt", "next_next_corrupt")
        }
    }

    fun findMapButton(predicate: (MoveMapButton?) -> Boolean): MoveMapButton? = mapButtons.firstOrNull(predicate)

    /**
     * Rebuilds the grid from the current dungeon. Rooms the player can't know of yet stay empty
     * cells, and a route shows once either of its rooms is visited (or always, unless routes are
     * hidden).
     */
    fun setMap() {
        mapTable.clearChildren()
        mapButtons.clear()
        val dungeon = Global.mc.currentDungeon ?: return
        val coords = dungeon.rooms.keys
        if (coords.isEmpty()) return
        val minX = coords.minOf { it.xx }
        val maxX = coords.maxOf { it.xx }
        val minY = coords.minOf { it.yy }
        val maxY = coords.maxOf { it.yy }
        val currentRoom = Global.mc.currentRoom
        for (y in maxY downTo minY) {
            // A row of rooms with the east routes between them, then a row of the south routes.
            for (x in minX..maxX) {
                val room = dungeon.get(x, y)
                val shown = room != null && (!Global.hideMapRoute || room.visited || room.known || room.nearRoomVisited)
                if (room != null && shown) mapTable.add(createButton(x, y, room, currentRoom)).size(48f, 36f)
                else mapTable.add().size(48f, 36f)
                if (x < maxX) mapTable.add(routeImage(room, dungeon.get(x + 1, y))).size(14f, 4f)
            }
            mapTable.row()
            if (y > minY) {
                for (x in minX..maxX) {
                    mapTable.add(routeImage(dungeon.get(x, y), dungeon.get(x, y - 1))).size(4f, 10f)
                    if (x < maxX) mapTable.add()
                }
                mapTable.row()
            }
        }
        if (hasParent()) addFocusableActors()
    }

    private fun createButton(x: Int, y: Int, room: Room, currentRoom: Room?) = MoveMapButton(x, y, this).also { button ->
        button.room = room
        button.roomType = room.type
        button.current = room == currentRoom
        button.movable = Global.debug || (currentRoom != null && room != currentRoom && findPath(currentRoom, room) != null)
        if (room.corruptCounter >= 0) button.nextCorrupt = room.corruptCounter else button.corrupted = true
        button.floorVU = Global.assets.viewUnitsMap[
            if (button.current) "minimap_floor_gold_small" else if (room.visited) "minimap_floor_small" else "minimap_floor_unvisited_small"]
        button.contentVU = if (!room.known && !Global.debug) Global.assets.viewUnitsMap["minimap_unknown_small"]
            else roomVUNames[room.type]?.let { Global.assets.viewUnitsMap[it] }
        mapButtons.add(button)
    }

    private fun routeImage(room: Room?, other: Room?): Image {
        val image = Image(TextureRegionDrawable(whiteRegion))
        image.color = Color(0.8f, 0.75f, 0.6f, 1f)
        image.isVisible = room != null && other != null && (room.hasNearPath(other) || other.hasNearPath(room)) &&
                (!Global.hideMapRoute || room.visited || other.visited)
        image.touchable = Touchable.disabled
        return image
    }

    private fun neighbours(room: Room): List<Room> = room.doorFloors.mapNotNull { floor ->
        (floor?.deviceOnFloor as? DoorDevice)?.toMove?.let { Global.mc.currentDungeon?.get(it) }
    }

    /**
     * The shortest way from one room to another (the rooms after `from`, ending with `to`). Every
     * room on the way must be passable; the last one only has to be reached.
     */
    fun findPath(from: Room, to: Room): List<Room>? {
        val previous = HashMap<Room, Room>()
        val queue = ArrayDeque(listOf(from))
        while (queue.isNotEmpty()) {
            val room = queue.removeFirst()
            if (room == to) {
                val path = ArrayList<Room>()
                var r: Room = to
                while (r != from) { path.add(0, r); r = previous[r]!! }
                return path
            }
            if (room != from && !room.isPassable()) continue
            for (next in neighbours(room)) {
                if (next != from && !previous.containsKey(next)) {
                    previous[next] = room
                    queue.addLast(next)
                }
            }
        }
        return null
    }

    /**
     * Travels to the button's room. Only while exploring (or in debug); a room that corrupts this
     * turn asks first.
     */
    fun moveTo(button: MoveMapButton) {
        if (lockInput || button.current || Global.cm.cmRunning) return
        val room = button.room ?: return
        val currentRoom = Global.mc.currentRoom ?: return
        if (Global.gameMode == Environment.EGameMode.Tutorial) {
            MessageManager.showBigMessage(bundle("not_works_on_tutorial_message"), 2f)
            return
        }
        if (!Global.debug && Global.mc.metaState != Environment.EMetaState.Inspection) {
            MessageManager.showBigMessage(bundle("movable_only_exploration_message"))
            return
        }
        val path = if (Global.debug) listOf(room) else findPath(currentRoom, room)
        if (path == null) return
        val travel = {
            lockInput = true
            KtxAsync.launch(handler) { fastTravelAlong(path, button, Ref.ObjectRef<Room?>()) }
            Unit
        }
        if (room.isCorruptedUntilNextTurn()) Windows.confirmWindow.setAndOpenWindow(null, bundle("confirm_move_to_corrupted_room"), travel)
        else travel()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        mapButtons.forEach { addFocusableActor(it) }
        firstFocuseActor = findMapButton { it?.current == true }
    }

    companion object {
        val roomVUNames = hashMapOf(
            ERoomType.START to "minimap_start", ERoomType.CREEP to "minimap_skull_small",
            ERoomType.HOSTILE_EVENT to "minimap_hostile_small", ERoomType.NEUTRAL_EVENT to "minimap_neutral_small",
            ERoomType.EVENT to "minimap_event_small", ERoomType.SHOP to "minimap_coin_small",
            ERoomType.SKILL_SHOP to "minimap_ability_shop_small", ERoomType.MAGIC_SHOP to "minimap_magi_shop_small",
            ERoomType.HIRE_EVENT to "minimap_merc_small", ERoomType.HEALING_SHRINE to "minimap_wing_small",
            ERoomType.CORRUPTED to "minimap_corrupted", ERoomType.END to "minimap_end_small",
            ERoomType.TREASURE to "minimap_treasure_small", ERoomType.BOSS to "minimap_boss",
            ERoomType.FINAL to "minimap_end_small", ERoomType.FINAL_BOSS to "minimap_boss",
            ERoomType.SPECIAL_EVENT to "minimap_quest_small")
    }
}
