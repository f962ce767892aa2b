package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.bitfire.postprocessing.PostProcessor
import com.bitfire.postprocessing.effects.Bloom
import com.bitfire.utils.ShaderLoader
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.PathComputer.EIconType
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyActorGestureListener
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PieSkillButton
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.SkillIconViewUnit
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.ItemShrineModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.screens.BaseMenuScreen
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.view.Direction
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.BookView
import com.jalnetor.game.view.BottomEffectView
import com.jalnetor.game.view.CardView
import com.jalnetor.game.view.CorpseView
import com.jalnetor.game.view.DeviceView
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.ItemShrineView
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.ScrollView
import com.jalnetor.game.view.TerrainView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import com.jalnetor.game.view.ViewUnitActor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.minusAssign
import ktx.actors.plusAssign
import ktx.actors.then
import ktx.async.KtxAsync
import ktx.math.plus
import ktx.math.times
import ktx.math.unaryMinus
import ktx.scene2d.Scene2DSkin
import space.earlygrey.shapedrawer.ShapeDrawer
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Nested actions, gesture listeners and the useController setter reach this instance through
 * Global.vc, so they work only once it has been built and published there.
 */
class ViewController(private var assets: Assets) {

	/**
	 * Shared by every view and by the nested action classes; the setters here notify the HUD,
	 * settings and windows directly.
	 */
	companion object {
		/**
		 * The conversions below step by half of these sizes (40 and 20 pixels), so neighbouring
		 * tiles overlap by half a tile on each screen axis.
		 */
		const val TILE_WIDTH: Int = 80

		const val TILE_HEIGHT: Int = 40

		const val TILE_Z: Int = 13

		/**
		 * Screen position of tile 0,0 under the current rotation; toX(0, 0) returns exactly
		 * INITIAL_X. updateInitialPoint rewrites both so the room's middle lands on centerX,
		 * centerY.
		 */
		var INITIAL_X = 0f
		var INITIAL_Y = 0f

		/**
		 * Written by act every frame from sine waves: flickerValue, flickerValue2, flickerValue3
		 * and flickerValue4 each stay in 0..1, flickerValue5 stays in 0.15..0.35.
		 */
		var flickerValue = 0f
		var flickerValue2 = 0f
		var flickerValue3 = 0f
		var flickerValue4 = 0f
		var flickerValue5 = 0f

		/**
		 * Last window size given to resize.
		 */
		var width = 0
		var height = 0

		/**
		 * Wheel amount stored by the UI stage's scroll listener; receiveInput turns it into one
		 * wheel input and sets it back to 0.
		 */
		var mouseScrolled = 0
		/**
		 * Written only when a left click is handled as MENU_SELECT, i.e. outside the game or while
		 * the UI has focus.
		 */
		var mouseX = 0f
		var mouseY = 0f

        /**
         * Created by setStage on the UI stage's batch; null until setStage has run.
         */
        var  shapeDrawer: ShapeDrawer? = null

        /**
         * The whole setter is skipped while InputManager.controllerSelecting is true, so the value
         * cannot change during controller selection.
         */
        var useController = false
            set(value) {
                if(!InputManager.controllerSelecting) {
                    if(field != value) {
                        field = value
                        ButtonInfoTable.updateHotKeys()
                        Global.hud?.updateHotKeys()
                        val hudType = Settings?.setting?.hudType
                        // The keyboard/mouse table shows only in mouse mode and only when the HUD
                        // type is neither Mobile nor Tablet; with no settings loaded it counts as
                        // a desktop HUD.
                        Global.hud?.kmTable?.setVisible(!value && (hudType == null || !hudType.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet)))
                        Global.hud?.setEltsSize()
                        Global.hud?.setEltsPosition()

                        (Global.game.screen as? BaseMenuScreen)?.updateHotKeys()
                        if(value) {
                            // Parks the system cursor at the display's far corner, the width and
                            // height of the display mode, so it stays out of the way while the
                            // controller drives.
                            var displayMode: Graphics.DisplayMode = Gdx.graphics.displayMode
                            Gdx.input.setCursorPosition(displayMode.width, displayMode.height)
                        }
                        // The topmost window refreshes its own hotkey hints only in game; menus
                        // outside the game are handled by BaseMenuScreen above.
                        if(InputManager.inGame && Global.vc.windowStack.isNotEmpty()) {
                            Global.vc.windowStack.last()?.updateHotkeys()
                        }
                    }
                    // Runs even when the value did not change, so assigning the same value again
                    // re-applies the mouse enable or disable.
                    if(value) {
                        if(InputManager.inputMethod != null) {
                            InputManager.disableMouse()
                        }
                    }
                    else{
                        InputManager.enableMouse()
                        if (InputManager.inputMethod != null) {
                            InputManager.hideControllerMouseCursor()
                        }
                    }
                }
            }

        /**
         * Rotation saved by setScreenRotation for restoreRotation; toggleDirection clears it so a
         * manual turn is not undone later.
         */
        var xxAxisReserve: Dir? = null
        /**
         * Only the four diagonal directions are accepted; any other Dir throws. The setter is
         * private, so rotation changes only through toggleDirection, setScreenRotation,
         * restoreRotation, resetRotation and rePositionView.
         */
        var xxAxis: Dir = Dir.UR // the default mode is UR
            private set (value) {
                when(value) {
                        Dir.DL -> field = Dir.DL
                        Dir.DR -> field = Dir.DR
                        Dir.UR -> field = Dir.UR
                        Dir.UL -> field = Dir.UL
                        else -> throw Exception("Variable South Cannot be assigned except DL DR UR UL")
                        }
                    }

        /**
         * zoomAmount is the last discrete zoom step; zoomValue is the camera zoom actually
         * applied, which setZoomFine can set between steps. Both stay null until the first
         * setZoom, and setCameraPosition then treats the vertical zoom offset as 0.
         */
        var zoomAmount: ZOOM_AMOUNT? = null
		var zoomValue: Float? = null

		/**
		 * Pulses between 0.925 and 1.075, written by act.
		 */
		var scaleValue = 1f

        /**
         * Multiplies the world stage's delta in act; the setter keeps ffModInv as its reciprocal
         * and falls back to 1 for zero or negative values. Example: 2 gives ffModInv 0.5, 0 gives
         * ffModInv 1.
         */
        var ffModifier = 1f
            set(value) { field = value; ffModInv = if (field > 0) 1/field else 1f}
		var ffModInv = 1f

		/**
		 * Screen point on which updateInitialPoint centres the room; it sits
		 * RoomGenerator.bottomHeightStep tile heights of 13 pixels below 300. setRoomView also
		 * places the rain effect here.
		 */
		var centerY: Float = 300f - RoomGenerator.bottomHeightStep * TILE_Z

		var centerX: Float = 640f

        // Dimensions of the window in pixels
		var UI_WIDTH = 960f
		var UI_HEIGHT = 540f
		/**
		 * World size of the game stage in pixels; setLogicalResolution always sets it to the
		 * window size it is given, and pan limits the camera offset to half of it.
		 */
		var GAME_WIDTH = 960f
		var GAME_HEIGHT = 540f
        /**
         * UI size: with a window multiplier it is the window divided by that multiplier, e.g.
         * 1920x1080 with 2 gives 960x540; with no multiplier it is scaled so neither side falls
         * below 640x360.
         */
        fun setLogicalResolution(width: Float, height: Float, windowMultiplier: Int, init: Boolean = false) {
            if (windowMultiplier > 0) {
                UI_WIDTH = width / windowMultiplier
                UI_HEIGHT = height / windowMultiplier
            } else if (height > 0 && width > 0) {
                // Example: 1920x1080 gives scale max(0.333, 0.333), so 640x360; 1280x1024 gives
                // max(0.5, 0.352) = 0.5, so 640x512.
                val scale = max(640f / width, 360f / height)
                UI_WIDTH = width * scale
                UI_HEIGHT = height * scale
            } else {
                UI_WIDTH = width
                UI_HEIGHT = height
            }
            GAME_WIDTH = width
            GAME_HEIGHT = height
            // During construction the stages are built from these values directly, so pushing them
            // into viewports is skipped when init is true or the controller does not exist yet.
            if(Global.isVCInitilized() && !init) {
                Global.vc.ui_stage.viewport.setWorldSize(UI_WIDTH, UI_HEIGHT)
                Global.vc.ui_stage.viewport.update(Gdx.graphics.width, Gdx.graphics.height)
                Global.vc.stage.viewport.setWorldSize(width, height)
                Global.vc.stage.viewport.update(Gdx.graphics.width, Gdx.graphics.height)
                if(Global.hud != null) {
                    Global.game.resize(Gdx.graphics.width, Gdx.graphics.height)
                    Global.hud?.setEltsSize()
                    Global.hud?.setEltsPosition()
                }
            }
        }
        /**
         * Centre of the UI stage in its own world units.
         */
        fun centerUIX() = Global.ui_stage.width / 2
        fun centerUIY() = Global.ui_stage.height / 2
        /**
         * Tile to screen x under a rotation; each of the four rotations flips the signs of xx and
         * yy. Example for UR: xx 3, yy 1 gives (3 - 1) * 40 + INITIAL_X = INITIAL_X + 80.
         */
        fun toX(xx: Int, yy: Int, xxAxis: Dir = Companion.xxAxis): Float {
            return when (xxAxis) {
                Dir.DL -> (-xx + yy) * 40f + INITIAL_X; // DL
                Dir.DR -> (xx + yy) * 40f + INITIAL_X; // DR
                Dir.UR -> (xx - yy) * 40f + INITIAL_X // UR
                Dir.UL -> (-xx - yy) * 40f + INITIAL_X// UL
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
        }
        /**
         * Screen y partner of toX. Example for UR: xx 3, yy 1 gives (3 + 1) * 20 + INITIAL_Y =
         * INITIAL_Y + 80.
         */
        fun toY(xx: Int, yy: Int, xxAxis: Dir = Companion.xxAxis): Float {
            return when (xxAxis) {
                Dir.DL -> (-xx - yy) * 20f + INITIAL_Y; // DL
                Dir.DR -> (-xx + yy) * 20f + INITIAL_Y; // DR
                Dir.UR -> (xx + yy) * 20f + INITIAL_Y // UR
                Dir.UL -> (xx - yy) * 20f + INITIAL_Y // UL
                else -> throw Exception("South Cannot be assigned except except DL DR UR UL")
            }
        }
        /**
         * Half tile width, half tile height and tile height in pixels, used by the float
         * conversions and the inverse ones.
         */
        val TILE_H_STEP = 40
        val TILE_V_STEP = 20
        val TILE_Z_STEP = 13



        /**
         * Height to pixels: 13 per height step, so 3 steps give 39.
         */
        fun toZ(h: Height):Float{
            return (h.hStep * TILE_Z_STEP).toFloat()
        }
        /**
         * Nearest tile: Math.round of the fractional inverse, so a point halfway between two tiles
         * goes to the higher index.
         */
        fun toXX(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Int{
            return Math.round(toXXUnrounded(x, y, xxAxis))
        }
        fun toYY(x:Float,y:Float, xxAxis: Dir = ViewController.xxAxis):Int{
            return Math.round(toYYUnrounded(x, y, xxAxis))
        }
        // Screen position back to tile coordinates, inverse of toX/toY
        fun toXXUnrounded(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            // Example for UR with the point 80 right and 80 above INITIAL_X, INITIAL_Y: 80 / 80 +
            // 80 / 40 = 3, and toYYUnrounded gives -1 + 2 = 1, which is tile 3,1 that toX/toY turn
            // back into the same point.
            return when(xxAxis){
                Dir.DL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.DR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
        }
        /**
         * Solves the same pair of equations for yy; the sign pattern per rotation must stay the
         * inverse of toX/toY or clicks land on the wrong tile.
         */
        fun toYYUnrounded(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            return when(xxAxis){
                Dir.DL -> (x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.DR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UR -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
        }
        /**
         * Float form of toX for fractional tile positions; unlike the Int form it has no default
         * rotation.
         */
        fun toX(xx: Float, yy: Float, xxAxis: Dir):Float{
            val x =  when(xxAxis){
                Dir.DL -> (-xx + yy)* TILE_H_STEP + INITIAL_X
                Dir.DR -> (xx + yy)* TILE_H_STEP + INITIAL_X
                Dir.UR -> (xx - yy)* TILE_H_STEP + INITIAL_X
                Dir.UL -> (-xx - yy)* TILE_H_STEP + INITIAL_X
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
            return x.toFloat()
        }
        fun toY(xx: Float, yy: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            val y =  when(xxAxis){
                Dir.DL -> (-xx - yy)* TILE_V_STEP + INITIAL_Y
                Dir.DR -> (-xx + yy)* TILE_V_STEP + INITIAL_Y
                Dir.UR -> (xx + yy)* TILE_V_STEP + INITIAL_Y
                Dir.UL -> (xx - yy)* TILE_V_STEP + INITIAL_Y
                else -> throw Exception("South Cannot be assigned except except DL DR UR UL")
            }
            return y.toFloat()
        }
        /**
         * Fractional height to pixels at 26 per unit, so 1.5 gives 39.
         */
        fun toZ(zz:Float):Float{
            return( zz *2 * TILE_Z_STEP)
        }
        /**
         * Divides by the horizontal step 40, e.g. 80 gives 2.
         */
        fun toZZ(zz:Float):Float{
            return( zz / TILE_H_STEP )
        }

        /**
         * True only when the converted tile index lies inside the current room's grid.
         * Global.mc.currentRoom must not be null.
         */
        @JvmOverloads
        internal fun testZone(x: Int, y: Int, dir: Dir = xxAxis): Boolean {
            var xx: Int
            var yy: Int
            yy = 0
            // x and y are screen positions, not tile indices: they go through toXX/toYY under dir
            // first. With INITIAL_X and INITIAL_Y at 0 and rotation UR, 80,80 becomes tile 3,1,
            // inside any room of at least 4 by 2.
            return toXX(x * 1.0f, y * 1.0f, dir) > -1
                    && toYY(x * 1.0f, y * 1.0f, dir) > -1
                    && toXX(x * 1.0f, y * 1.0f, dir) < Global.mc.currentRoom!!.SIZE_X
                    && toYY(x * 1.0f, y * 1.0f, dir) < Global.mc.currentRoom!!.SIZE_Y
        }

        /**
         * Which toZ runs depends on the argument's static type: a Height gives hStep * 13, a Float
         * gives value * 26, an Int gives value * 0.6.
         */
        fun toZ(height: Int): Float {
            return height * 0.6f
        }
	}

	/**
	 * processMouseInput does nothing while this is true and sets it on the first press it handles,
	 * so one press maps to one key until it is cleared again.
	 */
	var keyProcessed = false
	/**
	 * Set whenever a touch gesture panned, zoomed, rotated or flattened the view.
	 */
	var clickProcessed = false
	/**
	 * Gesture flags, all cleared on every touchDown; a double tap fast-forwards only while all
	 * three are false, and rotating allows one rotation per touch.
	 */
	var rotating = false
	var panning = false
	var zooming = false
	/**
	 * True between startMousePan and endMousePan; act calls panMouse every frame while it is set.
	 */
	var mousePanning = false

	/**
	 * Saved by translateStage and put back by restoreStagePosition; a non-null
	 * cameraPositionReserve means a shift is active and blocks another one.
	 */
	var zoomReserve = 0f
    internal var cameraPositionReserve: Vector3? = null

    /**
     * Sized to the window in resize and added under the room view for Mobile and Tablet HUDs;
     * touching it clears the floor under the cursor.
     */
    var cancelActor = Group()

    /**
     * change is true only when the new value differs from the old one (e.g. false to true gives
     * !false == true), so hotkey hints refresh only on a real change.
     */
    var uiFocus = false
        set(value) {
            val change = !field == value
            field = value
            if (change) {
                ButtonInfoTable.updateHotKeys()
                Global.hud?.updateHotKeys()
            }
        }
	/**
	 * Both add up real frame time, not scaled by ffModifier, and drive the flicker waves.
	 */
	var elapsedTime = 0f
	var elapsedTime2 = 0f
	/**
	 * Camera offset from origin: camera x is origin.x + panX and camera y is origin.y + panY +
	 * zoomYMod. pan keeps both within half the game size.
	 */
	var panX = 0f
	var panY = 0f
	/**
	 * Vertical shift for the current zoom, from ZOOM_AMOUNT.getDy, recomputed by
	 * setCameraPosition.
	 */
	var zoomYMod = 0f

	/**
	 * Number of shake coroutines running; screenShake starts a new one only while it is 2 or less,
	 * so at most three run together.
	 */
	var screenShakeInstance = 0

	/**
	 * Factor applied to right-stick values when scrolling a window's primary scroll pane.
	 */
	var scrollSensitivity: Float = 0.95f

	var hideFloorCursor = false
	/**
	 * Switches matchPosition, hideWalls, hideWallsInRotateAction and checkBoundaryToDraw to a mode
	 * where every wall is hidden and object heights are blended by the room view's visiblityMod.
	 */
	var drawForVisiblity = false
	var actorBefore: Actor? = null
	var modelBefore: Model? = null
	/**
	 * Latch that makes digital stick moves fire once per push; act clears it 0.3 s after the last
	 * move, so holding the stick repeats about every 0.3 s.
	 */
	var movedBefore = false
	var movedTimer = 0f
	/**
	 * brightnessWeatherMod is added to the room's base brightness; brightnessForMagic is the low
	 * end of floatFadeOutAction and the start of floatFadeInAction, read once when they are built.
	 */
	var brightnessWeatherMod = 0f
    var brightnessForMagic = 0.4f

	/**
	 * Mouse position at the last panMouse call, the base for the next delta.
	 */
	var mouseXStore = 0
	var mouseYStore = 0

    /**
     * Reusable camera glide; see CameraTranslateToAction.
     */
    var translateToAction = CameraTranslateToAction()

    /// Dimmer
	var screenDimmer : ScreenDimmer = ScreenDimmer()

    /**
     * All four start hidden with a blank Model. stickCursor lives on the world stage,
     * analogueMouseCursor on the UI stage, actionIndicator inside charUIGroup, panIndicator on the
     * UI stage during a mouse pan.
     */
    var stickCursor = ViewUnitActor(Global.assets.viewUnitsMap["pad_cursor"], Model()).also { it.isVisible = false }
    var analogueMouseCursor = ViewUnitActor(Global.assets.viewUnitsMap["mouse_cursor"], Model()).also { it.isVisible = false }
    val actionIndicator = ViewUnitActor(Global.assets.viewUnitsMap["empty"], Model()).also { it.isVisible = false }
    val panIndicator = ViewUnitActor(Global.assets.viewUnitsMap["pan_icon"], Model()).also { it.isVisible = false }

    /**
     * The previous unit loses its on-cursor flag and info panel and gets its icon back; the new
     * unit shows its info and hides its icon. Assigning the same unit runs both branches on it,
     * and the second wins.
     */
    var unitOnCursor: UnitView? = null
        set(uv) {
            if (field != null) {
                this.unitOnCursor!!.onCursor = false
                this.unitOnCursor!!.showInfo(false)
                this.unitOnCursor!!.icon?.isVisible = true
            }
            if (uv != null) {
                uv.onCursor = true
                uv.showInfo(true)
                uv.icon?.isVisible = false
            }
            field = uv
        }
	var subCommandActing = false
    /**
     * setFloorOnCursor keeps this field and each FloorView's onCursor flag in step and tells the
     * state machine; assigning the field directly skips all of that.
     */
    var floorOnCursor: FloorView? = null

    /**
     * Updated by act to the selected model's UnitView, or null when that model has no UnitView.
     */
    private var selectedChar: UnitView? = null

    /**
     * World camera used by the world stage; zoom is set on it and position through stage.camera,
     * which is the same object.
     */
    internal var camera = OrthographicCamera()
    var stage = MyStage(StretchViewport(GAME_WIDTH, GAME_HEIGHT, camera))
    /**
     * Decorative frame that setAnalogueCursor adds to the world stage at 1280x800 and
     * setControllerMouseCursor removes.
     */
    var stageFrame = Table(Global.assets.uiSkin).apply { background = Global.assets.fancyFrameEmptyInsideBackGround }
    /**
     * Base camera position; pans, zoom offsets and window shifts are all measured from it.
     */
    var origin = Vector3(640f, 400f, 0f)
    ///////////
    // INPUT //
    ///////////
    var ui_stage: MyControllerMenuStage = ViewControllerUiStage(this, StretchViewport(UI_WIDTH, UI_HEIGHT)).also {
        // Touching outside of the UI clears the floor under the cursor
        cancelActor.onTouchDown(false) {
            setFloorOnCursor(null, isTouched = true)
            true
        }
        // Touch gestures on the UI stage drive the world camera, rotation and fast-forward; while
        // the pie menu is open every gesture only hovers its buttons.
        it.addListener(object : MyActorGestureListener() {

            // Camera zoom when the touch began, the base that pinch multiplies.
            var initialScale = 1f

            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                // A double tap only counts with a touch-only HUD and when the touch did not pan,
                // zoom or rotate: in AIState it toggles fast-forward, otherwise it fast-forwards
                // running commands.
                if (count > 1) {
                    if (Global.isTouchOnlyHUD() && !panning && !zooming && !rotating) {
                        if (Global.gsm?.currentState == AIState)
                            AIState.toggleFastForward()
                        else if(Global.cm.cmRunning) Global.cm.fastFoward( )
                    }
                }
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                panning = false
                zooming = false
                rotating = false
                initialScale = Global.vc.camera.zoom
                // With the pie menu open the button under the finger is hovered; -1 is passed when
                // no button is there.
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        val idx = Global.hud?.pieMenu?.pieMenu?.findChildIndexAtStage(x, y)?: -1
                        Global.hud?.pieMenu?.hoverSkill(idx)
                    }
                }
                // Returns false so the touch still reaches other listeners and actors.
                return false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                // With the pie menu open the release is left to the menu and the camera is not
                // snapped.
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        return
                    }
                }
                // After a pan the camera is rounded to whole pixels so sprites don't rest on
                // sub-pixel offsets.
                if (panning) {
                    matchScreenPixelPerfect()
                    panning = false
                }
                zooming = false
            }

            override fun pan(event: InputEvent?, x: Float, y: Float, deltaX: Float, deltaY: Float) {
                // In pie-menu drag mode the pan is ignored; otherwise the button under the finger
                // is hovered instead of moving the camera.
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        if (Global.hud?.pieMenu?.buttonDragMode == true) return
                        val idx = Global.hud?.pieMenu?.pieMenu?.findChildIndexAtStage(x, y)?: -1
                        Global.hud?.pieMenu?.hoverSkill(idx)
                        return
                    }
                }
                // TODO: check if camera is pinned to minimal distance and still need to zoom more -> if yes, then panning otherwise zooming
                if (!Global.vc.uiFocus && !(Global.cm.cmRunning && Settings.setting?.centerEnemy == true)) {
                    // Panning is refused while the UI has focus and while commands run with the
                    // enemy-centring setting on.
                    setFloorOnCursor(null, isTouched = false)
                    panning = true
                    val windowMultiplier = (Settings.setting?.window_multiplier ?: 1)
                    // UI units differ from game pixels, so the finger delta is scaled by the
                    // window multiplier, or by GAME_HEIGHT / 360 without one. Example: no
                    // multiplier, GAME_HEIGHT 1080, zoom 1: a 10-unit drag moves the camera 30
                    // pixels.
                    val modifierForCameraMovement = if (windowMultiplier > 0) windowMultiplier.toFloat() else GAME_HEIGHT / 360f
                    // Deltas are negated so the scene follows the finger, and multiplied by
                    // zoomValue so a zoomed-out view moves further per drag.
                    pan( -deltaX*(zoomValue?:1f)*modifierForCameraMovement, - deltaY*(zoomValue?:1f)*modifierForCameraMovement)
                    clickProcessed = true
                    Global.gsm?.onCameraMoved()
                }
            }

            override fun pinch(event: InputEvent?, initialPointer1: Vector2?, initialPointer2: Vector2?, pointer1: Vector2?, pointer2: Vector2?) {
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        return
                    }
                }
                super.pinch(event, initialPointer1, initialPointer2, pointer1, pointer2)
                // Angles of the line between the two fingers at the start and now; a missing
                // pointer counts as 0 degrees.
                val angle1 = initialPointer1?.cpy()?.sub(initialPointer2)?.angleDeg() ?: 0f
                val angle2 = pointer1?.cpy()?.sub(pointer2)?.angleDeg() ?: 0f
                // Keep the angle change within -180..180 degrees
                var angleChange = angle2 - angle1
                // Brings the change into -180..180: e.g. 170 to -170 gives -340, which becomes
                // +20.
                if (angleChange > 180f) {
                    angleChange -= 360f
                } else if (angleChange < -180f) {
                    angleChange += 360f
                }

                // Measuring horizontally or vertically depending of direction of swipe
                val swipeDirection1 = Vector2(pointer1).sub(initialPointer1)
                // Each finger's total movement since the pinch began.
                val swipeDirection2 = Vector2(pointer2).sub(initialPointer2)

                // A positive dot product means both fingers move the same way, a two-finger swipe;
                // otherwise the gesture is read as rotate or zoom.
                if (swipeDirection1.dot(swipeDirection2) > 0) {
                    val differenceXY = (swipeDirection1.x + swipeDirection2.x) / 2

                    val differenceYX = (swipeDirection1.y + swipeDirection2.y) / 2

                    // With the flatten swipe disabled in settings, same-direction swipes do
                    // nothing at all.
                    if (Settings.setting?.disableSwipeToFlatten == true) return

                    // Only clearly vertical swipes count: the vertical average must exceed three
                    // times the horizontal one and pass 10 units. A negative vertical average
                    // holds FUNCTION and a positive one releases it.
                    if (abs(differenceYX) > abs(differenceXY) * 3) {
                        if (differenceYX < -10) {
                            // Flatten
                            InputManager.holdKey(GameInput.FUNCTION)
                            setFloorOnCursor(null, isTouched = false)
                            Global.gsm?.onCursorOnTileChanged(null, null)

                            clickProcessed = true
                            Global.gsm?.onCameraMoved()
                        } else if (differenceYX > 10) {
                            // Sink
                            InputManager.releaseKey(GameInput.FUNCTION)
                            setFloorOnCursor(null, isTouched = false)
                            Global.gsm?.onCursorOnTileChanged(null, null)

                            clickProcessed = true
                            Global.gsm?.onCameraMoved()

                        }
                    }
                } else {
                    // Rotation needs more than 15 degrees of twist and is refused while the room
                    // view is still rotating or commands run; rotating then stays true until the
                    // next touchDown, so one touch rotates once.
                    val limitAngle = 15f
                    if (angleChange > limitAngle) {
                        if (Global.vc.currentRoomView?.rotating != true) {
                            if (! rotating && !Global.cm.cmRunning) {
                                setFloorOnCursor(null, isTouched = false)
                                Global.gsm?.onCursorOnTileChanged(null, null)

                                InputManager.setKey(GameInput.ROTATEL)
                                clickProcessed = true
                                rotating = true
                            }
                        }
                    } else if (angleChange < -limitAngle && Global.vc.currentRoomView?.rotating != true) {
                        if (! rotating && !Global.cm.cmRunning) {
                            setFloorOnCursor(null, isTouched = false)
                            Global.gsm?.onCursorOnTileChanged(null, null)

                            InputManager.setKey(GameInput.ROTATER)
                            clickProcessed = true
                            rotating = true
                        }
                    } else {
                        if (!Global.vc.uiFocus) {
                            // Pinch zoom runs only with pinchZoomAndDragPan on and when neither
                            // rotation threshold was met.
                            val pinchDistance1 = initialPointer1?.dst(initialPointer2)?: 0f
                            val pinchDistance2 = pointer1?.dst(pointer2)?: 0f
                            if (Settings.setting?.pinchZoomAndDragPan == true) {
                                // Ratio of start distance to current distance: fingers moving from
                                // 200 to 100 apart give 2, and from 100 to 200 give 0.5.
                                val pinchDeltaPercentage = pinchDistance1 / pinchDistance2
                                // Ratios between 1/1.2 and 1.2 are ignored so small finger jitter
                                // does not change zoom.
                                if (pinchDeltaPercentage in (0.8333333f..1.2f)) {
                                    return
                                }
                                setFloorOnCursor(null, isTouched = false)
                                panning= true
                                clickProcessed = true
                                Global.gsm?.onCameraMoved()
                                // Scales the zoom from the start of the touch, not the last frame;
                                // setZoom(Float) maps the result to a ZOOM_AMOUNT step through
                                // getIndex. panning is set so touchUp snaps the camera afterwards.
                                setZoom(initialScale * pinchDeltaPercentage)
                            }
                        }
                    }
                }
            }
        })
    }
    var currentRoomView: RoomView? = null

    // TODO: Move these to their own class
    val windowStack = ArrayList<BaseWindow>()

    /**
     * Its draw is empty, so its children (selected marker, action indicator, unit UI) are drawn
     * only through drawUI.
     */
    var charUIGroup = CharUIGroup ()
    var hitUIGroup = Group()
	
    /**
     * Input taken from mouse buttons; receiveInput returns it unchanged while it is not NONE and
     * otherwise refills it from InputManager.getKeyDown().
     */
    var key = GameInput.NONE
	
	//Brightness
    var brightnessValue = 1.0f
	
    /**
     * Room theme brightness; the target brightness is this plus brightnessWeatherMod.
     */
    private var brightnessBase = 1.0f

    /**
     * Current ambient light; its target is ambientColorBase + ambientWeatherMod +
     * ambientTemperatureMod, per channel.
     */
    var ambientColor = Vector3(.6f, .6f, .6f)
		var ambientColorBase: Vector3 = Vector3(0.25f, 0.25f, 0.25f)
	var ambientWeatherMod: Vector3 = Vector3()
		var ambientTemperatureMod: Vector3 = Vector3()
    /**
     * Current background colour, animated in place by Vector3Action; its target is the sum of the
     * three background parts below.
     */
    var backgroundColor: Vector3 = Vector3()
		var backgroundColorBase: Vector3 = Vector3(0f, 0.13725f, 0.2f)
		var backgroundWeatherMod: Vector3 = Vector3()
		var backgroundTemperatureMod: Vector3 = Vector3()
	
    /**
     * Built once with the brightness at construction; updateFadeActionValue later rewrites their
     * start or end so fades begin from or return to the current target brightness.
     */
    val floatFadeOutAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, brightnessForMagic, 0.075f)
    val floatFadeOutSlowAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, 0.0f, 0.200f)
    val floatFadeInAction: ScreenAmbientAction = ScreenAmbientAction(brightnessForMagic, brightnessValue, 0.075f)
    val floatFadeInSlowAction: ScreenAmbientAction = ScreenAmbientAction(0.0f, brightnessValue, 0.700f)
    val restFadeOutAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, 0.0f, 0.25f)
    val restFadeInAction: ScreenAmbientAction = ScreenAmbientAction(0.0f, brightnessValue, 0.70f)
    /// Post Process
    private val postProcessor = PostProcessor(false, true, true)
    // BLOOM
	lateinit var bloom : Bloom

    ///////////////
    // Selectors //
    ///////////////
    var selectedMarker: ViewUnitActor
    /////////////////////////////
    // UI butons and backgound //
    /////////////////////////////
    var infoButton = UnitButton("button_info", "transparent", GameInput.UNDO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN).also { button ->
        button.onTouchDown(playSound = true) {
            // The button hides and shows info through InfoButtonToggle; setStage sizes and places
            // it.
            InfoButtonToggle(button)()
            true
        }
        button.isVisible = false
    }

    /**
     * Pattern that draw tiles behind the world stage each frame.
     */
    val patternBackground: TextureAtlas.AtlasRegion = Global.assets.getUIImage("pattern_background")

    ////////////
    // COLORS //
    ////////////
    var brightnessColor = Color()

	/**
	 * Scratch vector reused by centerCameraToUnit.
	 */
	val unitPos = Vector2()
    /**
     * The stage's normal draw pass skips this group's children; drawUI draws them when called, so
     * the caller decides when unit UI is drawn relative to the room.
     */
    class CharUIGroup : Group() {
		fun drawUI(batch: Batch, p: Float) {
			super.draw(batch, p)
		}

		override fun draw(batch: Batch, parentAlpha: Float) {}
	}

	/**
	 * Brightness fade that can be reused: restart puts value back to start, and each update pushes
	 * the value into setBrightness.
	 */
	class ScreenAmbientAction(start: Float, end: Float, duration: Float) : FloatAction(start, end, duration) {
		override fun restart() {
			super.restart()
			this.value = start
		}

		override fun update(percent: Float) {
			super.update(percent)
			Global.vc.setBrightness(this.value)
		}
	}

    internal var zoomTo: Float = 0f
    internal lateinit var ui_camera: OrthographicCamera

    /**
     * Property initialisers and init blocks run in textual order, so the stages, cursors and fade
     * actions above exist here. The shader path is set before Bloom is built, since Bloom loads
     * shaders through ShaderLoader.
     */
    init {
        ShaderLoader.BasePath = "shaders/"
        // Bloom works on a quarter-size buffer, e.g. 320x200 for a 1280x800 window, and starts at
        // intensity 0 until setBloom(true).
        bloom = Bloom((Gdx.graphics.width * .25f).toInt(), (Gdx.graphics.height * .25f).toInt())
        postProcessor.addEffect(bloom)
        bloom.setBloomIntesity(0.0f)
    }
    init {
        // Fills FloorView's shared selector graphics from the loaded view units; enemy and ally
        // zones of control use the same image.
        FloorView.selector_cursor = Global.assets.viewUnitsMap["selector_cursor"]
        FloorView.selector_range = Global.assets.viewUnitsMap["selector_blue"]
        FloorView.selector_move_range = Global.assets.viewUnitsMap["selector_move"]
        FloorView.selector_target = Global.assets.viewUnitsMap["selector_red"]
        FloorView.selector_big = Global.assets.viewUnitsMap["red_selector_big"]
        FloorView.selector_big_and_hole_big = Global.assets.viewUnitsMap["red_blue_selector_big"]
        FloorView.selector_late_target = Global.assets.viewUnitsMap["selector_green_dotted"]
        FloorView.selector_zoc_enemy = Global.assets.viewUnitsMap["selector_zoc"]
        FloorView.selector_zoc_ally = Global.assets.viewUnitsMap["selector_zoc"]
        FloorView.selector_counter = Global.assets.viewUnitsMap["selector_counter"]
        FloorView.selector_attack_target = Global.assets.viewUnitsMap["selector_red_animated"]
        FloorView.selector_non_attack_target = Global.assets.viewUnitsMap["selector_blue_animated"]
        FloorView.selector_water = Global.assets.viewUnitsMap["selector_water"]
        FloorView.selector_fire = Global.assets.viewUnitsMap["selector_fire"]
        FloorView.selector_poison = Global.assets.viewUnitsMap["selector_poison"]
        FloorView.selector_spawn = Global.assets.viewUnitsMap["selector_spawn"]
        // ktx scene2d builders without an explicit skin use the UI skin from here on.
        Scene2DSkin.defaultSkin = assets.uiSkin // Default to the uiSkin

        selectedMarker = ViewUnitActor(Global.assets.viewUnitsMap["new_cursor_green"],0.0f,0.0f,0.0f)


        // The HUD is created before setZoom, which may notify HUD-related managers through the
        // camera change.
        Global.hud = HeadUpDisplay()

        // Restores the saved zoom step with init = true so the settings window's slider is not
        // touched yet; the stored index must be valid for ZOOM_AMOUNT.
        Settings.setting?.let { setZoom(ZOOM_AMOUNT.values()[it.zoom], init = true) }
}

    /**
     * Turns the view one step UR to DR to DL to UL and back, and updates the compass; it does not
     * move any actor, so callers must follow with rePositionView.
     */
    fun toggleDirection() {
        xxAxisReserve = null
        xxAxis = when(xxAxis) {
            Dir.UR -> Dir.DR
            Dir.DR -> Dir.DL
            Dir.DL -> Dir.UL
            Dir.UL -> Dir.UR
            else -> throw Exception("SHould not happen")
        }
        Global.hud?.compass?.setRotation(xxAxis)
    }

    /**
     * Returns null when the colour already matches; otherwise queues an AmbientColorAction on the
     * world stage and returns it. It compares against the current colour, not a pending target, so
     * two quick calls both animate.
     */
    fun setAmbient(r: Float, g: Float, b: Float, duration: Float = .5f): Action? {
        var action: AmbientColorAction? = null
        if(ambientColor.x == r && ambientColor.y == g && ambientColor.z == b) {}
        else {
            action = AmbientColorAction(r, g, b, duration)
            stage.addAction(action)
        }
        return action
    }
    fun centerCameraToUnit(model: Model?) {
        val actor = model?.view
        if(actor is ActorView) {
            unitPos.set(0f, 0f)
            // Stage position of the actor's local origin, i.e. where the unit is drawn in world
            // coordinates.
            actor.localToStageCoordinates(unitPos)
            panX = unitPos.x - origin.x
            // zoomYMod is subtracted because setCameraPosition adds it back; the camera is set
            // directly, without pan's bounds check.
            panY = unitPos.y - origin.y - zoomYMod
            setCameraPosition()
        }
    }

    /**
     * start is read when the action is built, not when it begins, so a brightness change between
     * creation and first update is overwritten.
     */
    class BrightnessAction(var end: Float, duration: Float): TemporalAction() {
        var start = Global.vc.brightnessValue
        init {
            setDuration(duration)
        }
        override fun begin() {}
        override fun end() { Global.vc.setBrightness(end) }
        /**
         * Linear between start and end, with both ends exact. Example: start 1, end 0.4, 50% gives
         * 0.7.
         */
        override fun update(percent: Float) {
            if(percent == 0f) {
                Global.vc.setBrightness(start)
            }
            else if(percent == 1f) {
                Global.vc.setBrightness(end)
            }
            else Global.vc.setBrightness(start + (end-start)*percent)
        }
    }

    /**
     * Same shape as BrightnessAction but per colour channel; the start colour is also read at
     * construction.
     */
    class AmbientColorAction(var endX: Float, var endY: Float, var endZ: Float, duration: Float): TemporalAction() {
        private var startX: Float = Global.vc.ambientColor.x
        private var startY: Float = Global.vc.ambientColor.y
        private var startZ: Float = Global.vc.ambientColor.z
        override fun begin() {}
        /**
         * Resolves to the three-argument setAmbient, because Kotlin prefers the overload needing
         * no default argument; the four-argument one would queue another action instead.
         */
        override fun end() { Global.vc.setAmbient(endX, endY, endZ) }
        override fun update(percent: Float) {
            if(percent == 0f) {
                Global.vc.setAmbient(startX, startY, startZ)
            }
            else if(percent == 1f) {
                Global.vc.setAmbient(endX, endY, endZ)
            }
            else Global.vc.setAmbient(startX +  (endX-startX) * percent, startY + (endY-startY) * percent, startZ + (endZ-startZ) * percent)
        }
        init {
            setDuration(duration)
        }
    }

    /**
     * Glides the world camera to a point or an actor's position; the start is taken when the
     * action begins, so the glide runs from wherever the camera is then.
     */
    class CameraTranslateToAction(): TemporalAction() {
        var view: ActorView? = null
        var start:Vector2 = Vector2(0f, 0f)
        var end:Vector2 = Vector2(0f, 0f)
        var _tmp:Vector2 = Vector2(0f, 0f)
        /**
         * Once a view has been set it stays set, so begin uses the view's position and replaces
         * anything setEnd stored.
         */
        fun setView(view: ActorView, duration: Float) {
            this.view = view
            setDuration(duration)
        }
        fun setEnd(endX: Float, endY: Float, duration: Float) {
            this.end.set(endX, endY)
            setDuration(duration)
        }
        override fun begin() {
            start.set(Global.vc.camera.position.x, Global.vc.camera.position.y)
            if(view != null) {
                end.set(0f, 0f)
                view?.localToStageCoordinates(end)
            }
            // panX and panY are set to the destination up front, so a later setCameraPosition
            // agrees with where the glide ends.
            Global.vc.panX = end.x - Global.vc.origin.x
            Global.vc.panY = end.y - Global.vc.origin.y - Global.vc.zoomYMod
        }
        override fun end() {
            Global.vc.stage.camera.position.set(end.x, end.y, Global.vc.camera.position.z)
        }
        override fun update(pct: Float) {
            val camera = Global.vc.stage.camera
            // At 0% the camera stays where it is.
            if (pct == 0f) return
            else if (pct == 1f) camera.position.set(end.x, end.y, camera.position.z)
            else {
                _tmp.set(end)
                // start + (end - start) * pct, using _tmp so no vector is allocated per frame.
                // Example: start 0,0, end 100,40 at 25% gives 25,10.
                val vec = _tmp.sub(start).scl(pct).add(start)
                Global.vc.stage.camera.position.set(vec.x, vec.y, camera.position.z)
                Global.vc.stage.camera.update()
            }
        }
    }

    /**
     * Animates a label's font scale; restart puts value back to start so the same action can be
     * run again.
     */
    class FontScaleAction(start: Float, end:Float,duration: Float, label: Label) : FloatAction(start, end, duration){
        var label: Label? = label

        override fun restart() {
            super.restart()
            value = start
        }

        override fun update(percent: Float) {
            super.update(percent)
            label?.setFontScale(value)
        }
    }

    /**
     * Directions and actions with fixed integer codes from 1000 to 1009.
     */
    enum class StageKey(val v:Int){
        Up(1000),Down(1001),Left(1002),Right(1003),Action(1004),Escape(1005),UR(1006),UL(1007),DL(1008),DR(1009)
    }

    /**
     * Moves the given vector in place, so whoever holds the same Vector3 (backgroundColor, the
     * camera position) sees it change. The start is read at construction.
     */
    class Vector3Action(var vec:Vector3, var endX:Float,var endY:Float,var endZ:Float,duration: Float) : TemporalAction() {
        init {
            setDuration(duration);
        }
        private var startX = vec.x
        private var startY = vec.y
        private var startZ = vec.z

        override fun begin () {
        }

        override fun end () {
            vec.set(endX, endY,endZ);
        }

        override fun update( percent: Float) {
            if (percent == 0f) vec.set(startX, startY, startZ)
            else if (percent == 1f) vec.set(endX, endY,endZ);
            else {
                vec.x = startX + (endX - startX) * percent;
                vec.y = startY + (endY - startY) * percent;
                vec.z = startZ + (endZ - startZ) * percent;
            }
        }

    }
    /**
     * Tweens between two zoom steps; with no zoom set yet start equals end and the action finishes
     * at once.
     */
    class ZoomAction(var end: ZOOM_AMOUNT, duration: Float) : TemporalAction() {
        var start: ZOOM_AMOUNT

        init {
            start = zoomAmount ?: end
            if (start == end) finish()
            setDuration(duration);
        }

        override fun begin () {
        }

        override fun end () {
            Global.vc.setZoom(end);
        }

        override fun update( percent: Float) {
            if (percent == 0f) Global.vc.setZoom(start)
            else if (percent == 1f) Global.vc.setZoom(end);
            else {
                // Between the ends the camera gets a fractional zoom through setZoomFine, which
                // leaves the stored step and settings alone. Example: step values 1 and 2 at 25%
                // give 1.25.
                val zz = start.v + (end.v - start.v) * percent;
                Global.vc.setZoomFine(zz)
            }
        }

    }

    /**
     * Bobs the indicator 3 pixels up and back, 0.6 s per cycle, forever; setActionIcon clears
     * actions first so bobs never stack.
     */
    fun addMoveActionToActionIndicator() = actionIndicator.addAction(Actions.forever(

        Actions.moveBy(0f, 3f, 0.3f).then(
            Actions.moveBy(0f, -3f, 0.3f)))
    )

    /**
     * Hides the indicator but keeps it in charUIGroup; removeActionIcon detaches it.
     */
    fun hideActionIcon() {
        actionIndicator.isVisible = false
    }

    fun removeActionIcon() {
        actionIndicator.remove()
    }

    /**
     * Only unit models show an icon, using iconType and falling back to activationIconType; other
     * models leave the indicator as it is.
     */
    fun setActionIcon(model: Model?) {
        when (model) {
            is UnitModel -> {
                setActionIcon(model, model.iconType ?: model.activationIconType)
            }

            else -> {
            }
        }
    }

    fun setActionIcon(model: Model, iconType: PathComputer.EIconType?) {
        actionIndicator.isVisible = true
        var icon = ""
        // Offset above the actor's top; 26 unless the icon sets its own. A null or unlisted icon
        // type falls to "empty".
        var y = 26f
        when (iconType) {
            EIconType.Talk -> {
                icon = "speach_bubble_icon"
            }

            EIconType.Event -> {
                icon = "event_icon"
            }

            EIconType.Operate -> {
                icon = "operate"
            }

            EIconType.Card -> {
                icon = "icon_card"
            }

            EIconType.Select -> {
                icon = "select_icon"
                y = -3f
            }

            EIconType.Inven -> {
                icon = "inven_icon"
                y = -3f
            }

            EIconType.PieMenu -> {
                icon = "pie_icon"
                y = -3f
            }

            EIconType.Pickup -> {
                icon = "pickup_icon"
                y = 32f
            }

            EIconType.Attack -> {
                icon = "attack_icon2"
                y = -3f
            }

            EIconType.Move -> {
                icon = "move_icon"
                y = 0f
            }

            EIconType.Tes -> {
                icon = "tes_icon"
            }

            EIconType.Set -> {
                icon = "set_icon"
            }

            EIconType.Exchange -> {
                icon = "exchange_icon"
            }

            EIconType.CutEntangle -> {
                icon = "cut_entangle"
                y = 0f
            }

            EIconType.Empty -> {
                icon = "empty"
            }

            EIconType.Dead -> {
                icon = "skull_icon"
            }

            EIconType.Immune -> {
                icon = "immune_icon"
            }

            EIconType.Info -> {
                icon = "info_icon"
                y = -3f
            }

            EIconType.SkillShop -> {
                icon = "icon_skill_shop"
            }

            EIconType.SpellShop -> {
                icon = "icon_spell_shop"
            }

            EIconType.Shop -> {
                icon = "icon_shop"
            }

            EIconType.SkillUpgrade -> {
                icon = "icon_skill_upgrade"
            }

            EIconType.WeaponUpgrade -> {
                icon = "icon_weapon_upgrade"
            }

            EIconType.ConstructBuilding -> {
                icon = "construct_icon"
                y = 10f
            }

            EIconType.NextLevelDoor -> {
                icon = "arrow_next_level"
            }

            EIconType.Door -> {
                icon = "arrow_outlined_move"
            }

            EIconType.ExitDoor -> {
                icon = "arrow_exit"
            }

            else -> {
                icon = "empty"
            }
        }

        val vu = Global.assets.viewUnitsMap[icon]
        // The graphic is replaced only when the asset exists or the name is "empty"; with an
        // unknown name the previous graphic stays.
        if (vu != null || icon == "empty") {
            actionIndicator.vu = vu
        }

        val av = (model.view as? ActorView)
        val f = av as? FloorView
        if (av != null) {
            actionIndicator.x = av.x
            // Floors use their top position plus logical y; other actors use their top edge.
            // Example: a unit at y 100 with screen height 60 and the Pickup offset 32 puts the
            // icon at 192.
            actionIndicator.y = if (f != null) f.topPosition + f.logicalY + y
                                else            (av.y + av.screenHeight + y)
            // Clearing first restarts the bob from the new position instead of adding a second
            // loop.
            actionIndicator.clearActions()
            addMoveActionToActionIndicator()

            actionIndicator.toFront()
        }
    }

    /**
     * The two stages have different world sizes, so conversions between them go through screen
     * pixels.
     */
    fun getStageToScreenCoord(coord: Vector2) = stage.stageToScreenCoordinates(coord)

    fun getUIStageToScreenCoord(coord: Vector2) = ui_stage.stageToScreenCoordinates(coord)

    fun getStageToUIStageCoord(coord: Vector2) =
        ui_stage.screenToStageCoordinates(stage.stageToScreenCoordinates(coord))

    fun getUIStageToStageCoord(coord: Vector2) =
        stage.screenToStageCoordinates(ui_stage.stageToScreenCoordinates(coord))

    fun getStageLocation(actor: Actor): Vector2 = actor.localToStageCoordinates(Vector2(0f, 0f))

    /**
     * Top of windowStack, the list of open windows whose last element is the topmost; null when
     * none is open.
     */
    val lastWindow: BaseWindow?
        get() = if (windowStack.size > 0) windowStack[windowStack.size - 1] else null

    // Moves an already open window to the top of the stack
    fun pullWindow(window: BaseWindow) {
        // Moves an open window to the top; a window not in the stack is ignored.
        if (windowStack.contains(window)) {
            windowStack.remove(window)
            windowStack.add(window)
        }
    }

    fun closeAllWindows() {
        // Walks from the top down by index; getOrNull gives null instead of throwing if the stack
        // has become shorter than i meanwhile.
        for (i in windowStack.size - 1 downTo 0) {
            windowStack.getOrNull(i)?.hideTable()
        }
    }

    // Closes the windows one after another, topmost first
    suspend fun suspendCloseAllWindows() {
        for (i in windowStack.size - 1 downTo 0) {
            val window = windowStack.getOrNull(i)
            if (window != null) {
                // Waits 120 ms before each window, so closing is staggered; this needs a
                // coroutine.
                delay(120L)
                window.hideTable()
            }
        }
    }

    /**
     * Blocked while commands run with the enemy-centring setting on, like the other pans.
     */
    fun toggleMousePan() {
        if (Global.cm.cmRunning && Settings.setting?.centerEnemy == true) return
        if (mousePanning)
            endMousePan()
        else
            startMousePan()
    }
    fun startMousePan() {
        if (!mousePanning) {
            ui_stage.addActor(panIndicator)
            panIndicator.setPosition(ui_stage.width / 2, ui_stage.height / 2)
            panIndicator.isVisible = true
            InputManager.hideMouseCursor()
            panIndicator.toFront()
            mousePanning = true
            Global.hud?.isVisible=false
            TooltipManager.releaseTooltip()
            // The mouse position at the start is the base for panMouse's first delta.
            mouseXStore = Gdx.input.x
            mouseYStore = Gdx.input.y
        }
    }

    fun endMousePan() {
        if (mousePanning) {
            panIndicator.remove()
            panIndicator.isVisible = false
            InputManager.showMouseCursor()
            mousePanning = false
            Global.hud?.isVisible=true
            // Snaps the camera to whole pixels once the pan ends.
            matchScreenPixelPerfect()
        }
    }

    /**
     * Maps a mouse button press to the game input stored in [key]
     */
    fun processMouseInput(
        screenX: Int,
        screenY: Int,
        pointer: Int,
        button: Int
    ): Boolean {
        // Left and right buttons map through the key mapping in game, with SELECT and CANCEL as
        // fallbacks; outside the game or with UI focus they become MENU_SELECT and MENU_CANCEL.
        // Other buttons count only if mapped. keyProcessed is set even when nothing maps.
        if (!keyProcessed) {
            keyProcessed = true
            if (button == Input.Buttons.LEFT) {
                return if (InputManager.inGame &&  !uiFocus) {
                    val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.LMB.v)
                    if (key != null) {
                        this.key=key
                        true
                    }
                    else {
                        this.key = GameInput.SELECT
                        true
                    }
                } else {
                    key = GameInput.MENU_SELECT
                    mouseX = screenX.toFloat()
                    mouseY = screenY.toFloat()
                    true
                }
            } else if (button == Input.Buttons.RIGHT) {
                return if (InputManager.inGame &&  !uiFocus) {
                    val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.RMB.v)
                    if (key != null) {
                        this.key=key
                        true
                    }
                    else {
                        this.key = GameInput.CANCEL
                        true
                    }
                } else {
                    key = GameInput.MENU_CANCEL
                    // MENU_CANCEL is stored in key but false is returned, so the event is not
                    // marked handled.
                    false
                }
            } else if (button == Input.Buttons.MIDDLE) {
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.MMB.v)
                if (key!=null) {
                    this.key=key
                    return true
                }
                return false
            } else if (button == Input.Buttons.BACK) {
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.BMB.v)
                if (key!=null) {
                    this.key=key
                    return true
                }
                return false
            } else if (button == Input.Buttons.FORWARD) {
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.FMB.v)
                if (key!=null) {
                    this.key = key
                    return true
                }
                return false
            }
        }
        return false
    }

    fun panMouse(sensitivity: Float=1f) {
        val x = Gdx.input.x
        val y = Gdx.input.y
        // Screen y grows downward, so dY is negated when passed to pan to move the world the same
        // way as the mouse.
        val dX = x - mouseXStore
        val dY = y - mouseYStore
        // Scales by the zoom step stored in settings, not by zoomValue. Example: mouse moved 10
        // pixels right with step value 2 pans 20.
        val zoom = ZOOM_AMOUNT.getAmount(Settings.setting?.zoom ?: 1)?.v ?: 1f
        pan(dX*zoom, -dY*zoom)
        mouseXStore = x
        mouseYStore = y
    }

    fun setSelectedChar(selectedChar: UnitView?) {
        this.selectedChar = selectedChar
    }

    /**
     * The previous floor always loses its on-cursor flag. With isTouched true nothing else
     * happens: the new floor is stored but not flagged, the state machine is not told and
     * unitOnCursor keeps its value.
     */
    fun setFloorOnCursor(view: FloorView?, isTouched: Boolean = false) {
        val lastFloorOnCursor = this.floorOnCursor
        this.floorOnCursor = view
        if (lastFloorOnCursor != null) lastFloorOnCursor!!.onCursor = false
        if (!isTouched) {
            if (view != null) view!!.onCursor = true

            // The state machine hears about real changes, and always when the cursor is cleared,
            // even if it was already clear.
            if (lastFloorOnCursor != view || view == null) {
                if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Floor On Cursor set")
                Global.gsm?.onCursorOnTileChanged(lastFloorOnCursor?.model, view?.model)
            }
            // Points the unit-on-cursor at whatever unit stands on the floor, or null when none
            // stands there.
            this.unitOnCursor = if (view?.model?.content?.view is UnitView) (view?.model?.content?.view as UnitView) else null
        }

    }

    fun setBackgroundColor(room: Room?) {
        if (room == null) return
        // Applies the room theme's background, lighting and brightness at once, since duration
        // defaults to 0.
        setBackgroundBase(room!!.theme.backgroundColor.get(0), room!!.theme.backgroundColor.get(1), room!!.theme.backgroundColor.get(2))
        setAmbientBase(room!!.theme.lightingColor.get(0), room!!.theme.lightingColor.get(1), room!!.theme.lightingColor.get(2))
        setBrightnessBase(room!!.theme.brightness)
    }

    // Moves the brightness to base plus weather, fading when a duration is given.
    fun updateBrightness(duration: Float): Action? {
        // Fade actions are re-aimed at the new target before anything else, so later fades start
        // from or return to it.
        val finalBrightness = brightnessBase + brightnessWeatherMod
        if (brightnessValue != finalBrightness) {
            updateFadeActionValue(finalBrightness)
            // Durations of 0.01 s or less apply at once and return null.
            if (duration > .01f) {
                return this.setBrightness(finalBrightness, duration)
            } else {
                setBrightness(finalBrightness)
            }
        }
        return null
    }

    /**
     * Applies the target brightness at once without re-aiming the fade actions.
     */
    fun resetBrightness() {
        setBrightness(brightnessBase + brightnessWeatherMod)
    }

    /**
     * Stores one part and recomputes the total, fading over duration when it is longer than 0.01
     * s.
     */
    fun setBrightnessBase(value: Float, duration: Float = 0f): Action? {
        brightnessBase = value
        return updateBrightness(duration)
    }

    fun setBrightnessWeather(value: Float, duration: Float = 0f): Action? {
        brightnessWeatherMod = value
        return updateBrightness(duration)
    }

    fun updateAmbient(duration: Float): Action? {
        // ktx's plus builds a new vector, so the three parts are never modified. Example per
        // channel: base 0.25 + weather 0.1 + temperature -0.05 gives 0.3.
        val finalAmbient = ambientColorBase + ambientWeatherMod + ambientTemperatureMod
        // Vector3 equality compares the components, so an unchanged total returns null and queues
        // nothing.
        if (ambientColor != finalAmbient) {
            if (duration > .01f) {
                return this.setAmbient(finalAmbient.x, finalAmbient.y, finalAmbient.z, duration)
            } else {
                this.setAmbient(finalAmbient.x, finalAmbient.y, finalAmbient.z)
            }
        }
        return null
    }


    /**
     * Each of these setters overwrites one part and recomputes through the matching update method.
     */
    fun setAmbientBase(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        ambientColorBase.x = r
        ambientColorBase.y = g
        ambientColorBase.z = b
        return updateAmbient(duration)
    }

    fun setAmbientWeather(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        ambientWeatherMod.x = r
        ambientWeatherMod.y = g
        ambientWeatherMod.z = b
        return updateAmbient(duration)
    }

    fun setAmbientTemperature(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        ambientTemperatureMod.x = r
        ambientTemperatureMod.y = g
        ambientTemperatureMod.z = b
        return updateAmbient(duration)
    }

    fun updateBackground(duration: Float): Action? {
        // Same rule as updateAmbient, for the background colour.
        val finalBackground = backgroundColorBase + backgroundWeatherMod + backgroundTemperatureMod
        if (backgroundColor != finalBackground) {
            if (duration > .01f) {
                return this.setBackgroundColor(finalBackground.x, finalBackground.y, finalBackground.z, duration)
            } else {
                this.setBackgroundColor(finalBackground.x, finalBackground.y, finalBackground.z)
            }
        }
        return null
    }

    fun setBackgroundBase(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        backgroundColorBase.x = r
        backgroundColorBase.y = g
        backgroundColorBase.z = b
        return updateBackground(duration)
    }

    fun setBackgroundWeather(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        backgroundWeatherMod.x = r
        backgroundWeatherMod.y = g
        backgroundWeatherMod.z = b
        return updateBackground(duration)
    }

    fun setBackgroundTemperature(r: Float, g: Float, b: Float, duration: Float = 0f): Action? {
        backgroundTemperatureMod.x = r
        backgroundTemperatureMod.y = g
        backgroundTemperatureMod.z = b
        return updateBackground(duration)
    }

    /**
     * Always queues and returns an action, even if the colour is already at the target;
     * updateBackground checks first.
     */
    fun setBackgroundColor(r: Float, g: Float, b: Float, duration: Float): Action {
        val vectAct = Vector3Action(backgroundColor, r, g, b, duration)
        stage.addAction(vectAct)
        return vectAct
    }

    /**
     * Instant form.
     */
    fun setBackgroundColor(r: Float, g: Float, b: Float) {
        backgroundColor.x = r
        backgroundColor.y = g
        backgroundColor.z = b
    }

    /**
     * An action's actor is set while it is attached, so this is true while either fade-in action
     * is running on an actor.
     */
    fun isFadeIn(): Boolean {
        return floatFadeInAction.actor != null || floatFadeInSlowAction.actor != null
    }

    // Keeps the fade actions ending or starting at the current target brightness.
    fun updateFadeActionValue(toChange: Float) {
        // Fade-outs start from the given value and fade-ins end at it.
        floatFadeOutAction.start = toChange
        floatFadeOutSlowAction.start = toChange
        floatFadeInAction.end = toChange
        floatFadeInSlowAction.end = toChange
        restFadeOutAction.start = toChange
        restFadeInAction.end = toChange
    }

    fun getPostProcessor(): PostProcessor {
        return postProcessor
    }

    /**
     * Intensity 1.7 when on and 0 when off.
     */
    fun setBloom(set: Boolean) {
        if (set) {
            bloom.setBloomIntesity(1.7f)
        } else {
            bloom.setBloomIntesity(.0f)
        }
    }

    fun setShockWave(x: Float, y: Float) {
        currentRoomView?.shockWaveStart(x, y)
    }

    fun setCursors() {
        // The first input method, or none, gets green cursors; any other method gets red ones.
        if (InputManager.inputMethod != null && InputManager.inputMethod!!.index == 0 || InputManager.inputMethod == null) {
            selectedMarker.vu = (Global.assets.viewUnitsMap.get("new_cursor_green"))
            analogueMouseCursor.vu = (Global.assets.viewUnitsMap.get("mouse_cursor_green"))
            stickCursor.vu = (Global.assets.viewUnitsMap.get("pad_cursor_green"))
        } else {
            selectedMarker.vu = (Global.assets.viewUnitsMap.get("new_cursor_red"))
            analogueMouseCursor.vu = (Global.assets.viewUnitsMap.get("mouse_cursor_red"))
            stickCursor.vu = (Global.assets.viewUnitsMap.get("pad_cursor_red"))
        }

        InputManager.setMouseCursor()
    }

    fun setStage() {

        // Must run after construction: it publishes the UI stage globally and wires input to it.
        Global.ui_stage = ui_stage
        shapeDrawer = ShapeDrawer(ui_stage.batch, Global.assets.whiteRegion)
        val multiplexer = InputMultiplexer()
        // The UI stage sees input before the world stage, so UI actors can consume a touch before
        // it reaches the room.
        multiplexer.addProcessor(ui_stage)
        multiplexer.addProcessor(stage)
        Gdx.input.setInputProcessor(multiplexer)
        Global.console?.resetInputProcessing()

        ui_stage.addActor(Global.hud)
        infoButton.toFront()
        infoButton.setSize(45f, 45f)
        // Top-right corner, 5 pixels in, one button height below the corner: on a 960x540 UI the
        // button sits at 910, 445.
        infoButton.setPosition(UI_WIDTH - 45f - 5f, UI_HEIGHT - 45f - 5f - 45f)


        ui_stage.addListener(object : InputListener() {
            override fun keyDown(event: InputEvent?, keycode: Int): Boolean {
                // During controller selection keys go to the default handling only.
                if (InputManager.controllerSelecting) return super.keyDown(event, keycode)
                // Keys count only for keyboard/mouse or when no input method is set.
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.controlType == InputManager.ControlType.KB_M) {
                    InputManager.setKey(keycode)
                    // Any key other than the stage's default action keys switches from controller
                    // mode back to keyboard when no input method is bound.
                    if (!ui_stage.isDefaultActionKeyCode(keycode)) {
                        if (useController) {
                            if (InputManager.inputMethod == null) {
                                useController = false
                            }
                        }
                    }
                }
                // Returns true, so key events stop at this listener.
                return true
            }

            override fun scrolled(event: InputEvent?, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.controlType == InputManager.ControlType.KB_M) {
                    // Truncated to Int, so fractional scroll amounts below 1 are dropped.
                    mouseScrolled = amountY.toInt()
                }
                // Returns false so other actors still see the scroll.
                return false
            }

            override fun keyUp(event: InputEvent?, keycode: Int): Boolean {
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.controlType == InputManager.ControlType.KB_M) {
                    InputManager.releaseKey(keycode)
                }
                return super.keyUp(event, keycode)
            }
        })

        // Pushes the current brightness and ambient colour into LightingManager.
        setBrightness()
    }

    fun showResolutions() {
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "graphics:" + Gdx.graphics.getWidth() + "," + Gdx.graphics.getHeight())
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "stage:" + stage.getWidth() + "," + stage.getHeight())
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "viewWorld:" + stage.getViewport().getWorldWidth() + "," + stage.getViewport().getWorldHeight())
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "viewScreen:" + stage.getViewport().getScreenWidth() + "," + stage.getViewport().getScreenHeight())

    }

    fun stageToUICoord(stageCoord: Vector2): Vector2 {
        val temp = Vector3(stageCoord.x, stageCoord.y, 0f)
        // project gives window pixels with y counted from the bottom, while Camera.unproject
        // treats y as counted from the top, so this variant flips the result against the UI stage
        // height afterwards.
        stage.getCamera().project(temp)
        ui_stage.getCamera().unproject(temp)
        return Vector2(temp.x, ui_stage.getHeight() - temp.y)
    }

    /**
     * Only x is returned, so the y direction does not affect the result.
     */
    fun stageToUICoordX(stage_x: Float, stage_y: Float): Float {
        val temp = Vector3(stage_x, stage_y, 0f)
        stage.getCamera().project(temp)
        ui_stage.getCamera().unproject(temp)
        return temp.x
    }

    fun stageToUICoordY(stage_x: Float, stage_y: Float): Float {
        val temp = Vector3(stage_x, stage_y, 0f)
        stage.getCamera().project(temp)
        // This variant flips y against the window height before unproject.
        temp.y = Gdx.graphics.getHeight() - temp.y
        ui_stage.getCamera().unproject(temp)
        return temp.y
    }
    
    /**
     * Mouse position in world coordinates; each read allocates a new Vector3.
     */
    val inputX
        get() = Vector3(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                .also { stage.camera.unproject(it) }
                .x
    
    val inputY
        get() = Vector3(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                .also { stage.camera.unproject(it) }
                .y
    
    /**
     * Mouse position carried from world coordinates to UI coordinates.
     */
    val inputUIX get() =  stageToUICoordX(inputX, inputY)
    
    val inputUIY get() =  stageToUICoordY(inputX, inputY)
    
    
    fun pan(xAxis: Float, yAxis: Float) {
        // Example: GAME_WIDTH 960 with panX 470 and a move of +20 gives 490, past 480, so x stays
        // at 470 while y may still move.
        val newPanX = panX + xAxis
        val newPanY = panY + yAxis
        // each axis only moves while its new offset stays within half of the game area
        if (newPanX <= GAME_WIDTH / 2 && -GAME_WIDTH / 2 <= newPanX) {
            panX = newPanX
            stage.camera.position.x = origin.x + panX
        }
        // The vertical bound includes the zoom offset, since the camera's real shift is panY +
        // zoomYMod.
        if (-GAME_HEIGHT / 2 <= zoomYMod + newPanY && zoomYMod + newPanY <= GAME_HEIGHT / 2) {
            panY = newPanY
            stage.camera.position.y = origin.y + panY + zoomYMod
        }
        // Both camera coordinates are written directly, so the camera must be updated for the new
        // position to take effect.
        stage.camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        Global.gsm?.onCameraMoved()
        
        
    }
    
    fun panAnalogue(x: Float, y: Float, deadZoneSquare: Float, sensitivity: Float) {
        // The squared stick length is compared with a squared dead zone, so no square root is
        // taken; stick y is negated.
        if (x * x + y * y > deadZoneSquare) {
            panning = true
            pan(sensitivity * x, -sensitivity * y)
        } else if (panning) {
            // When the stick returns to rest after panning, the camera is snapped once.
            panning = false
            matchScreenPixelPerfect()
        }
        
    }
    
    fun matchScreenPixelPerfect() {
        //round the camera position so panning leaves no sub pixel offset
        stage.camera.position.x = stage.camera.position.x.roundToInt().toFloat()
        // Only the camera is rounded; panX and panY keep their fractions, so the next
        // setCameraPosition can bring them back.
        stage.camera.position.y = stage.camera.position.y.roundToInt().toFloat()
        stage.camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        Global.gsm?.onCameraMoved()
        
    }
    
    /**
     * Adds the stick value times scrollSensitivity on every call, so scroll speed depends on how
     * often receiveInput runs.
     */
    fun scrollPrimaryScrollPane(pane: MyControllerScrollPane, xAxis: Float, yAxis: Float) {
        pane.scrollX = pane.scrollX + xAxis * scrollSensitivity
        pane.scrollY = pane.scrollY + yAxis * scrollSensitivity
    }
    
    
    fun panDigital(dir: GameInput) {
        
        if (Global.cm.cmRunning && Settings.setting?.centerEnemy == true) return
        when (dir) {
            // One sixteenth of the game size per press, e.g. 60 pixels on a 960-wide view.
            GameInput.PANU -> pan(0f, GAME_HEIGHT / 16)
            GameInput.PAND -> pan(0f, -GAME_HEIGHT / 16)
            GameInput.PANL -> pan(-GAME_WIDTH / 16, 0f)
            GameInput.PANR -> pan(GAME_WIDTH / 16, 0f)
            else -> {
            }
        }
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    fun panDigital(dir: GameInput, amount: Float) {
        when (dir) {
            GameInput.PANU -> pan(0f, amount)
            GameInput.PAND -> pan(0f, -amount)
            GameInput.PANL -> pan(-amount, 0f)
            GameInput.PANR -> pan(amount, 0f)
            // Diagonal pans move both axes by the full amount.
            GameInput.UR -> pan(amount, amount)
            GameInput.DR -> pan(amount, -amount)
            GameInput.UL -> pan(-amount, amount)
            GameInput.DL -> pan(-amount, -amount)
            else -> {
            }
        }
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    
    fun zoomInCycle() {
        // Next step, wrapping after five: 4 goes to 0. An unset zoom setting counts as step 1.
        val zoom = ((Settings.setting?.zoom ?: 1) + 1) % 5
        val zoomAmount = ZOOM_AMOUNT.values()[zoom]
        camera.zoom = zoomAmount.v
        ViewController.zoomAmount = zoomAmount
        zoomValue = zoomAmount.v
        // Keeps the settings slider in step only when it shows a different value.
        if (zoom != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.toFloat()
        Settings.setting?.zoom = zoom
        // Unlike setZoom this does not call setCameraPosition, so zoomYMod keeps the value of the
        // previous zoom.
        camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    fun zoomOutCycle() {
        // Adding 4 modulo 5 steps back one with wrap: 0 goes to 4.
        val zoom = ((Settings.setting?.zoom ?: 1) + 4) % 5
        val zoomAmount = ZOOM_AMOUNT.values()[zoom]
        camera.zoom = zoomAmount.v
        ViewController.zoomAmount = zoomAmount
        zoomValue = zoomAmount.v
        if (zoom != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.toFloat()
        Settings.setting?.zoom = zoom
        camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    fun zoomIn() {
        // Raises the step by one but stops at the last one instead of wrapping.
        val zoom = min((Settings.setting?.zoom ?: 1) + 1, ZOOM_AMOUNT.size - 1)
        val zoomAmount = ZOOM_AMOUNT.values[zoom]
        camera.zoom = zoomAmount.v
        ViewController.zoomAmount = zoomAmount
        zoomValue = zoomAmount.v
        if (zoom != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.toFloat()
        Settings.setting?.zoom = zoom
        camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    fun zoomOut() {
        // Lowers the step by one but stops at 0.
        val zoom = max(0, (Settings.setting?.zoom ?: 1) - 1)
        val zoomAmount = ZOOM_AMOUNT.values[zoom]
        camera.zoom = zoomAmount.v
        ViewController.zoomAmount = zoomAmount
        zoomValue = zoomAmount.v
        if (zoom != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.toFloat()
        Settings.setting?.zoom = zoom
        camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        
    }
    
    fun setZoom(zoom: ZOOM_AMOUNT, changeSetting: Boolean = true, init: Boolean = false) {
        camera.zoom = zoom.v
        ViewController.zoomAmount = zoom
        ViewController.zoomValue = zoom.v
        // Tutorial and tip managers react to view changes only in game.
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
            
        }
        if (changeSetting) {
            Settings.setting?.zoom = zoom.ordinal
            // During init the slider is left alone; otherwise it follows when it differs.
            if (!init && zoom.ordinal != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.ordinal.toFloat()
            
        }
        // Recomputes zoomYMod and moves the camera, so the vertical offset matches the new zoom.
        setCameraPosition()
        Global.gsm?.onCameraMoved()
        
        
    }
    
    /**
     * Fractional zoom for tweening: zoomAmount and settings keep the last step.
     */
    fun setZoomFine(zoomValue: Float) {
        camera.zoom = zoomValue
        ViewController.zoomValue = zoomValue
        setCameraPosition()
    }
    
    /**
     * Maps any zoom value to a step index through ZOOM_AMOUNT.getIndex.
     */
    fun setZoom(zoom: Float) {
        val zoomIndex = ZOOM_AMOUNT.getIndex(zoom)
        setZoom(ZOOM_AMOUNT.values[zoomIndex])
    }
    
    /**
     * Zoom step from settings, or X2 when no setting is stored or it maps to nothing.
     */
    fun setZoom() = setZoom(ZOOM_AMOUNT.getAmount(Settings.setting?.zoom) ?: ZOOM_AMOUNT.X2)
    
    /**
     * Zoom X2, rotation reset to UR in game, pan cleared.
     */
    fun setDefaultScreen() {
        setZoom(ZOOM_AMOUNT.X2)
        if (InputManager.inGame) resetRotation()
        panX = 0f
        panY = 0f
        setCameraPosition()
        
    }
    
    fun setCameraPosition() {
        // With no zoom set yet the offset is 0.
        zoomYMod = zoomValue?.let { ZOOM_AMOUNT.getDy(it) } ?: 0f
        stage.camera.position.apply {
            x = origin.x + panX
            y = origin.y + panY + zoomYMod
            z = origin.z
        }
        stage.camera.update()
        
    }
    
    fun setDefaultScreenPosition() {
        panX = 0f
        panY = 0f
        setCameraPosition()
    }
    
    
    fun updateInitialPoint(xxAxis: Dir) {
        val r = Global.mc.currentRoom ?: return
        // With the middle of the grid at ((SIZE_X - 1) / 2, (SIZE_Y - 1) / 2), leftVal is the sum
        // and rightVal the difference of those half-sizes, as toX/toY use them for each rotation.
        val leftVal = (r.SIZE_X + r.SIZE_Y) * 0.5f - 1
        val rightVal = (r.SIZE_X - r.SIZE_Y) * 0.5f
        when (xxAxis) {
            // Example: a 10x6 room under UR gives leftVal 7 and rightVal 2, so INITIAL_X = centerX
            // - 80 and INITIAL_Y = centerY - 140; tile 4.5,2.5 then lands exactly on centerX,
            // centerY.
            Dir.UR -> {
                INITIAL_X = Math.round(centerX - rightVal * 80 * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY - leftVal * 40 * 0.5f).toFloat()
            }
            Dir.UL -> {
                INITIAL_X = Math.round(centerX + leftVal * 80 * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY - rightVal * 40 * 0.5f).toFloat()
            }
            Dir.DL -> {
                INITIAL_X = Math.round(centerX + rightVal * 80 * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY + leftVal * 40 * 0.5f).toFloat()
            }
            Dir.DR -> {
                INITIAL_X = Math.round(centerX - leftVal * 80 * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY + rightVal * 40 * 0.5f).toFloat()
            }
            else -> throw Exception("South Cannot be AB or BL but $xxAxis")
        }
        
    }
    
    /**
     * Adding the dimmer again moves it to the top of the UI stage before it fades.
     */
    fun fadeOut() {
        Global.ui_stage.addActor(screenDimmer)
        screenDimmer.fadeOut()
    }
    
    fun fadeIn() {
        Global.ui_stage.addActor(screenDimmer)
        screenDimmer.fadeIn()
    }
    
    
    fun fadeInGameAction() {
        // When motion is skipped, lights, brightness, fade actions and bloom go back to normal at
        // once; otherwise the end of lighting runs as a slow command.
        if (RoomInitState.skipMotion) {
            LightingManager.castingMagicMode = false
            LightingManager.litUnits = true
            LightingManager.clearLights()
            Global.vc.resetBrightness()
            Global.vc.floatFadeInSlowAction.reset()
            Global.vc.floatFadeInAction.reset()
            Global.vc.setBloom(false)
        } else {
            Global.cm.runCommands(CEndLighting().apply { slow = true })
        }
    }
    
    
    fun resize(width: Int, height: Int) {
        ViewController.width = width
        ViewController.height = height
        cancelActor.setSize(width.toFloat(), height.toFloat())
        // The world viewport keeps its camera where it is, so the pan survives a resize; the UI
        // viewport is centred.
        stage.viewport.update(width, height, false)
        setCameraPosition()
        stage.camera.update()
        ui_stage.viewport.update(width, height, true)
        // Frame buffers are rebuilt after the viewports change so they match the new size.
        RoomView.updateFbo()
        InGameTipManager.screenDimmer.updateFBO()
        screenDimmer.updateFBO()
        Global.console?.refresh()
        rePositionView(xxAxis)
        Global.hud?.setEltsSize()
        Global.hud?.setEltsPosition()
        
        
    }


    fun createView(model: Model): ActorView? {
        // An existing ActorView is reused and models marked noView get none, so repeated calls do
        // not build duplicates.
        return if (model.view != null && model.view is ActorView) {
            model.view as ActorView
        } else if (model.noView) {
            null
        } else {
            var viewActor: ActorView? = null
            // Types are checked in this order, so a model matching several of them gets the first
            // matching view.
            if (model is ItemShrineModel) {
                viewActor = ItemShrineView(model, assets)
            } else if (model is DeviceModel) {
                viewActor = DeviceView(model, assets)
            } else if (model is UnitModel) {
                when {
                    model is ItemShrineModel -> {
                        model.createViews()

                        model.inventory?.slots?.forEach { it.itemModel?.let { itemModel -> createView(itemModel) } }
                        model.inventory?.altMain?.itemModel?.let { createView(it) }
                        if (model.inventory?.altOff?.itemModel != null) {
                            createView(model.inventory!!.altOff!!.itemModel!!)
                        }
                        viewActor = ItemShrineView(model, assets)
                    }
                    else -> {
                        // A unit's item views are built before the unit view, covering every slot
                        // and both alternate weapons.
                        model.inventory?.slots?.forEach { it.itemModel?.let { itemModel -> createView(itemModel) } }
                        model.inventory?.altMain?.itemModel?.let { createView(it) }
                        if (model.inventory?.altOff?.itemModel != null) {
                            createView(model.inventory!!.altOff!!.itemModel!!)
                        }
                        model.createViews()
                        viewActor = UnitView(model, assets)
                    }
                }
            } else if (model is FloorModel) {
                viewActor = FloorView(model, assets, this)
            } else if (model is ScrollModel) {
                viewActor = ScrollView(model)
            } else if (model is CardModel) {
                viewActor = CardView(model)
            } else if (model is BookModel) {
                viewActor = BookView(model)
            } else if (model is CorpseModel) {
                viewActor = CorpseView(model).apply {
                    if (model.unit != null) {
                        // A corpse reuses its unit's view, building it first when missing.
                        if (model.unit!!.view == null)
                            createView(model.unit!!)
                        unitView = model.unit!!.view as? UnitView

                        // Sets the unit view's animation time to the full animation duration, or 0
                        // when there is no unit view or animation.
                        unitView?.stateTime = unitView?.let { u -> unitView?.vu?.let { vu -> if (u == null || vu == null) 0f else vu.animationDuration } } ?:0f
                    }
                }
            } else if (model is ItemModel) {
                viewActor = ItemView(model)
            } else if (model is TerrainModel) {
                viewActor = TerrainView(Global.assets.getVU(model.vuName), model)
            } else if (model is BottomEffectModel) {
                viewActor = BottomEffectView(model)
            } else if (model is VFXModel) {
                viewActor = VFXActor(Global.assets.getVUOrNull(model.vuName) ?: SkillIconViewUnit(model.vuName), model)
            } else {
                // Any other model type throws, so new model types need a branch here.
                throw Exception("View is not implemented.")
            }
            // The view is stored on the model before perk views are created.
            model.view = viewActor
            model.perks?.forEach { it.createViews() }
            return viewActor
        }
    }

    fun createRoomView(room: Room?): RoomView? {
        room ?: return null
        room.view = RoomView(room)

        // Floors, upper floors, items and devices are attached to the room view; water and terrain
        // views are built here but not added to it.
        room.floors.forEach {
            createView(it.value)?.let { actorView -> room.view?.addActor(actorView) }
            if (it.value.upperFloor != null) {
                createView(it.value.upperFloor!!)?.let { actorView ->
                    if (actorView is FloorView) actorView.upper = true
                    room.view?.addActor(actorView)
                }
            }
            if (it.value.itemModel != null)
                createView(it.value.itemModel!!)?.let { actorView ->
                    room.view?.addActor(actorView)
                }
            if (it.value.waterTerrain != null)
                createView(it.value.waterTerrain!!)
            if (it.value.terrain != null)
                createView(it.value.terrain!!)
            if (it.value.deviceOnFloor != null)
                createView(it.value.deviceOnFloor!!)?.let { actorView ->
                    room.view?.addActor(actorView)
                }
        }
        // Units are attached in a second pass, after every floor.
        room.floors.forEach {
            if (it.value.content is UnitModel) {
                createView(it.value.content as UnitModel)?.let { actorView -> room.view?.addActor(actorView) }
            }
        }
        room.turnPerks.forEach {
            it.createViews()
            it.effectModels?.forEach {
                val view = Global.vc.createView(it)
                if (view != null) {
                    // Effect views that are ViewUnitActors, other than bottom effects, are
                    // attached before being added to the room.
                    if(view !is BottomEffectView && view is ViewUnitActor) {
                        view.attach()
                    }
                    room.view?.addActor(view)
                }
            }
        }
        // Final boss rooms get a rotating vortex in Dungeon mode and a rotating, wobbling skull
        // background otherwise; both drop the front layer.
        if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
            if (Global.gameMode == Environment.EGameMode.Dungeon) {
                room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

                room.view!!.backgroundFront = null

                room.view!!.rotateBackground = true

            } else {
                room.view!!.background = Global.assets.getBackgroundTexture("skull_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

                room.view!!.backgroundFront = null
                room.view!!.wobbleBackground = true
                room.view!!.rotateBackground = true
            }

        } else if (Global.gameMode == Environment.EGameMode.AbyssalGate) {
            // AbyssalGate mode and corrupted rooms use the rotating vortex too.
            room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

            room.view!!.backgroundFront = null

            room.view!!.rotateBackground = true

        }  else if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
            room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

            room.view!!.backgroundFront = null

            room.view!!.rotateBackground = true

        }else{

            // All other rooms use the theme's back and front images, if the theme has them.
            room.view!!.background = room.theme?.background?.let { Global.assets.getBackgroundTexture(it) }
            room.view!!.backgroundFront = room.theme?.backgroundFront?.let { Global.assets.getBackgroundTexture(it) }

        }
        // Town rooms also build their storage views.
        if (room is Town) {
            room.storage.createViews()
        }
        return room.view!!
    }

    /**
     * Detaches the current room view and removes each unit's UI.
     */
    fun removeRoomView() {
        currentRoomView?.remove()
        currentRoomView?.children?.forEach {
            if (it is UnitView)
                it.removeUnitUI()
        }
    }

    fun setRoomView(roomView: RoomView?) {
        roomView ?: return
        // The old room is torn down and its UI groups unhooked before the new view becomes
        // current.
        PathComputer.clearPathViews()
        removeRoomView()
        currentRoomView?.charUIGroup = null
        currentRoomView?.hitUIGroup = null
        currentRoomView = roomView
        Global.mc.env.initialTurn = true
        // INITIAL_X and INITIAL_Y must be right for the new room before any actor is positioned.
        updateInitialPoint(xxAxis)
        // charUIGroup is removed and emptied, then added again after the room view so it sits
        // above it.
        charUIGroup -= selectedMarker
        stage -= charUIGroup
        charUIGroup.clearChildren()
        hitUIGroup.clearChildren()

        // For Mobile and Tablet HUDs the cancel area goes on the stage before the room, i.e. under
        // it.
        if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) == true) {
            cancelActor.remove()
            stage.addActor(cancelActor)
        }
        stage.addActor(roomView)
        RoomView.rain.setPosition(centerX, centerY)
        stage += charUIGroup
        currentRoomView?.charUIGroup = charUIGroup

        // Outside the town the selected marker and hit UI are shown.
        if (Global.mc.currentRoom?.type != DungeonFloorGenerator.RoomInfo.ERoomType.TOWN) {
            charUIGroup += selectedMarker
            currentRoomView?.hitUIGroup = hitUIGroup
            actionIndicator.remove()
        }

        hideActionIcon()

        // Wall, water and boundary flags are worked out for the new room before placing.
        checkWaterWallToDraw()
        checkBoundaryToDraw()

        // Unit UI only for units whose ignoreState() is false.
        Global.mc.currentRoom?.view?.children?.forEach {
            if (it is UnitView && it.model?.ignoreState() == false)
                it.addUnitUI()
        }
        // The action indicator always ends up inside charUIGroup, even in town.
        charUIGroup.addActor(actionIndicator)
        rePositionView()
        // Starting a room clears the floor under the cursor and notifies the state machine.
        Global.vc.setFloorOnCursor(null)
        stickCursor.isVisible = false


    }

    /**
     * Builds every view through the environment, then resets rotation and fills the quick slots.
     */
    fun constructViews(mc: ModelController) {
        mc.env.createViews()
        resetRotation()
        Global.hud?.updateQuickSlots(Global.mc.playerParty)
    }


    /**
     * Clears every boundary flag of every floor view in the current room.
     */
    fun hideBdryToDraw() {
        Global.mc.currentRoom?.floors?.forEach {
            val view = it.value.view
            if (view is FloorView) {
                view.drawFieldBdry[0] = false
                view.drawFieldBdry[1] = false
                view.drawFieldBdry[2] = false
                view.drawFieldBdry[3] = false
                for (i in 0 until view.tiles.size) {
                    view.bdryInfoL.set(i, false)
                    view.bdryInfoR.set(i, false)
                }
            }
        }
    }

    /**
     * A floor draws its water edge on the left or right when its neighbour in the screen DL or DR
     * direction exists and is not a wall.
     */
    fun checkWaterWallToDraw(xxAxis: Dir = ViewController.xxAxis) {
        val room = Global.mc.currentRoom ?: return
        room.floors?.forEach {
            val view = it.value.view
            if (view is FloorView) {
                // toModelDir(xxAxis) turns a screen direction into a model direction for the
                // current rotation.
                it.value.nearFloor(Dir.DL.toModelDir(xxAxis), room).let {
                    if (it != null && !it.isWall()) {
                        view.drawWaterL = true
                    } else {
                        view.drawWaterL = false
                    }
                }
                it.value.nearFloor(Dir.DR.toModelDir(xxAxis), room).let {
                    if (it != null && !it.isWall()) {
                        view.drawWaterR = true
                    } else {
                        view.drawWaterR = false
                    }
                }
            }
        }
    }


    fun checkBoundaryToDraw() {

        val room = Global.mc.currentRoom ?: return;


        room.floors?.forEach {
            val view = it.value.view
            if (view is FloorView) {
                // All four side flags are cleared first, so only the rules below can set them.
                view.drawFieldBdry[0] = false
                view.drawFieldBdry[1] = false
                view.drawFieldBdry[2] = false
                view.drawFieldBdry[3] = false
                // A wall marks the normal floor in front of it with a boundary on the side facing
                // the wall, then skips the per-layer work.
                if (view.model.isWall()) {
                    val nearView = view.model.nearFloor(view.model.modelDir)?.view
                    val near: FloorView?
                    if (nearView is FloorView) {
                        near = nearView
                    } else {
                        near = null
                    }
                    near?.let {
                        if (it.model?.isNormalFloor() == true) {
                            // The side index is the wall's facing reversed and turned into a
                            // screen direction.
                            val dir = view.model.modelDir.opposite().toDir()
                            it.drawFieldBdry[dir.v] = true
                        }
                    }


                    return@forEach
                } else if (view.model.isDoor() && view.model.content != null) {
                    // A door with something on it marks its front floor the same way but still
                    // gets per-layer boundaries.
                    val nearView = view.model.nearFloor(view.model.modelDir)?.view
                    val near: FloorView?
                    if (nearView is FloorView) {
                        near = nearView
                    } else {
                        near = null
                    }

                    near?.let {
                        if (it.model?.isNormalFloor() == true) {
                            val dir = view.model.modelDir.opposite().toDir()
                            it.drawFieldBdry[dir.v] = true
                        }
                    }
                }
                // One pass per visible tile layer, from the bottom height upward.
                for (i in 0 until view.tiles.size) {
                    val position: ModelPosition = ModelPosition(
                        it.value.xx,
                        it.value.yy,
                        Height.stepToHeight(it.value.bottomHeight.hStep + i)
                    )
                    val nearL = room.getModelNear(position, Dir.UL, xxAxis)
                    val nearR = room.getModelNear(position, Dir.UR, xxAxis)
                    // In visibility mode an edge is drawn where the UL or UR neighbour is not a
                    // floor or has a different top height; otherwise only where it is not a floor.
                    if (drawForVisiblity) {
                        view.bdryInfoL.set(
                            i,
                            nearL !is FloorModel || nearL.topHeight != view.model.topHeight
                        )
                        view.bdryInfoR.set(
                            i,
                            nearR !is FloorModel || nearR.topHeight != view.model.topHeight
                        )
                    } else {

                        view.bdryInfoL.set(
                            i,
                            nearL !is FloorModel
                        )
                        view.bdryInfoR.set(
                            i,
                            nearR !is FloorModel
                        )
                    }

                }
            }
        }
    }

    fun act(mc: ModelController, deltaTime: Float): Boolean {
        // Real frame time, not scaled by ffModifier, so flicker runs at the same speed under
        // fast-forward.
        elapsedTime += Gdx.graphics.deltaTime
        elapsedTime2 += Gdx.graphics.deltaTime
        if (mousePanning) {
            panMouse()
        }

        mc.selectedModel?.let { selected ->
            val char = selected.view as? UnitView
            char?.let {
                selectedMarker.x = it.x
                selectedMarker.logicalY = it.logicalY
                // The marker sits above the unit: its logical z is the unit's z plus uiY minus 8.
                selectedMarker.logicalZ = it.logicalZ + it.uiY - 8f
            }
            selectedChar = char
        } ?: kotlin.run {
            // nothing selected: move the marker out of sight
            selectedMarker.logicalY = -1000f
            // With nothing selected the marker is moved far off screen rather than hidden.
            selectedMarker.logicalZ = -2000f
            selectedMarker.setPosition(-1000f, -1000f)
        }

        // At a peak of sin, flickerValue is 1, flickerValue5 is 0.35 and scaleValue (sin 3.5t) is
        // 1.075.
        flickerValue = (1.0f + sin(elapsedTime * 10f)) * 0.5f
        val sinValue = sin(elapsedTime2 * 5f)
        flickerValue2 = maxOf(0f, sinValue)
        flickerValue3 = maxOf(0f, -sinValue)
        flickerValue4 = sinValue * sinValue
        flickerValue5 = 0.15f + (1.0f + sin(elapsedTime * 3f)) * 0.1f
        scaleValue = 1.0f + (sin(elapsedTime * 3.5f) * 0.075f)


        // Only the world stage runs faster under fast-forward; the UI keeps real time.
        stage.act(deltaTime * ffModifier)
        ui_stage.act(deltaTime)
        screenDimmer.toFront()
        // The repeat latch clears once more than 0.3 s have passed since the last move.
        if (movedBefore) {
            if (movedTimer > 0.3f) {
                movedBefore = false
            }
            movedTimer += Gdx.graphics.deltaTime
        }

        // Always returns true.
        return true
    }


    fun translateStage(pos: BaseWindow.EWindowPosition) {
        // Saves position and zoom only once; a second call before restoreStagePosition does
        // nothing.
        if (cameraPositionReserve == null) {
            val settingZoom: ZOOM_AMOUNT = Settings.getDefaultZoomOut()
            // A quarter of the game width times the default zoom-out value: 960 wide with value 2
            // gives 480.
            val mod = ((ViewController.GAME_WIDTH.toFloat() / 4f) * settingZoom.v)

            cameraPositionReserve = Vector3(stage.camera.position)
            zoomReserve = camera.zoom
            setZoom(settingZoom)


            // Left and Right shift the camera that far to either side of origin; other positions
            // only change zoom.
            when (pos) {
                BaseWindow.EWindowPosition.Left -> {
                    stage.camera.position.x = origin.x + (mod)
                    stage.camera.position.y = origin.y + zoomYMod
                }
                BaseWindow.EWindowPosition.Right -> {
                    stage.camera.position.x = origin.x - (mod)
                    stage.camera.position.y = origin.y + zoomYMod
                }
                else -> {

                }
            }
        }
    }

    /**
     * Clears the reserve so translateStage can shift the camera again.
     */
    fun restoreStagePosition() {
        if (cameraPositionReserve != null) {
            stage.camera.position.apply {
                this.set(cameraPositionReserve!!)
            }
            setZoom(zoomReserve)
            cameraPositionReserve = null

        }
    }
    // Camera centring and the enemy phase, which FloorView.screenShake switches while it quivers.
    var isCentered = true
    var isEnemyPhase = false

    /** Moves the camera to radius on one side or the other of center, along one axis, over actionTime. */
    fun quiverCamera(direction: Direction, center: Float, radius: Float, actionTime: Float) {
        // Example: center 100, radius 4 goes to 104 or 96 at random; only the chosen axis changes.
        val end = if (Randomizer.static.nextBoolean()) center + radius else center - radius
        val pos = camera.position
        stage.addAction(Vector3Action(pos, if (direction == Direction.X) end else pos.x,
            if (direction == Direction.Y) end else pos.y, pos.z, actionTime))
    }

    fun screenShake(initialRadius: Float, delay: Long = 4) {
        // Shaking is allowed when no setting is stored.
        with(Settings.setting?.allowScreenShaking ?: true) {
            if (this) {


                // A negative count is set back to 0 before the limit check.
                if (screenShakeInstance < 0) {
                    screenShakeInstance = 0
                }

                if (screenShakeInstance > 2) {
                    return
                } else {
                    screenShakeInstance++
                }


                var radius = initialRadius
                // Starts from a random offset of full radius.
                var angle = (Math.random() * 360f).toFloat()
                var vRadius = Vector3(
                    Math.sin(angle.toDouble()).toFloat(),
                    Math.cos(angle.toDouble()).toFloat(),
                    0f
                ) * radius
                stage.camera.translate(vRadius)
                // Runs in a coroutine, one step per delay milliseconds.
                KtxAsync.launch(handler) {
                    while (radius > 0f) {
                        // Each step nearly reverses the direction: it adds 188 plus a random
                        // amount between -0.5 and 0.5 to the angle.
                        angle = (angle + 188f + ((Math.random() - 0.5f) % 360f)).toFloat()
                        // The radius loses a random amount below 8 when delay is under 2, and
                        // below 3 otherwise, then 1 percent; the loop ends once it is not
                        // positive.
                        radius -= (Math.random() * (if (delay < 2) 8f else 3f)).toFloat()
                        radius *= 0.99f
                        val vRadiusNew = Vector3(
                            Math.sin(angle.toDouble()).toFloat(),
                            Math.cos(angle.toDouble()).toFloat(),
                            0f
                        ) * radius
                        // The previous offset is undone before the new one is applied, so offsets
                        // never add up.
                        stage.camera.translate(-vRadius)
                        stage.camera.translate(vRadiusNew)
                        vRadius = vRadiusNew
                        delay(delay)
                    }
                    // The last offset is removed, so the camera ends where it started.
                    stage.camera.translate(-vRadius)
                    screenShakeInstance--
                }


            }
        }
    }

    /**
     * Subtle: rumble only, no camera movement.
     */
    fun screenShakeSubtle(rumble: Boolean = true) {
        if (rumble)
            rumble(0.12f, 0.12f, 50)
    }

    fun screenShakeLittle(rumble: Boolean = true) {
        screenShake(5f, 4)
        if (rumble)
            rumble(0.3f, 0.3f, 150)
    }

    fun screenShakeMagic(dmgType: EDmgType, result: CStatChange.EResult?) {
        when (result) {
            // Resisted and grazed hits give only a subtle rumble.
            CStatChange.EResult.RESISTED, CStatChange.EResult.GRAZED -> {
                screenShakeSubtle()
                return
            }
            else -> {
            }
        }
        // No result means no shake, and neither does a result that is not a hit.
        if (!(result?.hit() ?: return))
            return

        // Fire, Lightning, Dark and Holy shake and rumble alike; Blight only rumbles; Ice uses the
        // little shake.
        when (dmgType) {
            EDmgType.Fire -> {
                screenShake(5f, 4)
                rumble(0.045f, 0.045f, 280)
            }
            EDmgType.Lightning -> {
                screenShake(5f, 4)
                rumble(0.045f, 0.045f, 280)
            }
            EDmgType.Blight -> {
                rumble(0.03f, 0.03f, 100)
            }
            EDmgType.Dark -> {
                screenShake(5f, 4)
                rumble(0.045f, 0.045f, 280)
            }
            EDmgType.Holy -> {
                screenShake(5f, 4)
                rumble(0.045f, 0.045f, 280)
            }
            EDmgType.Ice -> {
                screenShakeLittle()
            }
            else -> {
            }
        }
    }

    /**
     * Standard shake: radius 10 with the default delay.
     */
    fun screenShake(rumble: Boolean = true) {
        screenShake(10f)
        if (rumble)
            rumble(0.6f, 0.6f, 200)
    }

    /**
     * Heavy shake: radius 15 with 8 ms steps.
     */
    fun screenShakeAlot(rumble: Boolean = true) {
        screenShake(15f, 8)
        if (rumble)
            rumble(0.8f, 0.8f, 240)
    }

    fun screenShakeLong(rumble: Boolean = true) {
        if (rumble)
            rumble(0.4f, 0.4f, 800)
    }

    /**
     * Biggest shake: radius 20 with 15 ms steps.
     */
    fun screenShakeExplosion(rumble: Boolean = true) {
        screenShake(20f, 15)
        if (rumble)
            rumble(1f, 1f, 300)
    }

    fun rumble(magnitudeL: Float, magnitudeR: Float, duration: Int) {
        // Runs unless rumble is turned off in settings, only in controller mode on desktop, and
        // only when at least one controller is connected.
        if (Settings.setting?.rumble != false) {
            if (useController && Gdx.app.type == Application.ApplicationType.Desktop) {
                Controllers.getControllers().let {
                    if ((it?.size ?: 0) > 0) {
                        InputManager.getCurrentController()?.let {
                            it.startVibration(duration, magnitudeR)
                        }
                    }

                }
            }
        }
    }

    fun draw(mc: ModelController, deltaTime: Float) {
        // The world is drawn into the post-processor so bloom applies to it and not to the UI.
        postProcessor.capture()

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        val spacing = 2
        val wide = Gdx.graphics.width
        val high = Gdx.graphics.height
        // Pattern tiles covering twice the window on each axis: 1280 wide with 64-wide tiles gives
        // 40 columns, starting one window to the left.
        val countX = spacing * wide / (patternBackground?.regionWidth ?: 0)
        val countY = spacing * high / (patternBackground?.regionHeight ?: 0)

        // tile the background pattern behind the game stage
        ui_stage.batch.begin()
        ui_stage.batch.color = Color.WHITE
        for (x in 0 until countX) {
            for (y in 0 until countY) {
                ui_stage.batch!!.draw(
                    patternBackground,
                    ((patternBackground?.regionWidth ?: 0) * x - wide).toFloat(),
                    ((patternBackground?.regionHeight ?: 0) * y - high).toFloat()
                )
            }
        }
        ui_stage.batch.end()

        stage.draw()
        // The capture is cleared to black, the processed image is rendered, then the UI is drawn
        // on top without bloom.
        postProcessor.captureEnd()
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        postProcessor.render()
        ui_stage.draw()

    }

    fun moveCursorAnalogue(
        cursorX: Float,
        cursorY: Float,
        deadZoneSquare: Float,
        sensitivity: Float
    ) {
        // Stick deflection below the dead zone leaves the cursor alone.
        if (cursorX * cursorX + cursorY * cursorY < deadZoneSquare) {
            return
        }
        // The first move shows the cursor and places it through setAnalogueCursor.
        if (!stickCursor.isVisible) {
            stickCursor.isVisible = true
            setAnalogueCursor()
        }
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "analogue$cursorX,$cursorY")
        }
        // Stick y is subtracted, so the cursor moves opposite to the raw y reading.
        val x = stickCursor.x + cursorX * sensitivity
        val y = stickCursor.logicalY - cursorY * sensitivity

        // The new screen point is turned into a tile under the current rotation.
        val xx = toXX(x, y)
        val yy = toYY(x, y)
        val newFloor = Global.mc.currentRoom?.get(xx, yy)
        // The cursor moves only onto walkable floor; otherwise it stays put, so it cannot leave
        // the walkable area.
        if (newFloor != null && newFloor.isWalkable())
        //this area is floored
        {
            stickCursor.x = x
            stickCursor.logicalY = y
            stickCursor.logicalZ = toZ(newFloor!!.topHeight)

            // The floor under the cursor changes only when it is a different floor.
            if (floorOnCursor != newFloor.view as? FloorView) {
                Global.vc!!.setFloorOnCursor((newFloor.view) as? FloorView)
            }
        }
    }

    fun moveCursorMouse(
        cursorX: Float,
        cursorY: Float,
        deadZoneSquare: Float,
        sensitivity: Float
    ) {
        if (cursorX * cursorX + cursorY * cursorY < deadZoneSquare) {
            return
        }
        analogueMouseCursor.toFront()
        // The cursor is shown and centred again when hidden or detached from the stage.
        if (!analogueMouseCursor.isVisible || analogueMouseCursor.parent == null) {
            analogueMouseCursor.isVisible = true
            analogueMouseCursor.model?.apply {
                this.color = Color.WHITE
            }
            setControllerMouseCursor()
        }
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "analogue$cursorX,$cursorY")
        }

        // Mouse-style movement is twice as fast as the stick's sensitivity.
        var moveX = cursorX * sensitivity * 2f
        var moveY = cursorY * sensitivity * 2f
        // Kept inside the UI stage bounds.
        val x = (analogueMouseCursor.x + moveX).coerceIn(0f, ui_stage.width)
        val y = (analogueMouseCursor.y - moveY).coerceIn(0f, ui_stage.height)


        analogueMouseCursor.x = x
        analogueMouseCursor.y = y
        analogueMouseCursor.toFront()
        val screenCoords = Global.ui_stage.stageToScreenCoordinates(Vector2(x, y))

        // The UI stage gets the move first; the world stage sees it only in game and only when the
        // UI did not handle it.
        if (!Global.ui_stage.controllerMouseMoved(screenCoords.x.toInt(), screenCoords.y.toInt())) {
            if (InputManager.inGame) {
                stage.controllerMouseMoved(screenCoords.x.toInt(), screenCoords.y.toInt())
            }

        }
    }

    fun resetRotation() {
        xxAxis = Dir.UR
        rePositionView()

        // Rotation returns to UR; the minimap and move map are redrawn outside town.
        if (Global.mc.env.metaState != Environment.EMetaState.Town) {
            Global.hud?.minimap?.setMap()
            Windows.moveMapWindow.setMap()
        }

        Global.gsm?.onCameraMoved()
    }

    fun setScreenRotation(modelDir: ModelDir, dir: Dir) {
        val dirFmDir = modelDir.toDir()
        // rotateCW90 gets the difference between dir's index and the model direction's index.
        val new = xxAxis.rotateCW90(dir.v - dirFmDir.v)

        // The old rotation is kept so restoreRotation can go back.
        xxAxisReserve = xxAxis
        xxAxis = new

        rePositionView(new)

        // Re Draw
        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()
    }

    fun restoreRotation() {
        xxAxisReserve?.let {
            xxAxis = it
            // Goes back to the saved rotation but keeps it saved, so it can be restored again.
            rePositionView(xxAxisReserve!!)

            Global.hud?.minimap?.setMap()
            Windows.moveMapWindow.setMap()
        }
    }

    fun matchPosition(view: ActorView, newXXAxis: Dir = xxAxis) {
        val model = view.model ?: return

        val xx = model.pos.xx
        val yy = model.pos.yy
        // The view faces the model's direction under the current rotation.
        view.dir = model.modelDir.toDir()
        view.x = toX(xx, yy, newXXAxis)
        view.logicalY = toY(xx, yy, newXXAxis)

        // Visibility mode blends between real height and a flat height: with visiblityMod 0
        // objects sit at toZ(0.5) = 13, with 1 at the real bottom height times 26.
        if (drawForVisiblity) {
            val modZ = currentRoomView?.visiblityMod ?: 0f

            if (view is TerrainView || view is DeviceView || view is ItemView || view is UnitView) {
                view.logicalZ = toZ(modZ * model.bottomHeight.h + (1 - modZ) * (0.5f))

                if (view is DeviceView) {

                } else if (view is UnitView) {
                    if (!view.model.isDead) {
                        // Living units are also lowered by up to 8 pixels as the blend flattens.
                        view.logicalY -= 8f * (1 - modZ)
                    }
                }
            } else {
                view.logicalZ = toZ(modZ * model.bottomHeight.h)
            }
        } else {
            // Normal mode places by the model's bottom height, 13 pixels per step.
            view.logicalZ = toZ(model.bottomHeight)
        }
    }

    fun rePositionView(newXXAxis: Dir = xxAxis) {
        // INITIAL_X and INITIAL_Y must be updated before any actor is matched again.
        updateInitialPoint(newXXAxis)
        xxAxis = newXXAxis

        // Reposition every actor view of the current room
        Global.mc.currentRoom?.view?.children?.forEach { actor ->
            val actorView = actor as ActorView

            // Every child of the room view must be an ActorView, or the cast throws; actors whose
            // position is subordinated are left to their owner.
            if (!actorView.positionSubordinated) {
                actorView.match()
                actorView.positionChanged()
            }
        }

        // Wall visibility, water edges and boundaries depend on rotation, so they are worked out
        // again after matching.
        hideWalls()
        checkWaterWallToDraw()
        checkBoundaryToDraw()

        Global.vc.currentRoomView?.setTileShadows()
        setAnalogueCursor()

        // In game the state machine, compass and tutorial managers follow the new view.
        if (InputManager.inGame) {
            Global.gsm?.update()

            Global.hud?.compass?.setRotation(newXXAxis)

            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
    }

    /**
     * Hides every wall and whatever stands on it.
     */
    fun hideAllWalls() {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                if (it.model.isWall()) {
                    it.isVisible = false

                    var view1 = it.model.content?.view
                    if (view1 is ActorView) {
                        view1.isVisible = false
                    }
                }
            }
        }
    }

    fun hideWallsInRotateAction(cw: Boolean, rotDegree: Float) {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                // Every floor and its content are first reset to opaque and visible.
                it.color.a = 1f
                it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                    it.a = 1f
                }
                it.isVisible = true
                it.model.content?.view.let { if (it is ActorView) it else null }?.let {
                    it.isVisible = true
                }

                // In visibility mode walls stay hidden during the turn.
                if (drawForVisiblity) {
                    if (it.model.isWall()) {
                        it.isVisible = false

                        var view1 = it.model.content?.view
                        if (view1 is ActorView) {
                            view1.isVisible = false
                        }
                    }
                } else {
                    // Plain walls only, doors excluded.
                    if (it.model.isWall() && !it.model.isDoor()) {
                        if (it.model.wallType == FloorModel.EWallType.Corner) {
                            if (it.dir == Dir.DR) {
                                // Corner walls facing DR fade out over the first 45 degrees and in
                                // over the next; other corners hide.
                                if (rotDegree < 45f) {
                                    // Example: at 15 degrees alpha is (45 - 15) / 45, about 0.67;
                                    // at 60 degrees it is (60 - 45) / 45, about 0.33.
                                    it.color.a = (45f - rotDegree) / 45f
                                    var a = it.color.a
                                    it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                                        it.a = a
                                    }
                                } else {
                                    it.color.a = (rotDegree - 45f) / 45f
                                    var a = it.color.a
                                    it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                                        it.a = a
                                    }
                                }
                            } else {
                                it.isVisible = false

                                var view = it.model.content?.view
                                if (view is ActorView) {
                                    view.isVisible = false
                                }
                            }
                        } else {
                            // Straight walls: turning clockwise, DR walls fade out before 45
                            // degrees; turning the other way, DL walls do.
                            if (rotDegree < 45f && (it.dir == Dir.DR && cw || it.dir == Dir.DL && !cw)) {
                                it.color.a = (45f - rotDegree) / 45f
                                var a = it.color.a
                                it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                                    it.a = a
                                }
                            } else if (rotDegree >= 45f && (it.dir == Dir.DL && cw || it.dir == Dir.DR && !cw)) {
                                // Past 45 degrees, DL walls fade in when turning clockwise and DR
                                // walls the other way.
                                it.color.a = (rotDegree - 45f) / 45f
                                var a = it.color.a
                                it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                                    it.a = a
                                }
                            } else {
                                // Walls neither fading nor facing DR or DL are hidden; DR and DL
                                // walls stay shown.
                                if (it.dir != Dir.DR && it.dir != Dir.DL) {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = false
                                    }
                                } else {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun hideWalls() {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                // Alpha is reset first, so a rotation that ended mid-fade leaves no
                // half-transparent walls.
                it.color.a = 1f
                it.model.content?.view.let { if (it is ActorView) it.color else null }?.let {
                    it.a = 1f
                }

                // Visibility mode hides every wall.
                if (drawForVisiblity) {
                    if (it.model.isWall()) {
                        it.isVisible = false

                        var view = it.model.content?.view
                        if (view is ActorView) {
                            view.isVisible = false
                        }
                    }
                } else {
                    if (it.model.isWall())
                        if (it.model.isDoor()) {
                            // Corner doors show only when facing UR.
                            if (it.model.wallType == FloorModel.EWallType.Corner) {
                                if (it.dir == Dir.UR) {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = true
                                    }
                                } else {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = false
                                    }
                                }
                            } else {
                                // Other doors stay visible; their content turns transparent when
                                // facing UL or UR.
                                if (it.dir == Dir.UL || it.dir == Dir.UR) {
                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.transparent = true
                                    }
                                } else {
                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.transparent = false
                                    }
                                }
                            }
                        } else {
                            // Plain corner walls show only when facing DR.
                            if (it.model.wallType == FloorModel.EWallType.Corner) {
                                if (it.dir == Dir.DR) {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = true
                                    }
                                } else {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = false
                                    }
                                }
                            } else {
                                // Straight walls facing UL or UR are hidden; the rest are shown.
                                if (it.dir == Dir.UL || it.dir == Dir.UR) {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = false
                                    }
                                } else {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        view.isVisible = true
                                    }
                                }
                            }
                        }

                }

            }
        }
    }

    /**
     * Disposes both stages.
     */
    fun dispose() {
        ui_stage.dispose()
        stage.dispose()
    }

    /**
     * Light colour is ambient plus half the brightness per channel, with brightness as alpha.
     * Example: ambient 0.6 and brightness 1 give 1.1, 1.1, 1.1, 1.
     */
    fun setBrightness(value: Float = brightnessValue) {
        brightnessValue = value

        brightnessColor.set(
                ambientColor.x + brightnessValue * 0.5f, ambientColor.y + brightnessValue * 0.5f,
                ambientColor.z + 0.5f * brightnessValue, brightnessValue)

        // The same brightnessColor object is written each time and handed over again.
        LightingManager.ambientColor = brightnessColor
    }

    /**
     * Returns null when already at the value; otherwise queues a BrightnessAction on the world
     * stage.
     */
    fun setBrightness(value: Float, duration: Float): Action? {
        return if (brightnessValue == value) null else BrightnessAction(value, duration).also { stage.addAction(it) }
    }

    /**
     * Acts only on a real change and builds a new Color with the same formula as setBrightness.
     */
    fun setAmbient(r: Float, g: Float, b: Float) {
        if (ambientColor.x != r || ambientColor.y != g || ambientColor.z != b) {
            ambientColor.x = r
            ambientColor.y = g
            ambientColor.z = b

            LightingManager.ambientColor = Color(
                            ambientColor.x + brightnessValue * 0.5f, ambientColor.y + brightnessValue * 0.5f,
                            ambientColor.z + 0.5f * brightnessValue, brightnessValue)
        }
    }

    val digitalCursor: ViewUnitActor
        get() = stickCursor

    fun moveCursorDigital(cursorX: Float, cursorY: Float, deadZoneSquare: Float, sensitivity: Float) {
        // Does nothing while commands run.
        if (!Global.cm.cmRunning) {
            if (cursorX * cursorX + cursorY * cursorY > deadZoneSquare) {
                // Moves once per push; the latch is cleared when the stick returns inside the dead
                // zone or after 0.3 s in act.
                if (!movedBefore) {
                    // Starts from the floor under the cursor, then the selected model's floor,
                    // then the leader's floor, then the room's centre floor.
                    val modFloor = (Global.vc.floorOnCursor?.model
                        ?: (Global.mc.selectedModel?.floor()
                            ?: (Global.mc.playerParty?.leader?.floor() ?: Global.mc.currentRoom?.centerFloor)))
                    val coord = modFloor?.coord

                    if (coord != null) {
                        val cx = coord.xx
                        val cy = coord.yy

                        // Stick y is negated and the radian result of atan2 is scaled to degrees:
                        // a reading of (1, -1) gives 45 degrees.
                        val directionAsAngle = atan2((-cursorY).toDouble(), cursorX.toDouble()).toFloat() * 57.295776f

                        // Negative angles gain 360, so every direction lies in 0..360.
                        var direction = if (directionAsAngle < 0) directionAsAngle + 360 else directionAsAngle

                        var dir: Dir? = null
                        var input: GameInput? = null
                        // Each quarter maps to one diagonal; borders go to the first matching
                        // range, so exactly 90 counts as UR.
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

                            // When the state machine consumes the input, the move is latched
                            // before returning, so the input is sent once per push.
                            if (Global.gsm?.onInputReceived(input) == true) {
                                movedTimer = 0.0f
                                movedBefore = true
                                return
                            }

                            // Steps one tile in the chosen direction and moves the cursor there
                            // only if that tile is walkable.
                            val to = Global.mc.currentRoom?.get(Coord(cx, cy) + dir.toModelDir())
                            if (to != null && to.isWalkable()) {
                                stickCursor.x = toX(to.xx, to.yy)
                                stickCursor.logicalY = toY(to.xx, to.yy)
                                stickCursor.logicalZ = toZ(to.topHeight)

                                val toView = to.view as? FloorView
                                if (floorOnCursor != toView) {
                                    Global.vc.setFloorOnCursor(toView)
                                }
                            }

                            // The latch is set even when the step was blocked, so a held stick
                            // does not retry every frame.
                            movedTimer = 0.0f
                            movedBefore = true
                        }
                    }
                }
            } else {
                // Releasing the stick re-arms the next move.
                movedBefore = false
            }
        }
    }
    fun getDiagonalInput(cursorX: Float, cursorY: Float):GameInput? {

        // A fixed threshold on the squared stick deflection, separate from the configured dead
        // zones.
        if (cursorX * cursorX + cursorY * cursorY > 0.040000003f) {

                // The start chain uses models, not their floors, for the selected model and the
                // leader.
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
                    // Returns the quadrant input as soon as a start coordinate exists; null below
                    // the threshold or when no coordinate is found.
                    return input
                    }
              }
        return null
    }

    //moves the cursor with a controller in the menus
    fun moveCursorMenu(cursorX: Float, cursorY: Float, diagonal: Boolean = false) {
        // Once per push, like moveCursorDigital.
        if (cursorX * cursorX + cursorY * cursorY > 0.040000003f) {
            if (!movedBefore) {
                val statex = toXX(stickCursor.x, stickCursor.y)
                val statey = toYY(stickCursor.x, stickCursor.y)
                val directionAsAngle = atan2((-cursorY).toDouble(), cursorX.toDouble()).toFloat() * 57.295776f
                var direction = if (directionAsAngle < 0) directionAsAngle + 360 else directionAsAngle

                val inputMenu: GameInput
                // Diagonal mode uses four quarters; otherwise four 90-degree sectors centred on
                // the axes: 100 degrees gives MENU_U, 200 gives MENU_L.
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

                // With UI focus the window cursor moves; otherwise the menu cursor.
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

        // A lock returns NONE before any stick, wheel or key is read.
        if (InputManager.lockInput)
            return GameInput.NONE

        val setting = Settings.setting
        if (setting != null && setting.allowGamePad) {

            // The bound input method's controller is used, otherwise the current one.
            val inputMethod = InputManager.inputMethod
            val controller: Controller?
            if (inputMethod != null)
                controller = inputMethod.controller
            else
                controller = InputManager.getCurrentController()

            val controller_exists = Controllers.getControllers().size > 0

            if (controller_exists) {
                // With a controller connected, an open on-screen keyboard blocks all input.
                if (Global.apiManager?.isOnScreenKeyboardShown == true) { //cut short
                    return GameInput.NONE
                }

            }
            // In game without UI focus both sticks act through their mapped analogue input, right
            // stick first.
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

                // In menus or with UI focus a stick mapped to MOVE_MOUSE drives the mouse cursor,
                // left stick first; otherwise the left stick moves the menu cursor.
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
                            controller.getAxis(controller.mapping.axisRightX),
                            controller.getAxis(controller.mapping.axisRightY),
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
                        // The right stick also scrolls the topmost window's primary scroll pane,
                        // dropping tooltips and focus first.
                        val primary = lastWindow?.primaryScrollPane
                        if (primary != null) {
                            val xAxisRight = controller.getAxis(controller.mapping.axisRightX)
                            val yAxisRight = controller.getAxis(controller.mapping.axisRightY)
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
        // One wheel input per call; the stored amount is cleared either way.
        if (mouseScrolled != 0) {
            // On macOS the sign is flipped first.
            if (UIUtils.isMac) {
                mouseScrolled = -mouseScrolled
            }

            // A negative amount maps to WHEEL_UP, anything else to WHEEL_DOWN; unmapped wheel
            // input gives NONE.
            if (mouseScrolled < 0) {
                mouseScrolled = 0
                return InputManager.keyMapping!!.getKey(MouseButtons.WHEEL_UP.v) ?: GameInput.NONE
            } else {
                mouseScrolled = 0
                return InputManager.keyMapping!!.getKey(MouseButtons.WHEEL_DOWN.v) ?: GameInput.NONE
            }
        }
        // A key from a mouse button wins over keys read from InputManager.
        if (key != GameInput.NONE) {
            return key
        } else {
            key = InputManager.getKeyDown()
            if (key != GameInput.NONE) {
                // SELECT is swallowed when the controller's mouse cursor pressed a UI actor.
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

            // With the pie menu open nothing is pressed here.
            if (Global.hud?.pieMenu?.isOpened == true) {
                return false
            }
            var vec = Vector2(0f, 0f)

            // The cursor's own origin in screen pixels is the press point.
            analogueMouseCursor.localToScreenCoordinates(vec)
            analogueMouseCursor.toFront()

            // Sends a press to the UI stage with button -1; true when a UI actor took it.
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

            // Same as touchDownAnalogue for release, without the pie-menu check.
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
            // Squared depth above 0.5, a deflection of about 0.71, picks the pie button in the
            // stick's direction, with y negated.
            if (depth > .5f) {
                val select: PieSkillButton? = pieMenu?.getSkillButton(cursorX, -cursorY)
                if(select != null){
                    pieMenu?.highlightSkill(select)
                }
            }
        } else {

            // Otherwise the stick does what its mapping says; none of these run while commands
            // run, and pan only with centring enabled.
            when (analogueInput) {
                GameInput.MOVE_ANALOGUE -> {
                    if (!Global.cm.cmRunning)
                        moveCursorAnalogue(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.MOVE_DIGITAL -> {
                    if (!Global.cm.cmRunning)
                        moveCursorDigital(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.MOVE_MOUSE -> {
                    if (!Global.cm.cmRunning)
                        moveCursorMouse(cursorX, cursorY, deadZone, sensitivity)
                }
                GameInput.PAN -> {
                    if (!(Global.cm.cmRunning && Settings.setting?.centerEnemy == true))
                                panAnalogue(cursorX, cursorY, deadZone, sensitivity)
                }
                else -> {
                }
            }
        }
    }

    fun receiveButtonUp(): GameInput {


        return InputManager.getKeyUp()

    }

    fun setCursorOnFloor() {

        // In Inspection with nothing selected the cursor goes to the active unit's floor, without
        // an extra state machine notice.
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
        // Otherwise the active unit's floor, falling back to the leader's.
        Global.vc.setFloorOnCursor(currentFloor?.view as? FloorView ?: leaderFloor?.view as? FloorView)
        // The state machine is told only when the active unit has a floor, with no previous floor.
        if (currentFloor != null)
            Global.gsm?.onCursorOnTileChanged(null, currentFloor)
    }

    fun setAnalogueCursor() {

        //first move
        val floorOnCursor = this.floorOnCursor
        // The cursor goes to the floor under the cursor, then the leader, then a random empty
        // floor; with none of these it stays put.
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
        // Re-adding puts the cursor last in the world stage, so it draws above the room.
        stickCursor.remove()
        this.stage.addActor(stickCursor)


        // The frame is added after the cursor, so it draws above it.
        this.stage.addActor(stageFrame)
        stageFrame.setSize(1280.0f, 800.0f)
        stageFrame.toFront()
    }

    fun setControllerMouseCursor(resetPos: Boolean = true) {

        // Centred unless resetPos is false.
        if (resetPos) {
            analogueMouseCursor.setPosition(ui_stage.width / 2, ui_stage.height / 2)
        }

        //add actor to screen. which have Z ordering, so draw last (top)
        analogueMouseCursor.remove()
        // Re-added last so it draws above every UI actor.
        Global.ui_stage!!.addActor(analogueMouseCursor)
        analogueMouseCursor.toFront()

        // The world-stage frame goes away in mouse-cursor mode.
        stageFrame.remove()
    }

    fun checkUIFocus() {

        // Only clears focus when no window is open; it never sets it.
        if (this.windowStack.isEmpty()) {
            Global.vc.uiFocus = false
        }

    }

    fun canScene2dMoveTo(unitActor: ActorView): Boolean {
        val vector = Vector2(0f, 0f)
        analogueMouseCursor.localToScreenCoordinates(vector)
        analogueMouseCursor.toFront()

        // True when the UI actor under the controller cursor is in the stage's actionable inputs
        // or actionable actors.
        val canMove = this.ui_stage.actionableInputs.contains(this.ui_stage.getHoveredActors(vector.x, vector.y, unitActor)) ||
                this.ui_stage.actionableActors.contains(this.ui_stage.getHoveredActors(vector.x, vector.y, unitActor))
        return canMove
    }

}
