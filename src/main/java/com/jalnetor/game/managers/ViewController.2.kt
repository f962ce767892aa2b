package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.bitfire.postprocessing.PostProcessor
import com.bitfire.postprocessing.effects.Bloom
import com.bitfire.utils.ShaderLoader
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyActorGestureListener
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.ViewUnitActor

import java.util.ArrayList
import kotlin.math.abs
import ktx.scene2d.Scene2DSkin

class ViewController(private var assets: Assets) {

    var currentRoomView: RoomView? = null

    /// Dimmer
    private var screenDimmer = ScreenDimmer()

    /**
     * Cursor and indicator actors start hidden and use a fresh Model each.
     */
    private var stickCursor = ViewUnitActor(Global.assets.viewUnitsMap["pad_cursor"], Model()).also { it.isVisible = false }
    private var analogueMouseCursor = ViewUnitActor(Global.assets.viewUnitsMap["mouse_cursor"], Model()).also { it.isVisible = false }

    private val actionIndicator = ViewUnitActor(Global.assets.viewUnitsMap["empty"], Model()).also { it.isVisible = false }
    private val panIndicator = ViewUnitActor(Global.assets.viewUnitsMap["pan_icon"], Model()).also { it.isVisible = false }

    internal var camera = OrthographicCamera()

    /**
     * StretchViewport fills the window by stretching, so the aspect ratio is not preserved.
     */
    private var stage = MyStage(StretchViewport(GAME_WIDTH, GAME_HEIGHT, camera))
    private var stageFrame = Table(Global.assets.UISkin).apply { background = Global.assets.fancyFrameEmptyInsideBackGround }
    var origin = Vector3(640f, 400f, 0f)

    private var cancelActor = Group()

    ///////////
    // INPUT //
    ///////////
    private var ui_stage: MyControllerMenuStage = object : MyControllerMenuStage(StretchViewport(UI_WIDTH, UI_HEIGHT)) {}.also {
        // Touching outside of the UI clears the floor under the cursor
        cancelActor.onTouchDown(false) {
            setFloorOnCursor(null, isTouched = true)
            true
        }
        it.addListener(object : MyActorGestureListener() {

            var initialScale = 1f

            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                if (count > 1) {
                    // A double tap only toggles fast-forward when it is not part of a pan, zoom or
                    // rotate. AIState takes precedence over cm.
                    if (Global.isTouchOnlyHUD && !panning && !zooming && !rotating) {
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
                // Records the zoom at the start of each gesture. pinch scales from this value.
                initialScale = Global.vc.camera.zoom
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        val idx = Global.hud?.pieMenu?.pieMenu?.findChildIndexAtStage(x, y)?: -1
                        Global.hud?.pieMenu?.hoverSkill(idx)
                    }
                }
                return false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                Global.hud?.pieMenu?.let{
                    // While the pie menu is open, touchUp ends early, so panning is not cleared
                    // and the camera is not snapped.
                    it.isOpened.takeIf { it }?.let{
                        return
                    }
                }
                if (panning) {
                    // Snapping runs once when the drag ends, not on every pan event.
                    matchScreenPixelPerfect()
                    panning = false
                }
                zooming = false
            }

            override fun pan(event: InputEvent?, x: Float, y: Float, deltaX: Float, deltaY: Float) {
                Global.hud?.pieMenu?.let{
                    it.isOpened.takeIf { it }?.let{
                        // In button drag mode, pan events neither hover skills nor move the
                        // camera.
                        if (Global.hud?.pieMenu?.buttonDragMode == true) return
                        val idx = Global.hud?.pieMenu?.pieMenu?.findChildIndexAtStage(x, y)?: -1
                        Global.hud?.pieMenu?.hoverSkill(idx)
                        return
                    }
                }
                // TODO: check if camera is pinned to minimal distance and still need to zoom more -> if yes, then panning otherwise zooming
                if (!Global.vc.uiFocus && !(Global.cm.cmRunning && Settings.setting?.centerEnemy == true)) {
                    setFloorOnCursor(null, isTouched = false)
                    panning = true
                    val windowMultiplier = (Settings.setting?.window_multiplier ?: 1)
                    // A missing window_multiplier counts as 1. A value of 0 or less falls back to
                    // GAME_HEIGHT / 360, so a height of 720 would give 2.
                    val modifierForCameraMovement = if (windowMultiplier > 0) windowMultiplier.toFloat() else GAME_HEIGHT / 360f
                    // Deltas are negated so the scene follows the finger, and scaled by zoomValue
                    // so drag speed matches the zoom level. A null zoomValue counts as 1.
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
                val angle1 = initialPointer1?.cpy()?.sub(initialPointer2)?.angleDeg() ?: 0f
                val angle2 = pointer1?.cpy()?.sub(pointer2)?.angleDeg() ?: 0f
                // Keep the angle change within -180..180 degrees
                var angleChange = angle2 - angle1
                if (angleChange > 180f) {
                    angleChange -= 360f
                } else if (angleChange < -180f) {
                    angleChange += 360f
                }

                // Measuring horizontally or vertically depending of direction of swipe
                val swipeDirection1 = Vector2(pointer1).sub(initialPointer1)
                val swipeDirection2 = Vector2(pointer2).sub(initialPointer2)

                // A positive dot product means both fingers moved roughly the same way, which is
                // treated as a two-finger swipe. Otherwise the gesture is a rotate or a pinch.
                if (swipeDirection1.dot(swipeDirection2) > 0) {
                    val differenceXY = (swipeDirection1.x + swipeDirection2.x) / 2

                    val differenceYX = (swipeDirection1.y + swipeDirection2.y) / 2

                    // Returning here, after the swipe branch is chosen, means a parallel swipe
                    // with this setting on does nothing. It never falls through to rotate or zoom.
                    if (Settings.setting?.disableSwipeToFlatten == true) return

                    // The swipe must be mostly vertical, more than three times its horizontal
                    // part, and move over 10 units. For example, dx 5 and dy -40 flattens, while
                    // dx 20 and dy -40 is ignored.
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
                    val limitAngle = 15f
                    if (angleChange > limitAngle) {
                        if (Global.vc.currentRoomView?.rotating != true) {
                            // rotating is cleared only in touchDown, so one gesture triggers at
                            // most one rotate key. No rotate starts while the room is still
                            // turning.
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
                            val pinchDistance1 = initialPointer1?.dst(initialPointer2)?: 0f
                            val pinchDistance2 = pointer1?.dst(pointer2)?: 0f
                            if (Settings.setting?.pinchZoomAndDragPan == true) {
                                // This is the ratio of the starting finger distance to the current
                                // one. For example, 200 to 250 gives 0.8.
                                val pinchDeltaPercentage = pinchDistance1 / pinchDistance2
                                // Changes within roughly 20% either way are ignored, so small
                                // finger jitter during a pinch does not zoom.
                                if (pinchDeltaPercentage in (0.8333333f..1.2f)) {
                                    return
                                }
                                setFloorOnCursor(null, isTouched = false)
                                panning= true
                                clickProcessed = true
                                Global.gsm?.onCameraMoved()
                                // The zoom is scaled from the value captured at touchDown, not the
                                // current one, so repeated pinch events do not compound.
                                setZoom(initialScale * pinchDeltaPercentage)
                            }
                        }
                    }
                }
            }
        })
    }

    // TODO: Move these to their own class
    private val windowStack = ArrayList<BaseWindow> ()

    /**
     * The normal draw is empty, so the stage's own pass skips these children. drawUI draws them
     * when called directly.
     */
    class CharUIGroup : Group() { // Intentional empty override
        override fun draw(batch: Batch, parentAlpha: Float) {}
        fun drawUI(batch: Batch, p: Float) { super.draw(batch, p) }
    }
    private var charUIGroup = CharUIGroup ()
    private var hitUIGroup = Group()

    private var key = GameInput.NONE

    private var brightnessValue = 1.0f
    private var brightnessBase = 1.0f

    private var ambientColor = Vector3(0.0f, 0.0f, 0.0f)
    private var ambientColorBase = Vector3(0.0f, 0.0f, 0.0f)
    private var ambientWeatherMod = Vector3(0.0f, 0.0f, 0.0f)
    private var ambientTemperatureMod = Vector3(0.0f, 0.0f, 0.0f)

    private var backgroundColor = Vector3(0.0f, 0.0f, 0.0f)
    private var backgroundColorBase = Vector3(0.0f, 0.0f, 0.0f)
    private var backgroundWeatherMod = Vector3(0.0f, 0.0f, 0.0f)
    private var backgroundTemperatureMod = Vector3(0.0f, 0.0f, 0.0f)


    private var brightnessForMagic = 0.4f

    /**
     * Floats are passed by value, so these actions keep the brightness present at construction,
     * 1.0. Later changes to brightnessValue or brightnessForMagic do not reach them.
     */
    private val floatFadeOutAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, brightnessForMagic, 0.075f)
    private val floatFadeOutSlowAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, 0.0f, 0.200f)

    private val floatFadeInAction: ScreenAmbientAction = ScreenAmbientAction(brightnessForMagic, brightnessValue, 0.075f)
    private val floatFadeInSlowAction: ScreenAmbientAction = ScreenAmbientAction(0.0f, brightnessValue, 0.700f)

    private val restFadeOutAction: ScreenAmbientAction = ScreenAmbientAction(brightnessValue, 0.0f, 0.25f)
    private val restFadeInAction: ScreenAmbientAction = ScreenAmbientAction(0.0f, brightnessValue, 0.70f)

    /// Post Process
    private val postProcessor = PostProcessor(false, true, true)

    // BLOOM
    private val bloom: Bloom

    init {
        // Must be set before Bloom is built, because Bloom loads its shaders through ShaderLoader.
        ShaderLoader.BasePath = "shaders/"
        // Bloom runs at a quarter of the screen size in each axis. For example, 1920x1080 gives
        // 480x270.
        bloom = Bloom((Gdx.graphics.width * .25f).toInt(), (Gdx.graphics.height * .25f).toInt())
        postProcessor.addEffect(bloom)
        // Intensity starts at 0, so bloom has no visible effect until it is raised.
        bloom.setBloomIntesity(0.0f)
    }
    ///////////////
    // Selectors //
    ///////////////
    private var selectedMarker : ViewUnitActor
    init {
        FloorView.selector_cursor = Global.assets.viewUnitsMap["selector_cursor"]
        FloorView.selector_range = Global.assets.viewUnitsMap["selector_blue"]
        FloorView.selector_move_range = Global.assets.viewUnitsMap["selector_move"]
        FloorView.selector_target = Global.assets.viewUnitsMap["selector_red"]
        FloorView.selector_big = Global.assets.viewUnitsMap["red_selector_big"]
        FloorView.selector_big_and_hole_big = Global.assets.viewUnitsMap["red_blue_selector_big"]
        FloorView.selector_late_target = Global.assets.viewUnitsMap["selector_green_dotted"]
        FloorView.selector_zoc_enemy = Global.assets.viewUnitsMap["selector_zoc"]
        // Enemy and ally zones of control share the same image.
        FloorView.selector_zoc_ally = Global.assets.viewUnitsMap["selector_zoc"]
        FloorView.selector_counter = Global.assets.viewUnitsMap["selector_counter"]
        FloorView.selector_attack_target = Global.assets.viewUnitsMap["selector_red_animated"]
        FloorView.selector_non_attack_target = Global.assets.viewUnitsMap["selector_blue_animated"]
        FloorView.selector_water = Global.assets.viewUnitsMap["selector_water"]
        FloorView.selector_fire = Global.assets.viewUnitsMap["selector_fire"]
        FloorView.selector_poison = Global.assets.viewUnitsMap["selector_poison"]
        FloorView.selector_spawn = Global.assets.viewUnitsMap["selector_spawn"]
        // Set before HeadUpDisplay is created below, so ktx builders inside it default to this
        // skin.
        Scene2DSkin.defaultSkin = assets.UISkin // Default to the uiSkin

        selectedMarker = ViewUnitActor(Global.assets.viewUnitsMap["new_cursor_green"],0.0f,0.0f,0.0f)


        Global.hud = HeadUpDisplay()

        // The stored zoom is an index into ZOOM_AMOUNT. An index outside its range throws here.
        // With no settings loaded, the zoom is left unchanged.
        Settings.setting?.let { setZoom(ZOOM_AMOUNT.values()[it.zoom], immediate = true, modifyValue = true) }
}

    /////////////////////////////
    // UI butons and backgound //
    /////////////////////////////
    private var infoButton = UnitButton("button_info", "transparent", GameInput.UNDO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN).also { button ->
        button.onTouchDown(playSound = true) {
            button.infoButtonAction()
            true
        }
        button.isVisible = false
    }

    private var scrollSensitivity = 10f

    private val patternBackground: TextureAtlas.AtlasRegion = Global.assets.getUIImage("pattern_background")

    ////////////
    // COLORS //
    ////////////
    private var brightnessColor = Color()

    private val unitPos = Vector2(0.0f, 0.0f)
    private var translateToAction = CameraTranslateToAction()

    /**
     * Drives screen brightness through setBrightness on every update.
     */
    class ScreenAmbientAction(start: Float, end: Float, duration: Float) : FloatAction(start, end, duration) {
            override fun restart() {
                super.restart()
                // Resets value to the start on restart, so a reused action does not begin from the
                // end value of its previous run.
                value = start
            }
            override fun update(percent: Float) {
                super.update(percent)
                Global.vc.setBrightness(value)
            }
    }

}
