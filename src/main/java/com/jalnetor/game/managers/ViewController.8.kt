package com.jalnetor.game.managers

import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.PieSkillButton
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import java.util.ArrayList
import kotlin.math.atan2

class ViewController {
    private var floorOnCursor: FloorView? = null
        private set

    var movedBefore = false
    var movedTimer: Float = 0.toFloat()
    var uiFocus = false

    val lastWindow: BaseWindow?
        get() {
            // The top of the window stack, or null when no window is open.
            if (windowStack.isEmpty()) return null
            return windowStack[windowStack.size - 1]
        }

    private var stickCursor: ViewUnitActor

    private var analogueMouseCursor: ViewUnitActor

    private var stage: MyStage
    private var stageFrame: Table

    private val ui_stage: MyControllerMenuStage

    private val windowStack: ArrayList<BaseWindow>

    private var key: GameInput = GameInput.NONE

    companion object {
        private var mouseScrolled = 0
        private var width = 0

        /**
         * True only when the converted tile index lies inside the selected party's view bounds.
         * Global.mc.selectedParty must not be null.
         */
        @JvmOverloads
        internal fun testZone(x: Int, y: Int, dir: Dir? = null): Boolean {
            var xx: Int
            var yy: Int
            yy = 0
            return toXX(x * 1.0f, y * 1.0f, dir) > -1
                    && toYY(x * 1.0f, y * 1.0f, dir) > -1
                    && toXX(x * 1.0f, y * 1.0f, dir) < Global.mc?.selectedParty!!.model.view.width
                    && toYY(x * 1.0f, y * 1.0f, dir) < Global.mc?.selectedParty!!.model.view.length
        }

        @JvmOverloads
        fun toX(x: Int, y: Int, dir: Dir? = null): Float {
            return if (dir == null) {
                x * Global.wTile - y * Global.wTile
            } else {
                if (dir === Dir.DL) {
                    x * Global.wTile - y * Global.wTile - Global.wTile
                } else if (dir === Dir.DR) {
                    x * Global.wTile - y * Global.wTile
                } else if (dir === Dir.UR) {
                    x * Global.wTile - y * Global.wTile + Global.wTile
                } else {
                    x * Global.wTile - y * Global.wTile
                }
            }
        }

        @JvmOverloads
        fun toX(x: Float, y: Float, dir: Dir? = null): Float {
            return if (dir == null) {
                x * Global.wTile - y * Global.wTile
            } else {
                if (dir === Dir.DL) {
                    x * Global.wTile - y * Global.wTile - Global.wTile
                } else if (dir === Dir.DR) {
                    x * Global.wTile - y * Global.wTile
                } else if (dir === Dir.UR) {
                    x * Global.wTile - y * Global.wTile + Global.wTile
                } else {
                    x * Global.wTile - y * Global.wTile
                }
            }
        }

        @JvmOverloads
        fun toXX(x: Float, y: Float, dir: Dir? = null): Int {

            val xx: Float
            val yy: Float
            if (dir === Dir.UL) {
                yy = (x / Global.dTile - y / Global.dTile).round().toFloat() + 1
                xx = (x / Global.wTile + y / Global.wTile).round().toFloat() - 1
            } else {
                yy = (x / Global.dTile - y / Global.dTile).round().toFloat()
                xx = (x / Global.wTile + y / Global.wTile).round().toFloat()
            }

            return xx.toInt()
        }

        @JvmOverloads
        fun toYY(x: Float, y: Float, dir: Dir? = null): Int {
            val xx: Float
            val yy: Float
            if (dir === Dir.UL) {
                yy = (x / Global.dTile - y / Global.dTile).round().toFloat() + 1
                xx = (x / Global.wTile + y / Global.wTile).round().toFloat() - 1
            } else {
                yy = (x / Global.dTile - y / Global.dTile).round().toFloat()
                xx = (x / Global.wTile + y / Global.wTile).round().toFloat()
            }

            return yy.toInt()
        }

        @JvmOverloads
        fun toY(x: Int, y: Int, dir: Dir? = null): Float {
            return if (dir == null) {
                y * .5f * Global.wTile + x * .5f * Global.wTile - .5f * Global.wTile
            } else {
                if (dir === Dir.DL) {
                    y * .5f * Global.wTile + x * .5f * Global.wTile - .5f * Global.wTile - Global.dTile
                } else if (dir === Dir.DR) {
                    y * .5f * Global.wTile + x * .5f * Global.wTile - .5f * Global.wTile
                } else if (dir === Dir.UR) {
                    y * .5f * Global.wTile + x * .5f * Global.wTile - .5f * Global.wTile + Global.dTile
                } else {
                    y * .5f * Global.wTile + x * .5f * Global.wTile - .5f * Global.wTile
                }
            }
        }

        /**
         * Example: a height of 5 gives a Z of 3.0.
         */
        fun toZ(height: Int): Float {
            return height * 0.6f
        }
    }

    val digitalCursor: ViewUnitActor
        get() = stickCursor

    init {
        this.windowStack = ArrayList()

        stage = Global.stageAsMyControllerMenuStage!!

        //make a frame for the stage to render - effitive for controller support on Stage
        stageFrame = Table()
        stageFrame.setDebug(Global.debugDisplay)

        //make a man we can move with the stick
        stickCursor = ViewUnitActor(Global.ui_assets.valkyrSketch!!)

        //controller cursor for Stage menus
        this.ui_stage = Global.ui_stage as MyControllerMenuStage
        analogueMouseCursor = ViewUnitActor(Global.ui_assets.chars_Rook!!)
        // The cursor sprite is drawn at one eighth scale.
        analogueMouseCursor.setScaleX(0.125f)
        analogueMouseCursor.setScaleY(0.125f)
        analogueMouseCursor.setBabyMode(true)
    }

    fun moveCursorDigital(cursorX: Float, cursorY: Float, deadZoneSquare: Float, sensitivity: Float) {
        if (!Global.cm.cmRunning) {
            // deadZoneSquare is compared with the squared stick length, so it must already be
            // squared; for example, a dead zone radius of 0.2 is passed as 0.04.
            if (cursorX * cursorX + cursorY * cursorY > deadZoneSquare) {
                if (!movedBefore) {
                    // Picks the starting tile in this order: the floor under the cursor, the
                    // selected model's floor, the party leader's floor, the room's center floor.
                    val modFloor = (Global.vc.floorOnCursor?.model
                        ?: (Global.mc.selectedModel?.floor()
                            ?: (Global.mc.playerParty?.leader?.floor() ?: Global.mc.currentRoom?.centerFloor)))
                    val coord = modFloor?.coord

                    if (coord != null) {
                        val cx = coord.xx
                        val cy = coord.yy

                        // Y is negated so that a negative Y reading gives 0–180 degrees; 57.295776
                        // is 180/π. Example: (1, -1) gives atan2(1, 1) = 45°, which is UR.
                        val directionAsAngle = atan2((-cursorY).toDouble(), cursorX.toDouble()).toFloat() * 57.295776f

                        var direction = if (directionAsAngle < 0) directionAsAngle + 360 else directionAsAngle

                        var dir: Dir? = null
                        var input: GameInput? = null
                        // The ranges are inclusive and the first match wins, so exactly 90° is UR,
                        // 180° is UL and 270° is DL.
                        if (direction in 0.0f..90.0f) {
                            dir = Dir.UR
                            input = GameInput.UR
                        } else if (direction in 90.0f..180.0f) {
                            dir = Dir.UL
                            input = GameInput.UL
                        } else if (direction in 180.0f..270.0f) {
                            dir = Dir.DL
                            input = GameInput.DL
                        } else if (direction in 270.0f..360.0f) {
                            dir = Dir.DR
                            input = GameInput.DR
                        }

                        if (dir != null && input != null) {

                            // When the state machine consumes the input, this returns before
                            // movedBefore is set, so the same input is sent again on every frame
                            // the stick stays pushed.
                            if (Global.gsm?.onInputReceived(input) == true) {
                                return
                            }

                            // The target is the neighbouring tile in dir. Only a walkable tile
                            // moves the cursor, but the step is latched below even when the tile
                            // is blocked.
                            val to = Global.mc.currentRoom?.get(Coord(cx, cy) + dir.toModelDir())
                            if (to != null && to.isWalkable) {
                                stickCursor.x = toX(to.xx, to.yy)
                                stickCursor.logicalY = toY(to.xx, to.yy)
                                stickCursor.logicalZ = toZ(to.topHeight)

                                val toView = to.view as? FloorView
                                // The setter is called only when the floor actually changes.
                                if (floorOnCursor != toView) {
                                    Global.vc.setFloorOnCursor(toView)
                                }
                            }

                            movedTimer = 0.0f
                            // Latches the move: the stick must go back inside the dead zone (the
                            // else branch) before the cursor can step again, so one push moves
                            // exactly one tile.
                            movedBefore = true
                        }
                    }
                }
            } else {
                movedBefore = false
            }
        }
    }
    fun getDiagonalInput(cursorX: Float, cursorY: Float):GameInput? {

        // 0.04 is the square of a 0.2 stick radius. Returns null inside that radius or when no
        // tile can be found.
        if (cursorX * cursorX + cursorY * cursorY > 0.040000003f) {

                val modelFloor = (Global.vc.floorOnCursor?.model
                    ?: (Global.mc.selectedModel
                        ?: (Global.mc.playerParty?.leader
                            ?: Global.mc.currentRoom?.centerFloor ) ))
                val coord = modelFloor?.coord
                if (coord != null) {
                    val cx = coord.xx
                    val cy = coord.yy

                    val directionAsAngle = atan2((-cursorY).toDouble(), cursorX.toDouble()).toFloat() * 57.295776f
                    var direction = if (directionAsAngle < 0) directionAsAngle + 360 else directionAsAngle

                    var dir: Dir? = null
                    var input: GameInput? = null
                    if (direction in 0.0f..90.0f) {
                        dir = Dir.UR
                        input = GameInput.UR
                    } else if (direction in 90.0f..180.0f) {
                        dir = Dir.UL
                        input = GameInput.UL
                    } else if (direction in 180.0f..270.0f) {
                        dir = Dir.DL
                        input = GameInput.DL
                    } else if (direction in 270.0f..360.0f) {
                        dir = Dir.DR
                        input = GameInput.DR
                    }
                    return input
                    }
              }
        return null
    }

    //moves the cursor with a controller in the menus
    fun moveCursorMenu(cursorX: Float, cursorY: Float, diagonal: Boolean = false) {
        if (cursorX * cursorX + cursorY * cursorY > 0.040000003f) {
            if (!movedBefore) {
                val statex = toXX(stickCursor.x, stickCursor.y)
                val statey = toYY(stickCursor.x, stickCursor.y)
                val directionAsAngle = atan2((-cursorY).toDouble(), cursorX.toDouble()).toFloat() * 57.295776f
                var direction = if (directionAsAngle < 0) directionAsAngle + 360 else directionAsAngle

                val inputMenu: GameInput
                if (diagonal) {
                    if (direction in 0.0f..90.0f) {
                        inputMenu = GameInput.MENU_UR
                    } else if (direction in 90.0f..180.0f) {
                        inputMenu = GameInput.MENU_UL
                    } else if (direction in 180.0f..270.0f) {
                        inputMenu = GameInput.MENU_DL
                    } else {
                        inputMenu = GameInput.MENU_DR
                    }
                } else {
                    // Cardinal sectors are 90° wide and centred on the axes, so 30° gives MENU_R
                    // here but MENU_UR in diagonal mode. Angles below 45° or above 315° fall
                    // through to MENU_R.
                    if (direction in 45.0f..135.0f) {
                        inputMenu = GameInput.MENU_U
                    } else if (direction in 135.0f..225.0f) {
                        inputMenu = GameInput.MENU_L
                    } else if (direction in 225.0f..315.0f) {
                        inputMenu = GameInput.MENU_D
                    } else {
                        inputMenu = GameInput.MENU_R
                    }
                }

                // With uiFocus set, the move goes to the window cursor instead of the menu cursor.
                if (uiFocus) {
                    InputManager.moveWindowCursor(inputMenu)

                } else
                    InputManager.moveMenuCursor(inputMenu)

                movedTimer = 0.0f
                movedBefore = true
            }
        } else {
            movedBefore = false
        }
    }

    fun receiveInput(): GameInput {

        if (InputManager.lockInput)
            return GameInput.NONE

        val setting = Settings.setting
        if (setting != null && setting.allowGamePad) {

            val inputMethod = InputManager.inputMethod
            val controller: Controller?
            if (inputMethod != null)
                controller = inputMethod.controller
            else
                controller = InputManager.currentController

            val controller_exists = Controllers.getControllers().size > 0

            if (controller_exists) {
                // When a controller is connected and the on-screen keyboard is showing, no input
                // at all is reported, not even the mouse wheel.
                if (Global.apiManager?.isOnScreenKeyboardShown == true) { //cut short
                    return GameInput.NONE
                }

            }
            // In game with no UI focus, both sticks go through processAnalogue. Otherwise the left
            // stick drives the mouse cursor or the menu cursor.
            if (!uiFocus && InputManager.inGame) {
                if (controller_exists && controller != null) {
                    processAnalogue(
                        controller.getAxis(controller.mapping.axisRightX),
                        controller.getAxis(controller.mapping.axisRightY),
                        InputManager.rDeadZone,
                        InputManager.rSensitivity, InputManager.getGameInput(ControllerButton.RIGHTANALOGUE), true
                    )

                    processAnalogue(
                        controller.getAxis(controller.mapping.axisLeftX),
                        controller.getAxis(controller.mapping.axisLeftY),
                        InputManager.lDeadZone,
                        InputManager.lSensitivity, InputManager.getGameInput(ControllerButton.LEFTANALOGUE), true
                    )
                }
            } else {

                if (controller_exists && controller != null) {
                    if (InputManager.getGameInput(ControllerButton.LEFTANALOGUE) === GameInput.MOVE_MOUSE) {
                        moveCursorMouse(
                            controller.getAxis(controller.mapping.axisLeftX),
                            controller.getAxis(controller.mapping.axisLeftY),
                            InputManager.lDeadZone,
                            InputManager.lSensitivity
                        )
                    } else if (InputManager.getGameInput(ControllerButton.RIGHTANALOGUE) === GameInput.MOVE_MOUSE) {
                        moveCursorMouse(
                            controller.getAxis(controller.mapping.axisLeftX),
                            controller.getAxis(controller.mapping.axisLeftY),
                            InputManager.rDeadZone,
                            InputManager.rSensitivity
                        )
                    } else {
                        moveCursorMenu(
                            controller.getAxis(controller.mapping.axisLeftX),
                            controller.getAxis(controller.mapping.axisLeftY),
                            Global.vc.lastWindow?.diagonalInput == true
                        )
                    }

                    //secondary function - secondary scrolling.
                    if (!Global.vc.windowStack.isEmpty()) {
                        val primary = lastWindow?.primaryScrollPane
                        if (primary != null) {
                            val xAxisRight = controller.getAxis(controller.mapping.axisRightX)
                            val yAxisRight = controller.getAxis(controller.mapping.axisRightY)
                            // The squared length of the right stick is compared with rDeadZone as
                            // it is. Tooltip and focus are cleared before scrolling, so a focused
                            // actor does not keep the view in place.
                            if (xAxisRight * xAxisRight + yAxisRight * yAxisRight > InputManager.rDeadZone) {
                                TooltipManager.releaseTooltip()
                                Global.ui_stage?.setFocusedActor(null)
                                ui_stage.setFocusedActor(null)
                                scrollPrimaryScrollPane(primary, xAxisRight, yAxisRight)
                            }
                        }
                    }

                }
            }
        }
        // The wheel is checked before keys and reset to 0 before returning, so each non-zero value
        // gives one WHEEL_UP or WHEEL_DOWN. On Mac the sign is flipped first.
        if (mouseScrolled != 0) {
            if (UIUtils.isMac) {
                mouseScrolled = -mouseScrolled
            }

            if (mouseScrolled < 0) {
                mouseScrolled = 0
                return InputManager.keyMapping!!.getKey(MouseButtons.WHEEL_UP.v) ?: GameInput.NONE
            } else {
                mouseScrolled = 0
                return InputManager.keyMapping!!.getKey(MouseButtons.WHEEL_DOWN.v) ?: GameInput.NONE
            }
        }
        // While key is not NONE it is returned as is, without polling InputManager.keyDown again.
        if (key != GameInput.NONE) {
            return key
        } else {
            key = InputManager.keyDown
            if (key != GameInput.NONE) {
                // If the analogue mouse press lands on UI, SELECT is reported as NONE, so the
                // press acts only in the UI.
                if (key == GameInput.SELECT) {
                    return if (touchDownAnalogue()) {
                        GameInput.NONE
                    } else key
                }
                return key
            }

            return GameInput.NONE
        }
    }

    fun touchDownAnalogue(): Boolean {

        //if affected by UI, button pressed happens in UI land - not actual land
        if (analogueMouseCursor.isVisible) {

            // With the pie menu open, the press is left to the game, not to the UI stage.
            if (Global.hud?.pieMenu?.isOpened == true) {
                return false
            }
            var vec = Vector2(0f, 0f)

            analogueMouseCursor.localToScreenCoordinates(vec)
            analogueMouseCursor.toFront()

            // The cursor's local origin is converted to screen coordinates and sent as pointer 0,
            // button -1. The return value is true only if the UI stage handled the touch.
            if (Global.ui_stage!!.touchDown(vec.x.toInt(), vec.y.toInt(), 0, -1)) {
                return true
            }
        }
        return false
    }

    fun touchUpAnalogue(): Boolean {

        //if affected by UI, button pressed happens in UI land - not actual land
        if (analogueMouseCursor.isVisible) {

            var vec = Vector2(0f, 0f)

            analogueMouseCursor.localToScreenCoordinates(vec)
            analogueMouseCursor.toFront()

            if (Global.ui_stage!!.touchUp(vec.x.toInt(), vec.y.toInt(), 0, -1)) {
                return true;
            }
        }
        return false


    }

    fun processAnalogue(cursorX: Float, cursorY: Float, deadZone: Float, sensitivity: Float,
                        analogueInput: GameInput?, cyclePieMenu: Boolean) {

        val pieMenu: PieSkillMenu? = Global.hud?.pieMenu
        val depth = cursorX * cursorX + cursorY * cursorY

        //for pie menu
        if (pieMenu?.isOpened == true && cyclePieMenu) {
            // 0.5 is a squared length, so the stick must be pushed past about 0.71 before a pie
            // slice is chosen. Y is negated the same way as in the cursor code.
            if (depth > .5f) {
                val select: PieSkillButton? = pieMenu?.getSkillButton(cursorX, -cursorY)
                if(select != null){
                    pieMenu?.highlightSkill(select)
                }
            }
        } else {

            when (analogueInput) {
                GameInput.MOVE_CURSOR_CLICK_DRAG -> {
                    if (!Global.cm.cmRunning)
                        moveCursorAnalogue(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.MOVE_CURSOR_DIGITAL -> {
                    if (!Global.cm.cmRunning)
                        moveCursorDigital(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.MOVE_MOUSE -> {
                    if (!Global.cm.cmRunning)
                        moveCursorMouse(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.ENEMY_PAN_CAMERA -> {
                    // Panning is blocked only when Global.cm.cmRunning and the centerEnemy setting
                    // are both true.
                    if (!(Global.cm.cmRunning && Settings.setting?.centerEnemy == true))
                                panAnalogue(cursorX, cursorY, deadZone, sensitivity)
                }
                else -> {
                }
            }
        }
    }

    fun receiveButtonUp(): GameInput {


        return InputManager.keyUp

    }

    fun setFloorOnCursor(floorView: FloorView?, focusCamera: Boolean = false) {
        // The camera focus request is sent before the new floor is stored.
        if (focusCamera) {
            Global.gsm?.onInputReceived(GameInput.MOVE_CURSOR_DIGITAL)
        }

        floorOnCursor = floorView
    }

    fun setCursorOnFloor() {

        // In Inspection with nothing selected, the cursor goes to the active unit's floor and no
        // tile-change event is sent.
        if (Global.mc.selectedModel == null && Global.mc.metaState == Environment.EMetaState.Inspection) {
            val activeUnit = Global.mc.playerParty?.activeUnit
            if (activeUnit != null) {
                val newFloor = activeUnit.floor()
                Global.vc.setFloorOnCursor(newFloor?.view as? FloorView)
            }
            return
        }

        val currentFloor = Global.mc.playerParty?.activeUnit?.floor()
        val leaderFloor = Global.mc.playerParty?.leader?.floor()
        // Uses the active unit's floor, or the leader's floor if there is none. The tile-change
        // event is sent only when the active unit has a floor.
        Global.vc.setFloorOnCursor(currentFloor?.view as? FloorView ?: leaderFloor?.view as? FloorView)
        if (currentFloor != null)
            Global.gsm?.onCursorOnTileChanged(null, currentFloor)
    }

    fun setAnalogueCursor() {

        //first move
        val floorOnCursor = this.floorOnCursor
        if (floorOnCursor != null) {
            stickCursor.setPositionTop(floorOnCursor)
        } else {
            val leaderView = Global.mc.playerParty?.leader?.view as? UnitView
            if (leaderView != null) {
                stickCursor.setPositionTop(leaderView)
            } else {
                val firstTile = Global.mc.currentRoom?.rndEmptyFloor?.view as? FloorView
                if (firstTile != null)
                    stickCursor.setPositionTop(firstTile)
            }
        }
        // Removed before being added, so the actor has a single parent even when this is called
        // more than once.
        stickCursor.remove()
        this.stage.addActor(stickCursor)


        this.stage.addActor(stageFrame)
        // The frame always gets a fixed size of 1280 × 800, whatever the stage size is.
        stageFrame.setSize(1280.0f, 800.0f)
        stageFrame.toFront()
    }

    fun setControllerMouseCursor(resetPos: Boolean = true) {

        if (resetPos) {
            analogueMouseCursor.setPosition(ui_stage.width / 2, ui_stage.height / 2)
        }

        //add actor to screen. which have Z ordering, so draw last (top)
        analogueMouseCursor.remove()
        Global.ui_stage!!.addActor(analogueMouseCursor)
        analogueMouseCursor.toFront()

        // The frame is taken off the stage while the controller mouse cursor is in use.
        stageFrame.remove()
    }

    fun checkUIFocus() {

        // This only ever clears uiFocus; it never sets it.
        if (this.windowStack.isEmpty()) {
            Global.vc.uiFocus = false
        }

    }

    fun canScene2dMoveTo(unitActor: ActorView): Boolean {
        val vector = Vector2(0f, 0f)
        analogueMouseCursor.localToScreenCoordinates(vector)
        analogueMouseCursor.toFront()

        // True when the actor under the analogue cursor is in the stage's actionable inputs or
        // actionable actors.
        val canMove = this.ui_stage.actionableInputs.contains(this.ui_stage.getHoveredActors(vector.x, vector.y, unitActor)) ||
                this.ui_stage.actionableActors.contains(this.ui_stage.getHoveredActors(vector.x, vector.y, unitActor))
        return canMove
    }
}
