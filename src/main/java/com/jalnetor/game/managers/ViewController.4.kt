package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction
import com.bitfire.postprocessing.PostProcessor
import com.bitfire.postprocessing.effects.Bloom
import com.jalnetor.game.Global
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import ktx.math.plus

import space.earlygrey.shapedrawer.ShapeDrawer

/*
 * Part of the ViewController class: brightness, ambient and background
 * values with their fade actions, plus stage, input and cursor setup.
 * Members declared in other parts and used here:
 *   fun setBrightness(value: Float)   (value has a default)
 *   fun setBrightness(value: Float, duration: Float): Action
 *   fun setAmbient(r: Float, g: Float, b: Float)
 *   fun setAmbient(r: Float, g: Float, b: Float, duration: Float): Action
 *   companion members shapeDrawer, useController, mouseScrolled
 *   class Vector3Action : TemporalAction
 */
class ViewController {
    private var stage: MyStage
    internal var ui_stage: MyControllerMenuStage
        private set
    private var currentRoomView: RoomView? = null
    /**
     * The old unit is reset before the new one is marked, and the field is written last. Passing
     * the same unit again resets it and then marks it again, so it stays on the cursor.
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

    var floorOnCursor: FloorView? = null
    var brightnessValue: Float = 0.toFloat()
    var brightnessBase: Float = 0.toFloat()
    var brightnessWeatherMod: Float = 0.toFloat()

    var ambientColor: Vector3
    var ambientColorBase: Vector3
    var ambientWeatherMod: Vector3
    var ambientTemperatureMod: Vector3

    var backgroundColor: Vector3
    var backgroundColorBase: Vector3
    var backgroundWeatherMod: Vector3
    var backgroundTemperatureMod: Vector3

    var brightnessForMagic: Float = 0.toFloat()

    // Fades the screen brightness from start to end over the duration.
    class ScreenAmbientAction(start: Float, end: Float, duration: Float) : FloatAction(start, end, duration) {
        // Resets the value to the start so a reused action does not begin from the previous run's
        // end value.
        override fun restart() {
            super.restart()
            this.setValue(getStart())
        }

        override protected fun update(percent: Float) {
            super.update(percent)
            // Each step writes the interpolated value to the brightness of Global.vc.
            Global.vc.setBrightness(this.value)
        }
    }

    val floatFadeOutAction: ScreenAmbientAction
    val floatFadeOutSlowAction: ScreenAmbientAction

    val floatFadeInAction: ScreenAmbientAction
    val floatFadeInSlowAction: ScreenAmbientAction

    val restFadeOutAction: ScreenAmbientAction
    val restFadeInAction: ScreenAmbientAction

    private val postProcessor: PostProcessor
    private val bloom: Bloom

    private var selectedChar: UnitView? = null
    var selectedMarker: ViewUnitActor
    private var stickCursor: ViewUnitActor
    private var analogueMouseCursor: ViewUnitActor

    var subCommandActing: Boolean = false
    var infoButton: UnitButton

    fun setSelectedChar(selectedChar: UnitView?) {
        this.selectedChar = selectedChar
    }

    /**
     * With isTouched true the previous floor loses its highlight, but the new floor is not
     * highlighted, no tile-change callback fires and unitOnCursor keeps its value.
     */
    fun setFloorOnCursor(view: FloorView?, isTouched: Boolean = false) {
        val lastFloorOnCursor = this.floorOnCursor
        this.floorOnCursor = view
        if (lastFloorOnCursor != null) lastFloorOnCursor!!.onCursor = false
        if (!isTouched) {
            if (view != null) view!!.onCursor = true

            // Fires when the floor changes and on every null, so clearing an already cleared
            // cursor still reports a change.
            if (lastFloorOnCursor != view || view == null) {
                if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Floor On Cursor set")
                Global.gsm?.onCursorOnTileChanged(lastFloorOnCursor?.getModel(), view?.getModel())
            }
            // The unit on cursor follows the floor: it is the tile content's view when that is a
            // UnitView, otherwise null.
            this.unitOnCursor = if (view?.getModel()?.content?.view is UnitView) (view?.getModel()?.content?.view as UnitView) else null
        }

    }

    /**
     * A null room leaves every colour unchanged. Otherwise the theme's background, lighting and
     * brightness apply at once, with entries 0 to 2 read as r, g, b.
     */
    fun setBackgroundColor(room: Room?) {
        if (room == null) return
        setBackgroundBase(room!!.theme.backgroundColor.get(0), room!!.theme.backgroundColor.get(1), room!!.theme.backgroundColor.get(2))
        setAmbientBase(room!!.theme.lightingColor.get(0), room!!.theme.lightingColor.get(1), room!!.theme.lightingColor.get(2))
        setBrightnessBase(room!!.theme.brightness)
    }

    // Moves the brightness to base plus weather, fading when a duration is given.
    fun updateBrightness(duration: Float): Action? {
        val finalBrightness = brightnessBase + brightnessWeatherMod
        if (brightnessValue != finalBrightness) {
            // The fade actions are retargeted before the brightness changes, so later fades start
            // from or end at the new target.
            updateFadeActionValue(finalBrightness)
            if (duration > .01f) {
                return this.setBrightness(finalBrightness, duration)
            } else {
                setBrightness(finalBrightness)
            }
        }
        return null
    }

    fun resetBrightness() {
        setBrightness(brightnessBase + brightnessWeatherMod)
    }

    fun setBrightnessBase(value: Float, duration: Float = 0f): Action? {
        brightnessBase = value
        return updateBrightness(duration)
    }

    fun setBrightnessWeather(value: Float, duration: Float = 0f): Action? {
        brightnessWeatherMod = value
        return updateBrightness(duration)
    }

    /**
     * The target is the sum of the three parts, e.g. base (0.2, 0.2, 0.2) + weather (0, 0, -0.1) +
     * temperature (0.1, 0, 0) = (0.3, 0.2, 0.1). The comparison is exact, so any small difference
     * still triggers an update.
     */
    fun updateAmbient(duration: Float): Action? {
        val finalAmbient = ambientColorBase + ambientWeatherMod + ambientTemperatureMod
        if (ambientColor != finalAmbient) {
            if (duration > .01f) {
                return this.setAmbient(finalAmbient.x, finalAmbient.y, finalAmbient.z, duration)
            } else {
                this.setAmbient(finalAmbient.x, finalAmbient.y, finalAmbient.z)
            }
        }
        return null
    }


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

    /**
     * Works the same way as updateAmbient, for the background colour.
     */
    fun updateBackground(duration: Float): Action? {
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

    fun setBackgroundColor(r: Float, g: Float, b: Float, duration: Float): Action {
        // The action animates the backgroundColor vector itself and runs as the stage acts.
        val vectAct = Vector3Action(backgroundColor, r, g, b, duration)
        stage.addAction(vectAct)
        return vectAct
    }

    fun setBackgroundColor(r: Float, g: Float, b: Float) {
        backgroundColor.x = r
        backgroundColor.y = g
        backgroundColor.z = b
    }

    fun isFadeIn(): Boolean {
        // An action has an actor only while it is attached, so this is true during either fade-in.
        return floatFadeInAction.actor != null || floatFadeInSlowAction.actor != null
    }

    // Keeps the fade actions ending or starting at the current target brightness.
    fun updateFadeActionValue(toChange: Float) {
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

    fun getBloom(): Bloom {
        return bloom
    }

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
        // Green cursors are used with no input method or the one at index 0. Any other index gets
        // red cursors.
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

        Global.ui_stage = ui_stage
        shapeDrawer = ShapeDrawer(ui_stage.batch, Global.assets.whiteRegion)
        val multiplexer = InputMultiplexer()
        // The UI stage is added first, so it sees input before the game stage.
        multiplexer.addProcessor(ui_stage)
        multiplexer.addProcessor(stage)
        Gdx.input.setInputProcessor(multiplexer)
        // Runs after the multiplexer is installed, so the console works against the new input
        // processor.
        Global.console?.resetInputProcessing()

        ui_stage.addActor(Global.hud)
        infoButton.toFront()
        infoButton.setSize(45f, 45f)
        // With 960x540, this puts the 45-pixel button at (910, 445): 5 pixels from the right edge,
        // and one button height below the top row.
        infoButton.setPosition(UI_WIDTH - 45f - 5f, UI_HEIGHT - 45f - 5f - 45f)


        ui_stage.addListener(object : InputListener() {
            override fun keyDown(event: InputEvent?, keycode: Int): Boolean {
                // While a controller is selecting, the key goes to the default handling. Otherwise
                // every key is consumed.
                if (InputManager.controllerSelecting) return super.keyDown(event, keycode)
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.getControlType() == InputManager.ControlType.KB_M) {
                    InputManager.setKey(keycode)
                    // A non-default key switches controller mode off, but only when no input
                    // method is set.
                    if (!ui_stage.isDefaultActionKeyCode(keycode)) {
                        if (useController) {
                            if (InputManager.inputMethod == null) {
                                useController = false
                            }
                        }
                    }
                }
                return true
            }

            override fun scrolled(event: InputEvent?, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.getControlType() == InputManager.ControlType.KB_M) {
                    // Fractional scroll amounts are truncated toward zero, e.g. 0.5 gives 0.
                    // Returning false leaves the event unhandled.
                    mouseScrolled = amountY.toInt()
                }
                return false
            }

            override fun keyUp(event: InputEvent?, keycode: Int): Boolean {
                if (InputManager.inputMethod == null || InputManager.inputMethod!!.getControlType() == InputManager.ControlType.KB_M) {
                    InputManager.releaseKey(keycode)
                }
                return super.keyUp(event, keycode)
            }
        })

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
        // Camera.project gives y from the bottom of the screen, while unproject reads y from the
        // top. This method flips the result afterwards using the UI stage height.
        stage.getCamera().project(temp)
        ui_stage.getCamera().unproject(temp)
        return Vector2(temp.x, ui_stage.getHeight() - temp.y)
    }

    fun stageToUICoordX(stage_x: Float, stage_y: Float): Float {
        val temp = Vector3(stage_x, stage_y, 0f)
        // Only y differs between the two conventions, so x needs no flip.
        stage.getCamera().project(temp)
        ui_stage.getCamera().unproject(temp)
        return temp.x
    }

    fun stageToUICoordY(stage_x: Float, stage_y: Float): Float {
        val temp = Vector3(stage_x, stage_y, 0f)
        stage.getCamera().project(temp)
        // Here the flip happens before unprojecting, using the screen height.
        temp.y = Gdx.graphics.getHeight() - temp.y
        ui_stage.getCamera().unproject(temp)
        return temp.y
    }

    companion object {
        /**
         * Reference UI size, used for placing infoButton.
         */
        private var UI_WIDTH = 960f
        private var UI_HEIGHT = 540f
    }
}
