package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.RoomView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ViewController {
    private var panX: Float = 0f
    private var panY: Float = 0f
    private var panning: Boolean = false
    private var zoomYMod = 0f
    lateinit var screenDimmer: ScreenDimmer
    lateinit var camera: OrthographicCamera
    lateinit var stage: MyStage
    lateinit var origin: Vector3
    private lateinit var cancelActor: Group
    lateinit var ui_stage: MyControllerMenuStage
    
    var scrollSensitivity = 0f
    
    companion object {
        private var zoomAmount: ZOOM_AMOUNT? = null
        private var zoomValue: Float? = null
        var GAME_WIDTH = 960f
        var GAME_HEIGHT = 540f
        private var centerX: Float = 640f
        private var centerY: Float = 300f - RoomGenerator.bottomHeightStep * 13
        private var xxAxis: Dir = Dir.UR
        private var INITIAL_X: Float = 0f
        private var INITIAL_Y: Float = 0f
        private var width = 0
        private var height = 0
        
    }
    
    /**
     * When inverted, the coordinate is mirrored against the stored screen size. A vertical xxAxis
     * mirrors X against height and Y against width.
     */
    fun stageToUICoordX(stage_x: Float, stage_y: Float): Float =
            if (isInverted())
                if (Dir.isVertical(xxAxis)) height - stage_x
                else width - stage_x
            else stage_x
    
    fun stageToUICoordY(stage_x: Float, stage_y: Float): Float =
            if (isInverted())
                if (Dir.isVertical(xxAxis)) width - stage_y
                else height - stage_y
            else stage_y
    
    /**
     * Turns the screen pointer into stage coordinates through the stage camera, with a new vector
     * on each read.
     */
    val inputX
        get() = Vector3(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                .also { stage.camera.unproject(it) }
                .x
    
    val inputY
        get() = Vector3(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                .also { stage.camera.unproject(it) }
                .y
    
    val inputUIX get() =  stageToUICoordX(inputX, inputY)
    
    val inputUIY get() =  stageToUICoordY(inputX, inputY)
    
    
    fun pan(xAxis: Float, yAxis: Float) {
        val newPanX = panX + xAxis
        val newPanY = panY + yAxis
        // each axis only moves while its new offset stays within half of the game area
        if (newPanX <= GAME_WIDTH / 2 && -GAME_WIDTH / 2 <= newPanX) {
            panX = newPanX
            stage.camera.position.x = origin.x + panX
        }
        // The vertical bound tests panY plus zoomYMod, so it limits the camera's total offset from
        // origin. With GAME_HEIGHT 540 the limit is ±270, and a zoomYMod of 20 lets panY run from
        // -290 to 250.
        if (-GAME_HEIGHT / 2 <= zoomYMod + newPanY && zoomYMod + newPanY <= GAME_HEIGHT / 2) {
            panY = newPanY
            stage.camera.position.y = origin.y + panY + zoomYMod
        }
        stage.camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        Global.gsm?.onCameraMoved()
        
        
    }
    
    fun panAnalogue(x: Float, y: Float, deadZoneSquare: Float, sensitivity: Float) {
        // The stick length is compared squared, so deadZoneSquare must be the squared radius; a
        // 0.2 dead zone is passed as 0.04.
        if (x * x + y * y > deadZoneSquare) {
            panning = true
            pan(sensitivity * x, -sensitivity * y)
        } else if (panning) {
            panning = false
            matchScreenPixelPerfect()
        }
        
    }
    
    fun matchScreenPixelPerfect() {
        //round the camera position so panning leaves no sub pixel offset
        stage.camera.position.x = stage.camera.position.x.roundToInt().toFloat()
        stage.camera.position.y = stage.camera.position.y.roundToInt().toFloat()
        stage.camera.update()
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
        Global.gsm?.onCameraMoved()
        
    }
    
    fun scrollPrimaryScrollPane(pane: MyControllerScrollPane, xAxis: Float, yAxis: Float) {
        pane.scrollX = pane.scrollX + xAxis * scrollSensitivity
        pane.scrollY = pane.scrollY + yAxis * scrollSensitivity
    }
    
    
    fun panDigital(dir: GameInput) {
        
        // Digital panning does nothing while commands are running and the centerEnemy setting is
        // on.
        if (Global.cm.cmRunning && Settings.setting?.centerEnemy == true) return
        when (dir) {
            // Each press moves a sixteenth of the game area: 33.75 vertically and 60 horizontally
            // at 960x540.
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
        // The cycle wraps over five levels, so 4 goes to 0. A missing setting counts as 1, so the
        // next level is 2.
        val zoom = ((Settings.setting?.zoom ?: 1) + 1) % 5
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
    
    fun zoomOutCycle() {
        // Adding 4 modulo 5 steps back one level without a negative remainder, so 0 goes to 4.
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
        // Unlike the cycle, this clamps at the last index and does not wrap.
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
        if (InputManager.inGame) {
            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
            
        }
        if (changeSetting) {
            Settings.setting?.zoom = zoom.ordinal
            // With init true the setting is still stored, but the settings slider is left
            // untouched.
            if (!init && zoom.ordinal != Windows.settingsWindow.zoom_slider.value.toInt()) Windows.settingsWindow.zoom_slider.value = zoom.ordinal.toFloat()
            
        }
        // zoomYMod depends on zoomValue, so the camera is repositioned after the zoom is stored.
        // The four step methods above do not do this, so their vertical offset stays stale until
        // the next setCameraPosition.
        setCameraPosition()
        Global.gsm?.onCameraMoved()
        
        
    }
    
    /**
     * A fine zoom updates zoomValue only; zoomAmount and the saved setting keep their previous
     * level.
     */
    fun setZoomFine(zoomValue: Float) {
        camera.zoom = zoomValue
        ViewController.zoomValue = zoomValue
        setCameraPosition()
    }
    
    fun setZoom(zoom: Float) {
        val zoomIndex = ZOOM_AMOUNT.getIndex(zoom)
        setZoom(ZOOM_AMOUNT.values[zoomIndex])
    }
    
    /**
     * Falls back to X2 when the stored setting maps to no level.
     */
    fun setZoom() = setZoom(ZOOM_AMOUNT.getAmount(Settings.setting?.zoom) ?: ZOOM_AMOUNT.X2)
    
    fun setDefaultScreen() {
        setZoom(ZOOM_AMOUNT.X2)
        if (InputManager.inGame) resetRotation()
        panX = 0f
        panY = 0f
        setCameraPosition()
        
    }
    
    fun setCameraPosition() {
        // Until any zoom has been set, zoomValue is null and the offset is 0.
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
    
    
    /**
     * For a 10x6 room, leftVal is (10+6)*0.5-1 = 7 and rightVal is (10-6)*0.5 = 2. For UR,
     * INITIAL_X is 640 - 2*40 = 560 and INITIAL_Y is centerY - 7*20. Only the four diagonals are
     * accepted, and no current room leaves both values unchanged.
     */
    fun updateInitialPoint(xxAxis: Dir) {
        val r = Global.mc.currentRoom ?: return
        val leftVal = (r.SIZE_X + r.SIZE_Y) * 0.5f - 1
        val rightVal = (r.SIZE_X - r.SIZE_Y) * 0.5f
        when (xxAxis) {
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
    
    fun fadeOut() {
        // Adds the dimmer to Global.ui_stage before each fade.
        Global.ui_stage.addActor(screenDimmer)
        screenDimmer.fadeOut()
    }
    
    fun fadeIn() {
        Global.ui_stage.addActor(screenDimmer)
        screenDimmer.fadeIn()
    }
    
    
    fun fadeInGameAction() {
        // skipMotion resets lighting and brightness at once. Otherwise a slow CEndLighting command
        // does it.
        if (RoomInitState.skipMotion) {
            LightingManager.setCastingMagicMode(false)
            LightingManager.litUnits = true
            LightingManager.clearLights()
            Global.vc.resetBrightness()
            Global.vc.floatFadeInSlowAction.reset()
            Global.vc.floatFadeInAction.reset()
            Global.vc.bloom = false
        } else {
            Global.cm.runCommands(CEndLighting().apply { slow = true })
        }
    }
    
    
    fun resize(width: Int, height: Int) {
        // These sizes are the ones stageToUICoordX and stageToUICoordY mirror against.
        ViewController.width = width
        ViewController.height = height
        cancelActor.setSize(width.toFloat(), height.toFloat())
        // The game stage keeps its camera where it is, so setCameraPosition places it afterwards.
        // The UI stage recentres its own camera.
        stage.viewport.update(width, height, false)
        setCameraPosition()
        stage.camera.update()
        ui_stage.viewport.update(width, height, true)
        RoomView.updateFbo()
        InGameTipManager.screenDimmer.updateFBO()
        screenDimmer.updateFBO()
        Global.console?.refresh()
        rePositionView(xxAxis)
        // The HUD elements are sized before they are positioned.
        Global.hud?.setEltsSize()
        Global.hud?.setEltsPosition()
        
        
    }
    
}
