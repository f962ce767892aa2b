/*
 * Draws a 5 by 5 isometric minimap of the current dungeon floor and lets the player jump to a room
 * by clicking it. MiniMap is a thin table wrapper; MiniMapTable owns the grid of MiniMapButton
 * cells plus the path segments between them, and rebuilds their state from Global.mc in setMap.
 * Grid cells, room coordinates and screen positions are linked by rotation and projection helpers
 * keyed on ViewController.xxAxis, so a rebuild is needed whenever that axis changes. Flicker and
 * event markers are stored as room coordinates and re-applied after a rebuild, and a button click
 * ends in a CSetRoom teleport command.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.ViewUnitActor

/**
 * Outer HUD table built with the UI skin; every public method forwards to the single MiniMapTable
 * it holds.
 */
class MiniMap : Table(Global.assets.uiSkin) {

    /**
     * The one child actor, created at construction and laid out in a 270 by 120 cell.
     */
    internal var miniMaptable: MiniMapTable = MiniMapTable()

    init {
        // childrenOnly lets clicks pass through the table itself while the buttons inside still
        // receive them.
        this.touchable = Touchable.childrenOnly
        clear()
        add(miniMaptable).size(270f, 120f).row()
    }

    fun releaseFlicker() {
        miniMaptable.releaseFlicker()
    }

    /**
     * Marks the cell for the given room coordinate with a red flicker until releaseFlicker is
     * called.
     */
    fun highlightRoom(coord: Coord) {
        miniMaptable.highlightNextRoute(coord)
    }

    fun indicateEvent(coord: Coord) {
        miniMaptable.indicateEvent(coord)
    }

    fun releaseEvent() {
        miniMaptable.releaseEvent()
    }

    fun reassignResources() {
    }

    fun setRegions() {
        miniMaptable.setRegions()
    }

    fun setMap() {
        miniMaptable.setMap()
    }

    /**
     * Group holding the 25 cell buttons and the path segment actors, all created once in init and
     * only shown, hidden or restyled afterwards.
     */
    class MiniMapTable : Group() {

        internal lateinit var floor: ViewUnit
        /**
         * Four path sprites indexed by a direction's v value; only the entries at Dir.DR.v and
         * Dir.DL.v are read in init.
         */
        internal lateinit var path: Array<ViewUnit>
        /**
         * Icon per room type, looked up by setMap when a known room's content is chosen.
         */
        internal var roomView: HashMap<DungeonFloorGenerator.RoomInfo.ERoomType, ViewUnit> = HashMap()
        internal var unknownRoomView: ViewUnit? = Global.assets.viewUnitsMap["minimap_unknown_small"]
        internal var minimapBack: TextureAtlas.AtlasRegion? = Global.assets.getTextureAtlas("ui.atlas").findRegion("minimap_back")
        /**
         * Tint applied to the minimap background texture in draw.
         */
        var bckColor: Color = Color(.1f, .1f, .2f, 0.6f)

        var dark_color: Color = Color(.3f, .3f, .3f, 1f)
        internal var minimap_info: Label

        /**
         * Indexed [xxx][yyy] in grid space, not room space; every slot is filled in init.
         */
        internal var map_buttons: Array<Array<MiniMapButton?>>
        /**
         * Segment from cell (i, j) to (i + 1, j); the row i = 4 is null because it has no
         * neighbour in that direction.
         */
        internal var dr_path_views: Array<Array<ViewUnitActor?>>
        /**
         * Segment from cell (i, j) to (i, j + 1); the column j = 4 is null for the same reason.
         */
        internal var dl_path_views: Array<Array<ViewUnitActor?>>

        internal var hasDoor: Array<Array<BooleanArray>>

        internal var tile_width: Int
        internal var tile_height: Int
        internal var dx: Float
        internal var dy: Float

        init {
            touchable = Touchable.childrenOnly

            unknownRoomView = Global.assets.viewUnitsMap["minimap_unknown_small"]
            minimapBack = Global.assets.getTextureAtlas("ui.atlas").findRegion("minimap_back")

            // A path entry that is missing from the asset map throws here through !!, so
            // construction fails rather than drawing a blank segment.
            path = arrayOf(
                    Global.assets.viewUnitsMap["minimap_path_dl_small"]!!,
                            Global.assets.viewUnitsMap["minimap_path_dr_small"]!!,
                            Global.assets.viewUnitsMap["minimap_path_dl_small"]!!,
                            Global.assets.viewUnitsMap["minimap_path_dr_small"]!!)
            floor = Global.assets.viewUnitsMap["minimap_floor_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.END] = Global.assets.viewUnitsMap["minimap_end_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.BOSS] = Global.assets.viewUnitsMap["minimap_boss"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.FINAL] = Global.assets.viewUnitsMap["minimap_boss"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HOSTILE_EVENT] = Global.assets.viewUnitsMap["minimap_hostile_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.NEUTRAL_EVENT] = Global.assets.viewUnitsMap["minimap_neutral_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.EVENT] = Global.assets.viewUnitsMap["minimap_event_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.CREEP] = Global.assets.viewUnitsMap["minimap_skull_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.TREASURE] = Global.assets.viewUnitsMap["minimap_treasure_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SHOP] = Global.assets.viewUnitsMap["minimap_coin_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HIRE_EVENT] = Global.assets.viewUnitsMap["minimap_merc_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HEALING_SHRINE] = Global.assets.viewUnitsMap["minimap_wing_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED] = Global.assets.viewUnitsMap["minimap_corrupted"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.MAGIC_SHOP] = Global.assets.viewUnitsMap["minimap_magi_shop_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SKILL_SHOP] = Global.assets.viewUnitsMap["minimap_ability_shop_small"]!!
            // Keys repeated further down replace the values put above, so FINAL ends up holding
            // the minimap_end_small sprite.
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.END] = Global.assets.viewUnitsMap["minimap_end_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.BOSS] = Global.assets.viewUnitsMap["minimap_boss"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.FINAL] = Global.assets.viewUnitsMap["minimap_end_small"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS] = Global.assets.viewUnitsMap["minimap_boss"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.START] = Global.assets.viewUnitsMap["minimap_start"]!!
            roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SPECIAL_EVENT] = Global.assets.viewUnitsMap["minimap_quest_small"]!!

            minimap_info = Label("", Label.LabelStyle(Global.assets.font, Color.BLACK))

            // Filled with buttons by the loop at the end of init; null only until then.
            map_buttons = Array<Array<MiniMapButton?>>(5, { arrayOfNulls<MiniMapButton?>(5)})

            hasDoor = Array<Array<BooleanArray>>(5, { Array<BooleanArray>(5, { BooleanArray(4) }) })

            // Half-extents of the isometric tile: one grid step moves a cell 16 units sideways and
            // 8 units down.
            tile_width = 16
            tile_height = 8
            dx = tile_width * 0.5f
            dy = tile_width * 0.5f

            // Segments are made once and hidden; setMap only toggles isVisible on them.
            dr_path_views = Array(5, { i ->
                Array(5, { j ->
                    if (i < 4 && j < 5) {
                        val actor: ViewUnitActor = ViewUnitActor(path[Dir.DR.v], Model())
                        // Placed at the midpoint of the two cell centres, raised 3 units. With a
                        // zero-sized group, cells (0,0) and (1,0) sit at (135,120) and (151,112),
                        // so the segment lands at (143,119).
                        actor.x = (mapToScreenCoordX(i, j) + mapToScreenCoordX(i + 1, j)) * 0.5f
                        actor.y = (mapToScreenCoordY(i, j) + mapToScreenCoordY(i + 1, j)) * 0.5f + 3f
                        addActor(actor)
                        actor.scaleX = 1f
                        actor.scaleY = 1f
                        actor.isVisible = false
                        actor
                    } else {
                        null
                    }
                })
            })

            // Same scheme as the DR segments but along the yyy axis, so this grid holds the nulls
            // in its last column.
            dl_path_views = Array(5, { i ->
                Array(5, { j ->
                    if (i < 5 && j < 4) {
                        val actor: ViewUnitActor = ViewUnitActor(path[Dir.DL.v], Model())
                        actor.x = (mapToScreenCoordX(i, j) + mapToScreenCoordX(i, j + 1)) * 0.5f
                        actor.y = (mapToScreenCoordY(i, j) + mapToScreenCoordY(i, j + 1)) * 0.5f + 3f
                        addActor(actor)
                        actor.scaleX = 1f
                        actor.scaleY = 1f
                        actor.isVisible = false
                        actor
                    } else {
                        null
                    }
                })
            })

            // Buttons are added after the path actors, so they are drawn above them and win hit
            // tests.
            for (i in 0..4) {
                for (j in 0..4) {
                    // The outer loop variable is the column here, but j is still passed as xxx, so
                    // the [xxx][yyy] layout of map_buttons holds.
                    map_buttons[j][i] = MiniMapButton(j, i, this)
                    map_buttons[j][i]?.scaleX = 1f
                    map_buttons[j][i]?.scaleY = 1f
                    map_buttons[j][i]?.isVisible = false
                    // The 20 by 12 bounds give the hit box used by MiniMapButton.hit; the position
                    // is the projected cell corner from mapToScreenCoordX/Y.
                    map_buttons[j][i]?.setBounds(mapToScreenCoordX(j, i), mapToScreenCoordY(j, i), 20f, 12f)
                    map_buttons[j][i]?.addListener()
                    addActor(map_buttons[j][i])
                }
            }
        }

        var currentRoomButton: MiniMapButton? = null

        /**
         * Room coordinate of the flickering cell, kept so releaseFlicker can locate it again under
         * the current axis.
         */
        var flickerCoord: Coord? = null
        /**
         * Room coordinate of the event cell; setMap re-applies it after clearing every button's
         * event flag.
         */
        var eventCoord: Coord? = null

        /**
         * Rebuilds every button and segment from the current dungeon: hide all, then re-show and
         * restyle each cell from its room, then restore the event marker and mark the cells one
         * step from the current room as movable. Does nothing when there is no current dungeon.
         */
        fun setMap() {
            val currentDungeon = Global.mc.currentDungeon ?: return
            for (row in map_buttons) {
                for (button in row) {
                    button?.isVisible = false
                }
            }

            for (row in dl_path_views) {
                for (actor in row) {
                    actor?.isVisible = false
                }
            }

            for (row in dr_path_views) {
                for (actor in row) {
                    actor?.isVisible = false
                }
            }

            // Cleared first so a floor without the current room leaves no stale button and skips
            // the movable pass.
            currentRoomButton = null
            var currentXXX: Int = -1
            var currentYYY: Int = -1

            for (i in 0..4) {
                for (j in 0..4) {
                    val d: Int = when (ViewController.xxAxis) {
                        Dir.DR -> 0
                        Dir.DL -> 1
                        Dir.UL -> 2
                        Dir.UR -> 3
                        else -> TODO()
                    }
                    val button = map_buttons[i][j]

                    // In debug every visible cell is clickable; otherwise movable stays false
                    // until setMovable marks the neighbours.
                    if (Global.debug) {
                        button?.movable = true
                    } else {
                        button?.movable = false
                    }
                    // Resetting flags here means an event marker would be lost; the eventCoord
                    // check after the loop restores it.
                    button?.flicker = false
                    button?.event = false

                    // Grid cell (i, j) is rotated into room space, so the same button can show a
                    // different room after the axis changes.
                    val room_coord = Coord(mapToRoomCoordX(i, j), mapToRoomCoordY(i, j))
                    val room = currentDungeon.get(room_coord)
                    if (room != null) {
                        // With hideMapRoute on, only rooms that are visited, known or next to a
                        // visited room appear; empty grid slots stay hidden either way.
                        if (!Global.hideMapRoute || room.visited || room.known || room.nearRoomVisited) {
                            button?.isVisible = true
                        }

                        // A non-negative counter picks a countdown icon in draw, e.g. 0 draws
                        // corrputVUs[0] and 2 draws corrputVUs[2].
                        if (room.corruptCounter >= 0) {
                            button?.nextCorrupt = room.corruptCounter
                            button?.corrupted = false
                        } else {
                            // 3 is past the end of corrputVUs, so getOrNull yields null and no
                            // countdown icon is drawn, while corrupted switches on the overlay.
                            button?.nextCorrupt = 3
                            button?.corrupted = true
                        }

                        // Rooms not yet known show the unknown icon regardless of type, unless
                        // debug reveals them.
                        if (!room.known && !Global.debug) {
                            button?.contentVU = unknownRoomView
                        } else {
                            when (room.type) {
                                DungeonFloorGenerator.RoomInfo.ERoomType.START -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.START]
                                DungeonFloorGenerator.RoomInfo.ERoomType.CREEP -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.CREEP]
                                DungeonFloorGenerator.RoomInfo.ERoomType.HOSTILE_EVENT -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HOSTILE_EVENT]
                                DungeonFloorGenerator.RoomInfo.ERoomType.NEUTRAL_EVENT -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.NEUTRAL_EVENT]
                                DungeonFloorGenerator.RoomInfo.ERoomType.EVENT -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.EVENT]
                                DungeonFloorGenerator.RoomInfo.ERoomType.SHOP -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SHOP]
                                DungeonFloorGenerator.RoomInfo.ERoomType.SKILL_SHOP -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SKILL_SHOP]
                                DungeonFloorGenerator.RoomInfo.ERoomType.MAGIC_SHOP -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.MAGIC_SHOP]
                                DungeonFloorGenerator.RoomInfo.ERoomType.HIRE_EVENT -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HIRE_EVENT]
                                DungeonFloorGenerator.RoomInfo.ERoomType.HEALING_SHRINE -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.HEALING_SHRINE]
                                DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED]
                                DungeonFloorGenerator.RoomInfo.ERoomType.END -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.END]
                                DungeonFloorGenerator.RoomInfo.ERoomType.TREASURE -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.TREASURE]
                                DungeonFloorGenerator.RoomInfo.ERoomType.BOSS -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.BOSS]
                                // FINAL rooms reuse the END icon; types not listed get no content
                                // icon.
                                DungeonFloorGenerator.RoomInfo.ERoomType.FINAL -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.END]
                                DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS]
                                DungeonFloorGenerator.RoomInfo.ERoomType.SPECIAL_EVENT -> button?.contentVU = roomView[DungeonFloorGenerator.RoomInfo.ERoomType.SPECIAL_EVENT]
                                else -> button?.contentVU = null
                            }
                        }
                        // Position of the current cell is kept for the setMovable pass after the
                        // loop.
                        if (room == Global.mc.currentRoom) {
                            button?.current = true
                            button?.vu = Global.assets.viewUnitsMap["minimap_floor_gold_small"]
                            currentRoomButton = button
                            currentXXX = i
                            currentYYY = j
                        } else {
                            if (room.visited) {
                                button?.vu = Global.assets.viewUnitsMap["minimap_floor_small"]
                                button?.current = false
                            } else {
                                button?.vu = Global.assets.viewUnitsMap["minimap_floor_unvisited_small"]
                                button?.current = false
                            }
                        }
                        // Route segments are shown for every room when hideMapRoute is off,
                        // otherwise only from visited rooms.
                        if (!Global.hideMapRoute || room.visited) {
                            // Route d points along +xxx. E.g. with axis DL, d is 1, so hasRoute(1)
                            // lights the segment to cell (i + 1, j).
                            if (room.hasRoute(d)) {
                                dr_path_views.getOrNull(i)?.getOrNull(j)?.isVisible = true
                            }
                            // Route d + 1 points along -yyy, which is the DL segment stored at the
                            // neighbour (i, j - 1); getOrNull skips it at j = 0.
                            if (room.hasRoute((d + 1) % 4)) {
                                dl_path_views.getOrNull(i)?.getOrNull(j - 1)?.isVisible = true
                            }
                            // Route d + 2 points along -xxx, stored at (i - 1, j); nothing is
                            // shown at i = 0.
                            if (room.hasRoute((d + 2) % 4)) {
                                dr_path_views.getOrNull(i - 1)?.getOrNull(j)?.isVisible = true
                            }
                            // Route d + 3 points along +yyy, stored at this cell; at j = 4 the
                            // slot is null.
                            if (room.hasRoute((d + 3) % 4)) {
                                dl_path_views.getOrNull(i)?.getOrNull(j)?.isVisible = true
                            }
                        }

                    }
                }
            }
            // Re-applies the event flag cleared in the loop, converted with the current axis.
            if (eventCoord != null) {
                indicateEvent(eventCoord!!)
            }
            // Runs only when the current room lies on this floor; each of the four directions may
            // mark one neighbour movable.
            if (currentRoomButton != null) {
                for (d in 0..3) {
                    setMovable(currentXXX, currentYYY, Dir.get(d))
                }
            }
        }

        /**
         * Marks the neighbour of grid cell (currentXXX, currentYYY) in direction dir as movable
         * when the current room's hasNearPath accepts the room there.
         */
        fun setMovable(currentXXX: Int, currentYYY: Int, dir: Dir) {
            var nextXXX = currentXXX
            var nextYYY = currentYYY
            val room = Global.mc.currentRoom ?: return
            // Steps in grid space, matching the segment layout: DR and DL add to xxx and yyy, UL
            // and UR subtract. Other directions leave the target on the current cell.
            when (dir) {
                Dir.DL -> nextYYY++
                Dir.DR -> nextXXX++
                Dir.UR -> nextYYY--
                Dir.UL -> nextXXX--
                else -> {}
            }
            val next_room_coord = Coord(mapToRoomCoordX(nextXXX, nextYYY), mapToRoomCoordY(nextXXX, nextYYY))
            val nextRoom = Global.mc.currentDungeon?.get(next_room_coord)
            // getOrNull leaves button null when the step leaves the 5 by 5 grid, so no edge cell
            // is marked.
            val button = map_buttons.getOrNull(nextXXX)?.getOrNull(nextYYY)

            if (room.hasNearPath(nextRoom) && button != null) {
                button.movable = true
            }
        }

        // Rotates the minimap grid into room coordinates according to the current view axis.
        fun mapToRoomCoordX(xxx: Int, yyy: Int): Int {
            return when (ViewController.xxAxis) {
                Dir.DR -> xxx
                Dir.UR -> 4 - yyy
                Dir.DL -> yyy
                Dir.UL -> 4 - xxx
                Dir.AB -> TODO()
                Dir.BL -> TODO()
            }
        }

        /**
         * Y half of the grid to room rotation; for example with axis UR grid (1,0) maps to room
         * (4,3).
         */
        fun mapToRoomCoordY(xxx: Int, yyy: Int): Int {
            return when (ViewController.xxAxis) {
                Dir.DR -> 4 - yyy
                Dir.UR -> 4 - xxx
                Dir.DL -> xxx
                Dir.UL -> yyy
                Dir.AB -> TODO()
                Dir.BL -> TODO()
            }
        }

        /**
         * Same formulas as mapToRoomCoord: each of the four rotations applied twice gives back the
         * input, e.g. axis UR sends (1,0) to (4,3) and (4,3) back to (1,0), so one set of formulas
         * serves both directions.
         */
        fun roomToMapCoordX(xxx: Int, yyy: Int): Int {
            return when (ViewController.xxAxis) {
                Dir.DR -> xxx
                Dir.UR -> 4 - yyy
                Dir.DL -> yyy
                Dir.UL -> 4 - xxx
                Dir.AB -> TODO()
                Dir.BL -> TODO()
            }
        }

        fun roomToMapCoordY(xxx: Int, yyy: Int): Int {
            return when (ViewController.xxAxis) {
                Dir.DR -> 4 - yyy
                Dir.UR -> 4 - xxx
                Dir.DL -> xxx
                Dir.UL -> yyy
                Dir.AB -> TODO()
                Dir.BL -> TODO()
            }
        }

        /**
         * Out-of-range coordinates flag no button, but are still remembered for releaseFlicker.
         */
        fun highlightNextRoute(coord: Coord) {
            val xxx = roomToMapCoordX(coord.xx, coord.yy)
            val yyy = roomToMapCoordY(coord.xx, coord.yy)
            map_buttons.getOrNull(xxx)?.getOrNull(yyy)?.flicker = true
            flickerCoord = coord
        }

        /**
         * Recomputes the cell from the stored room coordinate, so the flag is cleared on the right
         * button even if the axis changed since highlightNextRoute.
         */
        fun releaseFlicker() {
            if (flickerCoord == null) return
            val xxx = roomToMapCoordX(flickerCoord!!.xx, flickerCoord!!.yy)
            val yyy = roomToMapCoordY(flickerCoord!!.xx, flickerCoord!!.yy)
            map_buttons.getOrNull(xxx)?.getOrNull(yyy)?.flicker = false
            flickerCoord = null
        }


        /**
         * Stores the coordinate as well as the flag so setMap can restore the marker after a
         * rebuild.
         */
        fun indicateEvent(coord: Coord) {
            val xxx = roomToMapCoordX(coord.xx, coord.yy)
            val yyy = roomToMapCoordY(coord.xx, coord.yy)
            map_buttons.getOrNull(xxx)?.getOrNull(yyy)?.event = true
            eventCoord = coord
        }

        /**
         * No-op when no event is set; otherwise clears the flag on the cell the coordinate maps to
         * now.
         */
        fun releaseEvent() {
            if (eventCoord == null) return
            val xxx = roomToMapCoordX(eventCoord!!.xx, eventCoord!!.yy)
            val yyy = roomToMapCoordY(eventCoord!!.xx, eventCoord!!.yy)
            map_buttons.getOrNull(xxx)?.getOrNull(yyy)?.event = false
            eventCoord = null
        }

        /**
         * Isometric projection: x grows with xxx - yyy. The local dx shadows the field and is half
         * the group's current width, plus a fixed 135.
         */
        fun mapToScreenCoordX(xxx: Int, yyy: Int) : Float {
            val dx = width * 0.5
            val x = dx + tile_width * (xxx - yyy)
            return x.toFloat() + 135f
        }

        /**
         * y falls as xxx + yyy grows, so cell (0,0) is the top of the diamond and (4,4) its
         * bottom; height/2 plus 120 sets the origin.
         */
        fun mapToScreenCoordY(xxx: Int, yyy: Int) : Float {
            val dy = height * 0.5
            val y = dy - tile_height * (xxx + yyy)
            return y.toFloat() + 120f
        }

        /**
         * Background is drawn below the children.
         */
        override fun draw(batch: Batch?, parentAlpha: Float) {
            batch?.color = bckColor
            // The background is offset from the group's position by fixed amounts and is not
            // scaled with it.
            batch?.draw(minimapBack, x + 55f, y + 10f)
            // Reset to white before the children draw, otherwise the background tint would carry
            // into every button.
            batch?.color = Color.WHITE
            super.draw(batch, parentAlpha)
        }

        fun setRegions() {
        }

        fun showNextRoute(current: Coord, next: Coord) {
        }
    }

    /**
     * One grid cell; xxx and yyy are its grid position and parent converts them to a room
     * coordinate when clicked.
     */
    class MiniMapButton(val xxx: Int, val yyy: Int, private var parent: MiniMapTable) : ViewUnitCenterButton(null) {

        var cursor: ViewUnit? = Global.assets.viewUnitsMap["minimap_cursor"]
        init {
            vu = Global.assets.viewUnitsMap["minimap_floor_small"]
        }
        var movable: Boolean = false
        var flicker: Boolean = false
        var visited = false
        var current = false

        /**
         * Cursor sprite drawn over the cell while current is true.
         */
        var currentVU: ViewUnit? = Global.assets.viewUnitsMap["minimap_cursor"]
        var eventColor: Color = Color()

        /**
         * Animation clock for the overlay sprites, separate from the elapsedTime used for the
         * floor tile.
         */
        var stateTime = 0f

        override fun act(delta: Float) {
            super.act(delta)
            // Advances by the frame time from Gdx.graphics rather than by the delta passed in.
            stateTime += Gdx.graphics.deltaTime
        }

        var event = false
        var nextCorrupt = 3
        var corrupted = false
        var contentVU: ViewUnit? = null

        var corrputVUs: Array<ViewUnit?> = arrayOf(
                Global.assets.viewUnitsMap["corrupt"],
                Global.assets.viewUnitsMap["next_corrupt"],
                Global.assets.viewUnitsMap["next_next_corrupt"]
        )

        var corruptedVU: ViewUnit? = Global.assets.viewUnitsMap["corrupted"]

        /**
         * Layers, bottom to top: floor tile, corruption countdown, content icon, current cursor,
         * corrupted overlay. The batch is left white at the end.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {

            // Event wins over flicker: an event pulses yellow (red and green follow flickerValue),
            // a flicker pulses red only, otherwise the actor's own colour is used.
            if (event) {
                eventColor.set(ViewController.flickerValue, ViewController.flickerValue, 0f, 1f)
            } else if (flicker) {
                eventColor.set(ViewController.flickerValue, 0f, 0f, 1f)
            } else {
                eventColor.set(color)
            }
            // The floor tile takes the pulse only for events; a flicker tints the icon and cursor
            // but not the floor.
            if (event) {
                batch.color = eventColor
            } else {
                batch.color = color
            }
            vu?.draw(batch, elapsedTime, dir, 0, x, y, scaleX, scaleY, 0f)

            batch.color = Color.WHITE
            // Countdown icon is drawn untinted and 2 units higher; indexes past the three entries
            // draw nothing.
            if (nextCorrupt >= 0) {
                corrputVUs.getOrNull(nextCorrupt)?.draw(batch, stateTime, dir, 0, x, y + 2f, scaleX, scaleY, 0f)
            }
            // Content icon and cursor take eventColor, so they pulse with both events and flicker.
            batch.color = eventColor

            contentVU?.draw(batch, stateTime, dir, 0, x, y, scaleX, scaleY, 0f)

            if (current) {
                currentVU?.draw(batch, stateTime, dir, 0, x, y, scaleX, scaleY, 0f)
            }

            // eventColor is overwritten with 70 percent white here, which is safe only because
            // nothing after this uses the pulse colour.
            if (corrupted) {
                eventColor.set(1f, 1f, 1f, 0.7f)
                batch.color = eventColor
                corruptedVU?.draw(batch, stateTime, dir, 0, x, y + 2f, scaleX, scaleY, 0f)
                batch.color = Color.WHITE
            }

            // Leaves the batch white for the next actor.
            batch.color = Color.WHITE
        }

        /**
         * Clicks are refused with a message during the tutorial or while an in-game tip runs, then
         * ignored silently off desktop, when the minimapTraversal setting is not exactly true
         * (null counts as off), or while Global.cm is running commands.
         */
        override fun onTouchDown() {
            if (Global.gameMode == Environment.EGameMode.Tutorial || InGameTipManager.isRunning) {
                MessageManager.showBigMessage(bundle("not_works_on_tutorial_message"), 2f)
                return
            }

            if (Settings.deviceType != DEVICE_TYPE.DESKTOP || Settings.setting?.minimapTraversal != true || Global.cm.cmRunning) {
                return
            }

            move()
        }

        /**
         * Hovering highlights only cells marked movable by setMap or setMovable.
         */
        override fun onEnter() {
            super.onEnter()
            if (movable)
                flicker = true
        }

        /**
         * Clears flicker whether or not it came from hovering, so a highlightNextRoute marker on
         * this cell also goes out.
         */
        override fun onExit() {
            super.onExit()
            flicker = false
        }

        /**
         * Hidden cells never take hits. With touchable requested, only enabled buttons respond.
         */
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            if (!this.isVisible) {
                return null
            }

            return if (!touchable || this.touchable == Touchable.enabled) {
                // Box centred on the actor's local origin and raised 2 units; with 20 by 12 bounds
                // a hit needs |x| < 10 and -4 < y < 8.
                if (Math.abs(x) < width * 0.5f && Math.abs(y - 2f) < height * 0.5f) {
                    return this
                } else {
                    null
                }
            } else {
                null
            }
        }

        /**
         * Teleports the party to this cell's room after the movement checks; debug skips both
         * checks.
         */
        internal fun move() {
            // A non-debug click needs a movable cell and the Inspection meta state; a message is
            // shown only when the state is wrong, a cell that is merely not movable is ignored
            // quietly.
            if (!Global.debug && (!movable || Global.mc.metaState != Environment.EMetaState.Inspection)) {
                if (Global.mc.metaState != Environment.EMetaState.Inspection) {
                    MessageManager.showBigMessage(I18NManager.getBundle("movable_only_exploration_message"))
                }
                return
            }
            // Uses the parent's rotation so the room matches what setMap displayed under the
            // current axis.
            val coord = Coord(parent.mapToRoomCoordX(xxx, yyy), parent.mapToRoomCoordY(xxx, yyy))
            val room = Global.mc.currentDungeon?.get(coord) ?: return
            // A room flagged as corrupted until the next turn asks for confirmation first; the
            // move runs only from the confirm callback.
            if (room.isCorruptedUntilNextTurn()) {
                Windows.confirmWindow.setAndOpenWindow(null, bundle("confirm_move_to_corrupted_room"), {
                    moveSub(this, room)
                })
                return
            }
            moveSub(this, room)
        }

        companion object {

            /**
             * Shared by the direct and confirmed paths: drop the highlight, play the click sound
             * and run one CSetRoom command.
             */
            private fun moveSub(button: MiniMapButton, room: Room) {
                button.flicker = false
                SoundManager.playSound("button_click2.wav")
                Global.cm.runCommands(
                        CSetRoom(room).also {
                            it.debug = Global.debug
                            // Arrival is flagged as a teleport, and the debug flag is passed
                            // through to the command.
                            it.arriveType = Room.EArriveType.ETeleport
                        }
                )

            }
        }
    }
}
