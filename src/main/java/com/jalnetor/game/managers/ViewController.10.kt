package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.Model
import com.jalnetor.game.screens.BaseMenuScreen
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.Dir
import kotlin.math.max

class ViewController {
    companion object {
        /**
         * Everything in this setter is skipped while InputManager.controllerSelecting is set. The
         * UI refresh runs only on a real change, but the mouse enable or disable below runs on
         * every assignment.
         */
        var useController = false
            set(value) {
                if(!InputManager.controllerSelecting) {
                    if(field != value) {
                        field = value
                        ButtonInfoTable.updateHotKeys()
                        Global.hud?.updateHotKeys()
                        val hudType = Settings?.setting?.hudType
                        // The keyboard and mouse table shows only in mouse mode and only when the
                        // HUD type is not Mobile or Tablet. A null hudType counts as showing it.
                        Global.hud?.kmTable?.setVisible(!value && (hudType == null || !equalsAmong(hudType, SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet)))
                        Global.hud?.setEltsSize()
                        Global.hud?.setEltsPosition()

                        (Global.game.screen as? BaseMenuScreen)?.updateHotKeys()
                        if(value) {
                            var displayMode: Graphics.DisplayMode = Gdx.graphics.displayMode
                            // Switching to the controller parks the cursor at the bottom-right
                            // corner of the display.
                            Gdx.input.setCursorPosition(displayMode.width, displayMode.height)
                        }
                        if(InputManager.inGame && Global.vc.getWindowStack().isNotEmpty()) {
                            // The last element is the topmost open window, so only that window
                            // gets its hotkeys refreshed.
                            Global.vc.getWindowStack()?.last()?.updateHotkeys()
                        }
                    }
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
        var INITIAL_X: Float = 0f
        var INITIAL_Y: Float = 0f
        var flickerValue = 0f
        var flickerValue2 = 0f
        var flickerValue3 = 0f
        var flickerValue4 = 0f
        var flickerValue5 = 0f
        var height = 0
        var width = 0
        var mouseScrolled = 0
        var mouseX: Float = 0f
        var mouseY: Float = 0f
        var zoomAmount: ZOOM_AMOUNT? = null
        var zoomValue: Float? = null
        // Dimensions of the window in pixels
        var UI_WIDTH = 960f
        var UI_HEIGHT = 540f
        var GAME_WIDTH = 960f
        var GAME_HEIGHT = 540f
        /**
         * A positive windowMultiplier divides the size directly. Otherwise the size is scaled so
         * the UI is at least 640 by 360. For example, 1920x1080 gives a scale of 1/3 and a UI of
         * 640x360, and 1280x1080 gives a scale of 0.5 and a UI of 640x540. Zero or negative sizes
         * pass through unscaled. GAME_WIDTH and GAME_HEIGHT always keep the raw size.
         */
        fun setLogicalResolution(width: Float, height: Float, windowMultiplier: Int, init: Boolean = false) {
            if (windowMultiplier > 0) {
                UI_WIDTH = width / windowMultiplier
                UI_HEIGHT = height / windowMultiplier
            } else if (height > 0 && width > 0) {
                val scale = max(640f / width, 360f / height)
                UI_WIDTH = width * scale
                UI_HEIGHT = height * scale
            } else {
                UI_WIDTH = width
                UI_HEIGHT = height
            }
            GAME_WIDTH = width
            GAME_HEIGHT = height
            // With init set, or before vc exists, only the fields change and no viewport is
            // touched.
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
        var centerX = 640f
        var centerY = 300f - RoomGenerator.bottomHeightStep * 13
        fun centerUIX() = Global.ui_stage.width / 2
        fun centerUIY() = Global.ui_stage.height / 2
        var ffModifier = 1f
            set(value) { field = value; ffModInv = if (field > 0) 1/field else 1f}
        var ffModInv = 1f
        var scaleValue = 1f
        var xxAxis: Dir = Dir.UR // the default mode is UR
            /**
             * Only the four diagonal directions are accepted; any other Dir throws.
             */
            private set (value) {
                when(value) {
                        Dir.DL -> field = Dir.DL
                        Dir.DR -> field = Dir.DR
                        Dir.UR -> field = Dir.UR
                        Dir.UL -> field = Dir.UL
                        else -> throw Exception("Variable South Cannot be assigned except DL DR UR UL")
                        }
                    }
        var xxAxisReserve: Dir? = null
        /**
         * Isometric projection with a 40 px horizontal and 20 px vertical step per tile. Each Dir
         * is a quarter turn of the grid. With UR, tile (1,0) maps to INITIAL_X+40 and
         * INITIAL_Y+20.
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
        fun toY(xx: Int, yy: Int, xxAxis: Dir = Companion.xxAxis): Float {
            return when (xxAxis) {
                Dir.DL -> (-xx - yy) * 20f + INITIAL_Y; // DL
                Dir.DR -> (-xx + yy) * 20f + INITIAL_Y; // DR
                Dir.UR -> (xx + yy) * 20f + INITIAL_Y // UR
                Dir.UL -> (xx - yy) * 20f + INITIAL_Y // UL
                else -> throw Exception("South Cannot be assigned except except DL DR UR UL")
            }
        }
    }

    internal var zoomTo: Float = 0f
    var panX = 0f
    var panY = 0f
    var zoomYMod = 0f
    internal lateinit var camera: OrthographicCamera
    internal lateinit var ui_camera: OrthographicCamera
    internal lateinit var stage: MyStage
    internal lateinit var ui_stage: MyStage
    lateinit var origin: Vector3
    private val windowStack = ArrayList<BaseWindow>()
    lateinit var charUIGroup: CharUIGroup
    private lateinit var ambientColor: Vector3
    val unitPos: Vector2 = Vector2()

    fun toggleDirection() {
        xxAxisReserve = null
        // Cycles UR, DR, DL, UL, then back to UR. Clearing xxAxisReserve first drops any stored
        // direction.
        xxAxis = when(xxAxis) {
            Dir.UR -> Dir.DR
            Dir.DR -> Dir.DL
            Dir.DL -> Dir.UL
            Dir.UL -> Dir.UR
            else -> throw Exception("SHould not happen")
        }
        Global.hud?.updateCompass()
    }

    fun setAmbient(r: Float, g: Float, b: Float, duration: Float = .5f): Action? {
        var action: AmbientColorAction? = null
        // Exact float comparison: when the colour already matches, no action is queued and null is
        // returned.
        if(ambientColor.x == r && ambientColor.y == g && ambientColor.z == b) {}
        else {
            action = AmbientColorAction(r, g, b, duration)
            stage.addAction(action)
        }
        return action
    }

    lateinit var translateToAction: CameraTranslateToAction
    fun centerCameraToUnit(model: Model?) {
        val actor = model?.view
        // A null model, or a view that is not an ActorView, leaves the camera unchanged.
        if(actor is ActorView) {
            unitPos.set(0f, 0f)
            actor.localToStageCoordinates(unitPos)
            panX = unitPos.x - origin.x
            // zoomYMod is subtracted so the vertical zoom offset does not shift the centred unit.
            panY = unitPos.y - origin.y - zoomYMod
            setCameraPosition()
        }
    }

    class BrightnessAction(var end: Float, duration: Float): TemporalAction() {
        /**
         * The start value is read when the action is constructed, not when it begins running.
         */
        var start = Global.vc.getBrightnessValue()
        init {
            setDuration(duration)
        }
        override fun begin() {}
        override fun end() { Global.vc.setBrightness(end) }
        override fun update(percent: Float) {
            // The endpoints are set exactly so the result carries no interpolation rounding.
            if(percent == 0f) {
                Global.vc.setBrightness(start)
            }
            else if(percent == 1f) {
                Global.vc.setBrightness(end)
            }
            else Global.vc.setBrightness(start + (end-start)*percent)
        }
    }

    class AmbientColorAction(var endX: Float, var endY: Float, var endZ: Float, duration: Float): TemporalAction() {
        /**
         * The start colour is captured at construction, not in begin.
         */
        private var startX: Float = Global.vc.getAmbientColor().x
        private var startY: Float = Global.vc.getAmbientColor().y
        private var startZ: Float = Global.vc.getAmbientColor().z
        override fun begin() {}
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

    class CameraTranslateToAction(): TemporalAction() {
        var view: ActorView? = null
        var start:Vector2 = Vector2(0f, 0f)
        var end:Vector2 = Vector2(0f, 0f)
        var _tmp:Vector2 = Vector2(0f, 0f)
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
            // A set view overrides any end given through setEnd; its stage position is read when
            // the action begins.
            if(view != null) {
                end.set(0f, 0f)
                view?.localToStageCoordinates(end)
            }
            // The pan is set to the final target up front, so panX and panY already hold the
            // destination while the camera moves.
            Global.vc.panX = end.x - Global.vc.origin.x
            Global.vc.panY = end.y - Global.vc.origin.y - Global.vc.zoomYMod
        }
        override fun end() {
            Global.vc.stage.camera.position.set(end.x, end.y, Global.vc.camera.position.z)
        }
        override fun update(pct: Float) {
            val camera = Global.vc.stage.camera
            if (pct == 0f) return
            else if (pct == 1f) camera.position.set(end.x, end.y, camera.position.z)
            else {
                // Interpolates through _tmp so end and start stay unmodified and nothing is
                // allocated per frame.
                _tmp.set(end)
                val vec = _tmp.sub(start).scl(pct).add(start)
                Global.vc.stage.camera.position.set(vec.x, vec.y, camera.position.z)
                Global.vc.stage.camera.update()
            }
        }
    }

    // Skips normal drawing; the group's children are drawn only through drawUI
    class CharUIGroup : Group() {
        fun drawUI(batch: Batch?, p: Float) {
            // Calls Group.draw directly, bypassing the no-op override below.
            super.draw(batch, p)
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {}
    }

}
