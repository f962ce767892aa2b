/*
 * Handles input for a debug mode that edits the room directly: it rotates and pans the camera,
 * selects units, moves or swaps models between floors, turns models a quarter step, and raises or
 * lowers floors. Floor actions use the floor of the model at the touched position, and every
 * handled input returns true.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.model.UnitModel

object DebugState : GameState() {
    override var stateName: String = "Debug"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
    }

    override fun exit() {
        super.exit()
    }

    override fun onInputReceived(input: GameInput): Boolean {
        val touched = Global.mc.getModel(Global.mc.touchedPos)
        val floorOnCursor = touched?.floor()
        val content = floorOnCursor?.content

        when (input) {
            // Rotation and panning act only while no command is running; during one, these inputs
            // fall through to the floor checks, match none of them and end as false.
            GameInput.ROTATEL -> if (!Global.cm.cmRunning) {
                val roomView = Global.vc.currentRoomView
                roomView?.rotateScreen()
                return true
            }
            GameInput.ROTATER -> if (!Global.cm.cmRunning) {
                val roomView = Global.vc.currentRoomView
                roomView?.rotateScreen(false)
                return true
            }
            GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> if (!Global.cm.cmRunning) {
                Global.vc.panDigital(input)
                return true
            }
            else -> {
            }
        }
        if (floorOnCursor != null) {
            if (input == GameInput.SELECT) {
                // Selecting the already selected unit opens its info window; selecting any other
                // unit makes that unit the selection.
                if (content != null && content is UnitModel) {
                    // Floor clicked on has unit on it
                    if (Global.mc.selectedModel == content) {
                        // Open unit info window
                        Windows.unitInfoWindow.unit = content
                        Windows.unitInfoWindow.open()
                    } else {
                        Global.mc.selectedModel = content
                    }
                } else {
                    // Floor clicked on has no unit on it
                    if (Global.mc.selectedModel != null) {
                        // The clicked floor's content and the selected unit's floor are captured
                        // before setUnit changes them. Example: unit U is selected on floor A and
                        // floor B holding a non-unit model M is clicked: U moves to B, M moves to
                        // A, and the selection clears. If B is empty, only U moves.
                        val prevModel = floorOnCursor.content
                        val prevFloor =
                            Global.mc.selectedModel!!.floor()

                        // Move selectedModel to the clicked floor and fix Model<->View
                        Global.mc.currentRoom?.setUnit(Global.mc.selectedModel!!, floorOnCursor)
                        Global.mc.selectedModel?.matchView()

                        // If there was a model, move it to the selected unit's previous floor
                        if (prevModel != null && prevFloor != null) {
                            Global.mc.currentRoom?.setUnit(prevModel, prevFloor)
                            prevModel.matchView()
                        }
                        Global.mc.selectedModel = null
                    }
                }
                return true
            }
            if (input == GameInput.INFO) {
                if (content != null) {
                    // Each press turns the content a quarter step; a device on the floor turns
                    // only when the floor has no content.
                    content.modelDir = content.modelDir.rotate90(1)
                    content.matchView()
                } else {
                    val dev = floorOnCursor.deviceOnFloor
                    if (dev != null) {
                        dev.modelDir = dev.modelDir.rotate90(1)
                        dev.matchView()
                    }
                }
                return true
            }
            // Any of the three cancel inputs clears the selection, but only while a floor is under
            // the cursor.
            if (input === GameInput.CANCEL_N_UNDO || input === GameInput.CANCEL || input == GameInput.CANCEL_OR_MENU) {
                Global.mc.selectedModel = null
                return true
            }
            if (input == GameInput.QUICK_SLOT1) {
                MyCommandExecutor.raise(floorOnCursor)
                return true
            }
            if (input == GameInput.QUICK_SLOT2) {
                MyCommandExecutor.lower(floorOnCursor)
                return true
            }
        }
        // False means the input was not handled, which includes SELECT, INFO, cancel and quick
        // slots when no floor is under the cursor.
        return false
    }
}
