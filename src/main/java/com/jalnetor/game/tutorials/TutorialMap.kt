/*
 * Walks the player through the dungeon map: it prompts them to open the map, marks the current
 * room and the end room, shows a small demonstration of room corruption, then closes the map and
 * asks them to walk through a door. run() drives the steps as a coroutine, pausing on flags that
 * the input callbacks below set. The `state` string decides which callbacks react at each point.
 * The tutorial finishes when isCompleted is set, either by onSetAbility when a MoveRoom ability
 * targets the marked door's room, or by onActingDone after the door floor was clicked.
 */
package com.jalnetor.game.tutorials

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.MoveMapWindow.MoveMapButton
import com.jalnetor.game.UI.windows.Windows.moveMapWindow
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.MoveRoom
import com.jalnetor.game.abilities.OpenMap
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager.getBundle
import com.jalnetor.game.managers.TutorialManager.EMarkerPosition
import com.jalnetor.game.managers.ViewController.Companion.centerUIX
import com.jalnetor.game.managers.ViewController.Companion.centerUIY
import com.jalnetor.game.managers.ViewController.Companion.useController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.devices.DoorDevice

import kotlinx.coroutines.delay

class TutorialMap : TutorialEntry() {
    override var name = "tut_map"
    override var headEntry = true
       /**
        * run() moves through these in order, and the callbacks test them with isState, so renaming
        * one means changing every assignment and isState call that uses it.
        */
       override var states = arrayOf("open_map",
                                      "close_map",
                                     "move_to_another_room")

    /**
     * onWindowOpen sets this during open_map, and run() polls it with waitUntil.
     */
    var onMapOpened = false
    /**
     * Chosen in run() for the last step; onApplyAbility compares the clicked floor against it, and
     * onSetAbility compares against the room its door leads to.
     */
    var doorTile: FloorModel? = null


    override fun onBeginFromThis() {
        loadStartData()

    }

    /**
     * Clears the flags, the chosen door and any demonstration table still on the stage, so a
     * restarted tutorial starts fresh.
     */
    override fun onInit(startFromThis: Boolean) {
        doorTile = null
        clickedDoor = false
        onMapOpened = false
        removeMapButton()
    }

    override fun onEnd() {
        removeMapButton()
    }

    val minimapTable = Table()
    /**
     * Two standalone buttons at -1, -1 used only for the demonstration, one with nextCorrupt = 1
     * and one corrupted, placed left and right of arrowActor.
     */
    val minimapButton = MoveMapButton(-1, -1, moveMapWindow).apply {
        nextCorrupt = 1 }
    val minimapButton2 = MoveMapButton(-1, -1, moveMapWindow).apply {
        corrupted = true   }
    val arrowActor = Image(Global.assets.getIcon("button_arrow_right"))

    /**
     * Rebuilds the demonstration on each call; clearChildren stops repeated calls from stacking
     * duplicate cells. The table is 200 by 60, so it is placed at centerUIX() - 100, centerUIY() -
     * 30 to centre it.
     */
    fun showMapButton() {
        minimapTable.clearChildren()
        minimapTable.background = Global.assets.backGround

        Global.vc.ui_stage.addActor(minimapTable)
        minimapTable.setSize(200f, 60f)

        val table = Table(Global.assets.uiSkin)
        val table2 = Table(Global.assets.uiSkin)
        table.run {
            add(getBundle("turns_left_message", "2")).row()
            add(minimapButton).size(32f, 16f).space(10f)
        }
        table2.run {
            add(getBundle("corrupted_message")).row()
            add(minimapButton2).size(32f, 16f).space(10f)
        }

        minimapTable.run {
            add(table)
            add(arrowActor).size(16f).space(5f).padTop(10f)
            add(table2)
        }
        minimapTable.setPosition(
            centerUIX() - minimapTable.width / 2,
            centerUIY() - minimapTable.height / 2
        )

    }

    /**
     * Called from onInit, onEnd and run(), so the table is detached however the tutorial stops.
     */
    fun removeMapButton() {
        minimapTable.remove()
    }



    /**
     * Set on the door click in the last state; onActingDone waits for it so completion comes only
     * after the action finishes.
     */
    var clickedDoor = false

    override suspend fun run() {
        // preset the corruption counters of the first two rooms
        Global.mc.currentDungeon?.let { dungeon ->
            dungeon.get(0, 0)?.corruptCounter = 1
            dungeon.get(0, 1)?.corruptCounter = 2
        }

        setTitle(getBundle("tut_map_title"))
        // Set before the prompt so onPieMenuOpened and onWindowOpen already respond.
        state = "open_map"
        // With a controller whose MAP key is bound, the key name goes into the text and the
        // visible HUD map button is marked, with mapButton preferred over smallMapButton. Without
        // that key, the selected model is marked with OPEN_PIE_MENU, and onPieMenuOpened then
        // moves the marker to the OpenMap skill.
        if(useController) {
            val mapKey =  Global.assets.getKeyNameOrNull(GameInput.MAP)
            if (mapKey != null) {
                setText(getBundle("tut_map0_c", mapKey))
                if(Global.hud?.mapButton?.isVisible == true) {
                    setMarker(Global.hud?.mapButton, EMarkerPosition.Down)
                    setMarker(Global.hud?.mapButton, EMarkerPosition.Up,
                        type = TutorialMarker.EMarkerType.Circle)
                }
                else if(Global.hud?.smallMapButton?.isVisible == true) {
                    setMarker(Global.hud?.smallMapButton, EMarkerPosition.Down)
                    setMarker(Global.hud?.smallMapButton, type = TutorialMarker.EMarkerType.Circle)
                }
            }
            else {
                setText(getBundle("tut_map0_c\'", ""))
                setMarker(Global.mc.selectedModel, 15f,
                    TutorialMarker.EMarkerType.Circle, null, GameInput.OPEN_PIE_MENU)
            }
        }
        else {
            if(Global.isTouchOnlyHUD())
                setText(getBundle("tut_map0_t"))
            else
                setText(getBundle("tut_map0"))

            if(Global.hud?.mapButton?.isVisible == true) {
                setMarker(Global.hud?.mapButton, EMarkerPosition.Down)
                setMarker(Global.hud?.mapButton, EMarkerPosition.Up,
                    type = TutorialMarker.EMarkerType.Circle)
            }
            else if(Global.hud?.smallMapButton?.isVisible == true) {
                setMarker(Global.hud?.smallMapButton, EMarkerPosition.Down)
                setMarker(Global.hud?.smallMapButton, type = TutorialMarker.EMarkerType.Circle)
            }
        }

        addText(getBundle("tut_map1"))
        // Resumes only when onWindowOpen sees moveMapWindow during open_map.
        waitUntil { onMapOpened }
        setText(getBundle("tut_map2"))
        clearMarkers()
        waitUntilContinue()

        setText(getBundle("tut_map3"))


        // Marker 1 goes on the current room, then after two seconds marker 2 goes on the END room.
        moveMapWindow.findMapButton { it?.current == true }.also { mapButton ->
            setMarker(mapButton, EMarkerPosition.Up, text = "1")
        }
        delay(2000)
        moveMapWindow.findMapButton { it?.roomType== DungeonFloorGenerator.RoomInfo.ERoomType.END }.also { mapButton ->
            setMarker(mapButton, EMarkerPosition.Up, text = "2")
        }

        setText(getBundle("tut_map4"))
        waitUntilContinue()
        clearMarkers()

        // The demonstration stays over the map until Continue, and is removed before the map
        // closes.
        showMapButton()
        setText(getBundle("tut_map5"))
        waitUntilContinue()
        removeMapButton()
        clearMarkers()

        // Set just before hideTable so onWindowClosed recognises this close and resets
        // onMapOpened.
        state = "close_map"
        moveMapWindow.hideTable()

        state = "move_to_another_room"
        clearMarkers()
        setText(getBundle("tut_map6"))

        delay(1000)
        // Takes the first door floor holding a DoorDevice and stores it even when none is found; a
        // marker is placed only for a real floor.
        Global.mc.currentRoom?.doorFloors?.firstOrNull {
            it?.deviceOnFloor is DoorDevice} .also {
                doorTile = it
            if(it != null) {
                setMarker(it)
            }
        }
        // run() ends here, and the callbacks below drive what is left.
        addText(getBundle("tut_map7"))

    }

    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        // Only during open_map, the existing markers are replaced with a circle on the pie menu's
        // OpenMap button.
        if(isState("open_map")) {
            pieMenu.findSkillButton { it is OpenMap }.also { button ->
                clearMarkers()
                setMarker(
                    button, type = TutorialMarker.EMarkerType.Circle)
            }
        }
    }

    /**
     * Returns true only for the map window during open_map.
     */
    override fun onWindowOpen(window: BaseWindow): Boolean {
        if(isState("open_map") && window == moveMapWindow) {
            onMapOpened = true
            return true }
        return false
    }

    override fun onWindowClosed(window: BaseWindow): Boolean {
        if(isState("close_map") && window == moveMapWindow) {
            onMapOpened = false
            return true }
        return false
    }

    /**
     * Picking MoveRoom toward the door's room completes the tutorial directly, and any other
     * ability falls through to the parent.
     */
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        if(ability is MoveRoom) {
            val room = ability.room
            if(room == (doorTile?.deviceOnFloor as? DoorDevice)?.getRoomToMove()) {
                isCompleted = true
                return true
            }
        }
        return super.onSetAbility(caster, ability)
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        // In the last state, clicking the marked door floor clears its marker and records the
        // click, and onActingDone then ends the tutorial.
        if(isState("move_to_another_room")) {
            if(targetFloor == doorTile) {
                clearMarkers()
                clickedDoor = true
                return true
            }
        }
        return false
    }

    override fun onActingDone() {
        if(isState("move_to_another_room") && clickedDoor) {
            setText(getBundle("tut_map8"))
            isCompleted = true
        }
    }
}
