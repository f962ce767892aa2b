/*
 * Runs the in-game frame loop as a libGDX Screen. Each render first advances and draws through
 * Global.vc, then takes at most one input, lets the tutorial and tip managers drop it, and turns
 * SELECT into a stored touch position. The input then goes either to the last open window or to
 * Global.gsm, and whatever is left drives cursor moves, map, zoom, hotkey and menu toggles. The
 * input field carries the frame's input between these stages and is reset to NONE at the end of
 * every render. goToMainMenu tears down the current room and Global.mc before switching to the
 * menu screen.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.utils.TimeUtils
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.StateMachine.ChooseSecondaryTargetState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView

class GameScreen : Screen {
    var startTime: Long = TimeUtils.nanoTime()
    /**
     * Input being handled in the current frame; render resets it to NONE at its end, and
     * resetGameInput clears it between frames.
     */
    var input: GameInput = GameInput.NONE
    var inputUp: GameInput = GameInput.NONE

    init {
        // kmTable shows only when no controller is in use and the HUD type is neither Mobile nor
        // Tablet; a null setting or hudType counts as neither, so the table stays visible.
        Global.hud?.updateHotKeys()
        Global.hud?.kmTable?.isVisible = !ViewController.useController &&
                Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) != true
    }

    override fun pause() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "pause")
    }

    override fun resume() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "resume")
    }

    override fun hide() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "Hide")
    }

    override fun show() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "Show")
        // Pressed state is reset and inGame set each time the screen is shown, so input held
        // before the switch is not replayed here.
        InputManager.resetPressed()
        InputManager.inGame = true
    }

    /**
     * Moves the cursor one floor in dir from a starting floor. If the found floor has a FloorView
     * and is not a wall (walls are allowed in debug), the cursor goes there; otherwise it is set
     * back to the start. Nothing happens while UI has focus or no floor is found. Example: with no
     * cursor floor and no selected unit, the move starts from the party leader's floor.
     */
    fun moveCursor(dir: Dir) {
        var nearstNewFloor: FloorModel? = null
        var arrivePoint = Global.vc.floorOnCursor?.model

        // Fall back to the selected unit, the party leader, then the room centre
        if (arrivePoint == null) {
            arrivePoint = Global.mc.selectedModel?.floor()
            if (arrivePoint == null) {
                arrivePoint = Global.mc.playerParty?.leader?.floor()
                if (arrivePoint == null) {
                    arrivePoint = Global.mc.currentRoom?.centerFloor
                }
            }
        }

        val floorView = arrivePoint?.view as? FloorView
        val model = floorView?.model
        // The flag is true only while the current state is ChooseTargetState or
        // ChooseSecondaryTargetState; it is false when Global.gsm or its state is null. If the
        // start floor's view is not a FloorView, model is null and the cursor does not move.
        nearstNewFloor = model?.nearstNonEmptyFloor(
                dir.toModelDir(),
                Global.gsm?.currentState?.equalsAmong(
                    ChooseTargetState, ChooseSecondaryTargetState
                ) ?: false
        )

        if (!Global.vc.uiFocus && nearstNewFloor != null) {
            val newView = nearstNewFloor.view as? FloorView
            if (newView != null && (Global.debug || !(nearstNewFloor.isWall())))
                Global.vc.setFloorOnCursor(newView)
            else
                Global.vc.setFloorOnCursor(floorView)
        }
    }

    override fun render(delta: Float) {
        // Act runs before draw, so each frame is drawn after that frame's updates.
        Global.vc.act(Global.mc, delta)
        Global.apiManager?.callBackProcessing()
        Global.vc.draw(Global.mc, delta)

        // Input is read only while the console is hidden and no undo is running.
        if (!(Global.console?.isVisible() ?: false) && !Global.cm.undoing) {
            input = Global.vc.receiveInput()
            if (input != GameInput.NONE) {
                val lastWindow = Global.vc.lastWindow
                // Windows with ignoreLock, and the MENU input, skip the tutorial and tip filters,
                // so the menu can always be toggled; a filter that returns false turns the input
                // into NONE.
                if (lastWindow?.ignoreLock != true && input != GameInput.MENU) {
                    if (TutorialManager.isRunning && !TutorialManager.onInputReceived(input)) input = GameInput.NONE
                    if (InGameTipManager.isRunning && !InGameTipManager.onInputReceived(input)) input = GameInput.NONE
                }
            }
            Global.vc.key = GameInput.NONE
            when (input) {
                GameInput.SELECT -> {
                    if (!Global.vc.uiFocus) {
                        // SELECT stores the cursor floor's coordinates in touchedPos, with zz
                        // wrapped in a new Height. With no floor under the cursor, xx and yy
                        // become -100 and zz keeps its old value, but the input still goes on as
                        // SELECT.
                        val model = Global.vc.floorOnCursor?.model
                        if (model != null) {
                            Global.mc.touchedPos.xx = model.pos.xx
                            Global.mc.touchedPos.yy = model.pos.yy
                            Global.mc.touchedPos.zz = Height(model.pos.zz)
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                Gdx.app.debug(
                                        "DEBUG", "Clicked position:" +
                                        Global.mc.touchedPos.xx + "," +
                                        Global.mc.touchedPos.yy + "," +
                                        Global.mc.touchedPos.zz
                                )
                            input = GameInput.SELECT
                        } else {
                            Global.mc.touchedPos.xx = -100
                            Global.mc.touchedPos.yy = -100
                        }
                    }
                }

                else -> {}
            }
        }

        if (input != GameInput.NONE) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "key" + input)
            // With UI focus the window gets the input and it is not cleared, so the second switch
            // below still acts on it. Without focus, input that Global.gsm handles (returns true)
            // is cleared and marked as a processed click.
            if (Global.vc.uiFocus)
                Global.vc.lastWindow?.onInputReceived(input)
            else if (Global.gsm?.onInputReceived(input) == true) {
                input = GameInput.NONE
                Global.vc.clickProcessed = true
            }
        }

        // Button-up events go to Global.gsm only without UI focus, and the console and undo check
        // does not apply to them.
        val buttonUp = Global.vc.receiveButtonUp()
        if (buttonUp != GameInput.NONE && !Global.vc.uiFocus)
            Global.gsm?.onButtonUp(buttonUp)

        // Only input left unhandled above reaches these global actions.
        if (!(Global.console?.isVisible() ?: false) && !Global.cm.undoing) {
            when (input) {
                GameInput.UL -> {
                    moveCursor(Dir.UL)
                    // Keyboard or pad cursor moves hide the stick and analogue mouse cursors.
                    Global.vc.stickCursor.isVisible = false
                    Global.vc.analogueMouseCursor.isVisible = false
                }

                GameInput.UR -> {
                    moveCursor(Dir.UR)
                    Global.vc.stickCursor.isVisible = false
                    Global.vc.analogueMouseCursor.isVisible = false
                }

                GameInput.DL -> {
                    moveCursor(Dir.DL)
                    Global.vc.stickCursor.isVisible = false
                    Global.vc.analogueMouseCursor.isVisible = false
                }

                GameInput.DR -> {
                    moveCursor(Dir.DR)
                    Global.vc.stickCursor.isVisible = false
                    Global.vc.analogueMouseCursor.isVisible = false
                }

                GameInput.MAP -> {
                    // Closing the map is always allowed; opening it needs cmRunning to be false
                    // and no UI focus.
                    if (Windows.moveMapWindow.hasParent())
                        Windows.moveMapWindow.hideTable()
                    else if (!Global.cm.cmRunning && !Global.vc.uiFocus) {
                        Windows.moveMapWindow.setMap()
                        Windows.moveMapWindow.open()
                    }
                }

                GameInput.ZOOMIN -> {
                    // Zoom is blocked while the quest presenter is shown or UI has focus;
                    // Global.gsm is told after the camera changes.
                    if (!Windows.questPresenter.hasParent() && !Global.vc.uiFocus) {
                        Global.vc.zoomIn()
                        Global.gsm?.onCameraMoved()
                    }
                }

                GameInput.ZOOMOUT -> {
                    if (!Windows.questPresenter.hasParent() && !Global.vc.uiFocus) {
                        Global.vc.zoomOut()
                        Global.gsm?.onCameraMoved()
                    }
                }

                GameInput.SHOW_KEYS -> {
                    // A null setting makes this assignment a no-op. Otherwise the flag flips, the
                    // HUD is resized and repositioned for the new labels, and the setting is
                    // written out.
                    Settings.setting?.showHotKeys = !(Settings.setting?.showHotKeys ?: false)
                    Global.hud?.setEltsSize()
                    Global.hud?.setEltsPosition()
                    Settings.writeSetting()
                }

                GameInput.SET_DEFAULT -> Global.vc.setDefaultScreenPosition()
                GameInput.MENU -> {
                    if (Windows.inGameMenuWindow.hasParent())
                        Windows.inGameMenuWindow.hideTable()
                    else
                        Windows.inGameMenuWindow.open()
                }
                else -> {}
            }
        }
        // These per-frame flags are cleared before checkUIFocus recomputes focus, which the next
        // frame's routing then uses.
        input = GameInput.NONE
        Global.vc.keyProcessed = false
        Global.cm.act()
        Global.console?.draw()
        InputManager.run(delta)
        Global.vc.checkUIFocus()
    }

    fun resetGameInput() {
        input = GameInput.NONE
    }

    override fun resize(width: Int, height: Int) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "Resize")
        // Resizing is handled by Global.vc; this screen keeps no size of its own.
        Global.vc.resize(width, height)
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "actual :$width , $height")
        }
    }

    /**
     * Order matters here. The room view is cleared and removed, and the selection dropped on the
     * old controller, before Global.mc is replaced by a fresh ModelController. Then the current
     * state exits and both music tracks stop before MenuScreen is shown.
     */
    fun goToMainMenu() {
        TutorialManager.end()
        Global.mc.currentRoom?.apply {
            view?.clear()
            view?.remove()
        }
        Global.mc.selectedModel = null
        Global.mc = ModelController()
        Global.gsm?.currentState?.exit()
        SoundManager.stopAmbientMusic()
        SoundManager.stopMusic()
        Global.game.setScreen(MenuScreen())
    }

    override fun dispose() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "dispose")
    }

    fun initialize() {
    }
}
