/*
 * Shows a marker at a door with the neighbouring room's icon and a name label, and lets the player
 * hover or tap it to put the view controller's floor cursor on the door tile. setRoomType stores
 * the door position and fills the icon and label from the room; match moves the label above or
 * below the marker by direction. Each listener callback reads doorPos and the current room when
 * the event arrives, so input does nothing until setRoomType has given a position.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.ViewUnitActor

class NextRoomIndicator(viewUnit: ViewUnit) : ViewUnitActor(viewUnit, -1f, -1f, -1f) {
    /**
     * Null when the room is null or its type has no icon; the actor then shows the "empty" view
     * unit.
     */
    var iconVU: ViewUnit? = null
    val label = Label("", Global.assets.uiSkin, "pixel_outlined", Color.WHITE)
    val viewUnitActor = ViewUnitActor(null)
    val tintedTable = TintedTable()
    /**
     * Starts at -24, below the marker; match sets it to 12, above the marker, for UL and UR.
     */
    var labelY = -24f
    var touchActor = Group()
    /**
     * Set only by setRoomType; a null value or a coord with no floor in the current room makes
     * every callback skip its cursor update.
     */
    var doorPos: ModelPosition? = null

    init {
        addActor(viewUnitActor)
        addActor(tintedTable)
        tintedTable.add(label).pad(2f)

        viewUnitActor.setScaleX(1f)
        viewUnitActor.setScaleY(1f)
        // A width of 60 at x -30 centres the table on the origin; setRoomType re-centres it after
        // pack.
        tintedTable.setPosition(-30f, labelY)
        tintedTable.setSize(60f, 15f)
        viewUnitActor.setPosition(0f, 0f)

        // With the table and label untouchable, only touchActor takes input, and the table stays
        // hidden until setRoomType gives a non-empty name.
        tintedTable.touchable = Touchable.disabled
        tintedTable.isVisible = false
        label.touchable = Touchable.disabled

        touchActor.setSize(30f, 15f)
        // An offset of half of 30 by 15 centres the hit area on the marker's origin.
        touchActor.setPosition(-15f, -7.5f)
        addActor(touchActor)

        touchActor.addListener(object:InputListener(){
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Touch handling runs only off desktop. Returning true claims the touch, which is
                // what lets scene2d deliver touchUp; while panning, rotating or under UI focus it
                // returns false and no touchUp follows.
                if (Settings.deviceType != DEVICE_TYPE.DESKTOP) {
                    val pos = doorPos?.coord
                    if (pos != null) {
                        val floorModel = Global.mc.currentRoom?.get(pos)
                        if (floorModel != null) {
                            Global.vc.floorOnCursor
                            if (!Global.vc.uiFocus) {
                                if (!Global.vc.panning && !Global.vc.rotating && !Global.vc.mousePanning) {
                                    Global.vc.setFloorOnCursor(floorModel.view as? FloorView, true)
                                    return true
                                }
                            }
                        }
                    }
                }
                return false
            }

            // Runs only after touchDown returned true, and checks the same conditions again
            // because the camera may have started panning or rotating in between.
            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                val currentRoom = Global.mc.currentRoom

                if (Settings.deviceType != DEVICE_TYPE.DESKTOP && currentRoom != null) {
                    val pos = doorPos?.coord
                    if (pos != null) {
                        val floorModel = currentRoom.get(pos)
                        if (floorModel != null) {
                            Global.vc.floorOnCursor
                            if (!Global.vc.uiFocus) {
                                if (!Global.vc.panning && !Global.vc.rotating && !Global.vc.mousePanning) {
                                    Global.vc.setFloorOnCursor(floorModel.view as? FloorView, true)
                                }
                            }
                        }
                    }
                }

            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                val pos = doorPos?.coord
                if (pos != null) {
                    val floorModel = Global.mc.currentRoom?.get(pos)
                    if (floorModel != null) {
                        if (!Global.vc.panning && !Global.vc.mousePanning && !Global.vc.rotating && !Global.vc.uiFocus) {
                            // In scene2d, pointer -1 marks an enter caused by mouse movement, so
                            // this branch is hover only and touch enters are ignored.
                            if (pointer == -1) {
                                Global.vc.setFloorOnCursor(floorModel.view as? FloorView)
                                // Hides the stick and analogue cursors while no controller is
                                // used, so only the hovered tile marks the cursor.
                                if (!ViewController.useController) {
                                    Global.vc.stickCursor.isVisible = false
                                    Global.vc.analogueMouseCursor.isVisible = false
                                }

                                // Skipped when gsm is null.
                                Global.gsm?.onCursorOnTileChanged(null, floorModel)
                            }
                        }

                    }
                }
            }
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                if (!Global.vc.uiFocus) {
                    // Clears the tooltip, floor cursor and unit cursor only when a mouse leaves
                    // and no UI has focus.
                    if (pointer == -1) {
                        TooltipManager.releaseTooltip()
                        Global.vc.setFloorOnCursor(null)
                        Global.vc.unitOnCursor = null
                    }
                }
            }
        })
    }

    /**
     * Example: a known TREASURE room gets its type name and the treasure icon; an unknown room
     * gets the "unknown" text and icon; a null room gets an empty name, a null icon and a hidden
     * label.
     */
    fun setRoomType(room: Room?, pos: ModelPosition?) {
        this.doorPos = pos
        var name = ""
        iconVU = null

        if(room!=null) {
            if (room.known) {
                name = room.type.nameToShow
                when (room.type) {
                    ERoomType.START -> iconVU = Global.assets.viewUnitsMap["minimap_start"]
                    ERoomType.MAGIC_SHOP -> iconVU = Global.assets.viewUnitsMap["minimap_magi_shop_small"]
                    ERoomType.SKILL_SHOP -> iconVU = Global.assets.viewUnitsMap["minimap_ability_shop_small"]
                    ERoomType.SHOP -> iconVU = Global.assets.viewUnitsMap["minimap_coin_small"]
                    ERoomType.TREASURE -> iconVU = Global.assets.viewUnitsMap["minimap_treasure_small"]
                    ERoomType.HIRE_EVENT -> iconVU = Global.assets.viewUnitsMap["minimap_merc_small"]
                    ERoomType.HEALING_SHRINE -> iconVU = Global.assets.viewUnitsMap["minimap_wing_small"]
                    ERoomType.CORRUPTED -> iconVU = Global.assets.viewUnitsMap["minimap_corrupted"]
                    ERoomType.EVENT -> iconVU = Global.assets.viewUnitsMap["minimap_event_small"]
                    ERoomType.NEUTRAL_EVENT -> iconVU = Global.assets.viewUnitsMap["minimap_neutral_small"]
                    ERoomType.HOSTILE_EVENT -> iconVU = Global.assets.viewUnitsMap["minimap_hostile_small"]
                    ERoomType.CREEP -> iconVU = Global.assets.viewUnitsMap["minimap_skull_small"]
                    ERoomType.BOSS -> iconVU = Global.assets.viewUnitsMap["minimap_boss"]
                    // FINAL_BOSS and FINAL reuse the boss icon.
                    ERoomType.FINAL_BOSS -> iconVU = Global.assets.viewUnitsMap["minimap_boss"]
                    ERoomType.END -> iconVU = Global.assets.viewUnitsMap["minimap_end_small"]
                    ERoomType.FINAL -> iconVU = Global.assets.viewUnitsMap["minimap_boss"]
                    else -> iconVU = null
                }
            } else {
                name = I18NManager.getBundle("unknown")
                iconVU = Global.assets.viewUnitsMap["minimap_unknown_small"]
            }
        }

        // Always assigns a view unit, so the icon from an earlier room is cleared when the new
        // room has none.
        viewUnitActor.vu = iconVU?:Global.assets.viewUnitsMap["empty"]

        val currentDungeon = Global.mc.currentDungeon
        // During PrePareBattle, the door back to roomBefore is labelled "retreat" whatever the
        // room's type or known flag; the icon is left as chosen above.
        if (Global.mc.metaState == Environment.EMetaState.PrePareBattle && currentDungeon?.roomBefore == room) {
            name = I18NManager.getBundle("retreat")
        }
        label.setText(name)

        // pack fits the table to the new text, and halving its width centres it: a width of 40
        // gives x = -20.
        tintedTable.pack()
        tintedTable.x = -tintedTable.width/2

        // An empty name, as for a null room, hides the table so no empty tinted box is drawn.
        if(name == "")
            tintedTable.isVisible = false
        else
            tintedTable.isVisible = true
    }

    override fun match(){
        super.match()
        // Runs after super.match(), so the label placement follows the dir in effect after that
        // call.
        this.labelY = when(dir) {
            Dir.UL, Dir.UR-> 12f
            else -> -24f
        }
        tintedTable.y = labelY
    }
}
