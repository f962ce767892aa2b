package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.bitfire.postprocessing.PostProcessor
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import ktx.math.times
import ktx.math.unaryMinus
import kotlin.math.roundToInt
import kotlin.math.sin

class ViewController() {

    companion object {

        var GAME_WIDTH: Float = 960.0f

        /**
         * Heights are measured from Settings.baseHeightZero; each step above it lowers z by
         * TileManager.HEIGHT.
         */
        fun toZ(h: Height): Float {
            return (h.hStep - Height(Settings.baseHeightZero).hStep) * -TileManager.HEIGHT
        }

        /**
         * One unit here is half a tile height.
         */
        fun toZ(zz: Float): Float {
            return (zz) * TileManager.HEIGHT / 2.0f
        }

        /**
         * Turns logical pixel coordinates into a grid column for the current view rotation,
         * rounded to the nearest cell after removing OFFSET_FLOOR.
         */
        fun toXX(logicalX: Float, logicalY: Float, xxAxis: Dir = Companion.xxAxis): Int {
            val xxMod = Dir.makeMatrix(xxAxis) * logicalX / TileManager.TILE_SIZE
            val yyMod = -Dir.makeMatrix(xxAxis.rotate(true, 2)) * logicalY / TileManager.TILE_SIZE
            val result = xxMod + yyMod - TileManager.OFFSET_FLOOR

            return result.roundToInt()
        }

        /**
         * Row counterpart of toXX; both must use the same xxAxis or the cell is mixed across two
         * rotations.
         */
        fun toYY(logicalX: Float, logicalY: Float, xxAxis: Dir = Companion.xxAxis): Int {
            val xxMod = Dir.makeMatrix(xxAxis.rotate(false, 2)) * logicalX / TileManager.TILE_SIZE
            val yyMod = Dir.makeMatrix(xxAxis.rotate(true)) * logicalY / TileManager.TILE_SIZE
            val result = xxMod + yyMod - TileManager.OFFSET_FLOOR

            return result.roundToInt()
        }


        var flickerValue: Float = 0.0f
        var flickerValue2: Float = 0.0f
        var flickerValue3: Float = 0.0f
        var flickerValue4: Float = 0.0f
        var flickerValue5: Float = 0.0f

        var xxAxis = Dir.UR

        var useController: Boolean = false

        var ffModifier: Float = 1.0f
        var scaleValue: Float = 1.0f
    }

    internal var stage: MyStage = MyStage()
    internal lateinit var ui_stage: MyControllerMenuStage

    internal lateinit var screenDimmer: ScreenDimmer
    var actorBefore: Actor? = null
    lateinit var analogueMouseCursor: ViewUnitActor

    private var movedBefore = false
    private var movedTimer = 0f

    private var zoomYMod: Float = 0f
    private var zoomReserve: Float = 0f
    private var selectedChar: UnitView? = null
    internal var floorOnCursor: FloorView? = null

    private lateinit var camera: OrthographicCamera
    private lateinit var postProcessor: PostProcessor

    private var cameraPositionReserve: Vector3? = null
    lateinit var origin: Vector3
    private lateinit var stickCursor: ViewUnitActor

    private lateinit var selectedMarker: ViewUnitActor


    private var drawForVisiblity = false




    private var mousePanning: Boolean = false


    var patternBackground: TextureAtlas.AtlasRegion? = null
        private set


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

    fun checkWaterWallToDraw(xxAxis: Dir = ViewController.xxAxis) {
        val room = Global.mc.currentRoom ?: return
        room.floors?.forEach {
            val view = it.value.view
            if (view is FloorView) {
                // Sides are looked up in screen terms (DL, DR) and mapped to model directions
                // through the current rotation.
                it.value.nearFloor(Dir.DL.toModelDir(xxAxis), room).let {
                    if (it != null && !it.isWall) {
                        view.drawWaterL = true
                    } else {
                        view.drawWaterL = false
                    }
                }
                it.value.nearFloor(Dir.DR.toModelDir(xxAxis), room).let {
                    if (it != null && !it.isWall) {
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
                view.drawFieldBdry[0] = false
                view.drawFieldBdry[1] = false
                view.drawFieldBdry[2] = false
                view.drawFieldBdry[3] = false
                // Walls and occupied doors mark a boundary edge on the neighbouring normal floor
                // they face, indexed by the opposite direction.
                if (view.model.isWall) {
                    val nearView = view.model.nearFloor(view.model.modelDir)?.view
                    val near: FloorView?
                    if (nearView is FloorView) {
                        near = nearView
                    } else {
                        near = null
                    }
                    near?.let {
                        if (it.model?.isNormalFloor == true) {
                            val dir = view.model.modelDir.opposite().toDir()
                            it.drawFieldBdry[dir.v] = true
                        }
                    }


                    // Walls skip the per-tile edge flags below, so those keep whatever values they
                    // last had.
                    return@forEach
                } else if (view.model.isDoor && view.model.content != null) {
                    val nearView = view.model.nearFloor(view.model.modelDir)?.view
                    val near: FloorView?
                    if (nearView is FloorView) {
                        near = nearView
                    } else {
                        near = null
                    }

                    near?.let {
                        if (it.model?.isNormalFloor == true) {
                            val dir = view.model.modelDir.opposite().toDir()
                            it.drawFieldBdry[dir.v] = true
                        }
                    }
                }
                // Tile i sits i height steps above the floor's bottom height; each gets its own
                // left and right edge flag.
                for (i in 0 until view.tiles.size) {
                    val position: ModelPosition = ModelPosition(
                        it.value.xx,
                        it.value.yy,
                        Height.stepToHeight(it.value.bottomHeight.hStep + i)
                    )
                    val nearL = room.getModelNear(position, Dir.UL, xxAxis)
                    val nearR = room.getModelNear(position, Dir.UR, xxAxis)
                    // In visibility mode an edge is also drawn where the neighbour is a floor of a
                    // different top height.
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


    var elapsedTime = 0f
    var elapsedTime2 = 0f

    fun act(mc: ModelController, deltaTime: Float): Boolean {
        // Timers use the frame delta from Gdx, not deltaTime, so ffModifier does not speed up
        // flickering.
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
                selectedMarker.logicalZ = it.logicalZ + it.uiY - 8f
            }
            selectedChar = char
        } ?: kotlin.run {
            // nothing selected: move the marker out of sight
            selectedMarker.logicalY = -1000f
            selectedMarker.logicalZ = -2000f
            selectedMarker.setPosition(-1000f, -1000f)
        }

        // flickerValue runs 0..1 with a period of about 0.63 s.
        flickerValue = (1.0f + sin(elapsedTime * 10f)) * 0.5f
        val sinValue = sin(elapsedTime2 * 5f)
        // flickerValue2 and flickerValue3 are the positive and negative halves of one sine, each
        // 0..1 and never both above zero.
        flickerValue2 = maxOf(0f, sinValue)
        flickerValue3 = maxOf(0f, -sinValue)
        // In 0..1 at twice the frequency of sinValue.
        flickerValue4 = sinValue * sinValue
        // Ranges 0.15..0.35.
        flickerValue5 = 0.15f + (1.0f + sin(elapsedTime * 3f)) * 0.1f
        // Ranges 0.925..1.075.
        scaleValue = 1.0f + (sin(elapsedTime * 3.5f) * 0.075f)


        // Only the game stage is scaled by ffModifier; UI animations keep real speed.
        stage.act(deltaTime * ffModifier)
        ui_stage.act(deltaTime)
        // Brought forward every frame so the dimmer stays above actors added since the last frame.
        screenDimmer.toFront()
        if (movedBefore) {
            // movedBefore clears once more than 0.3 s have passed since the timer started.
            if (movedTimer > 0.3f) {
                movedBefore = false
            }
            movedTimer += Gdx.graphics.deltaTime
        }

        return true
    }


    fun translateStage(pos: BaseWindow.EWindowPosition) {
        // Only the first call saves the camera and zoom, so repeated calls cannot overwrite the
        // position restore goes back to.
        if (cameraPositionReserve == null) {
            val settingZoom: ZOOM_AMOUNT = Settings.defaultZoomOut
            // With GAME_WIDTH 960 this is 240 times the zoom factor, shifting the view sideways to
            // leave room for the window.
            val mod = ((ViewController.GAME_WIDTH.toFloat() / 4f) * settingZoom.v)

            cameraPositionReserve = Vector3(stage.camera.position)
            zoomReserve = camera.zoom
            setZoom(settingZoom)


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

    fun restoreStagePosition() {
        // Does nothing unless translateStage saved a position first.
        if (cameraPositionReserve != null) {
            stage.camera.position.apply {
                this.set(cameraPositionReserve!!)
            }
            setZoom(zoomReserve)
            cameraPositionReserve = null

        }
    }

    var screenShakeInstance = 0
    fun screenShake(initialRadius: Float, delay: Long = 4) {
        // A missing setting counts as shaking allowed.
        with(Settings.setting?.allowScreenShaking ?: true) {
            if (this) {


                if (screenShakeInstance < 0) {
                    screenShakeInstance = 0
                }

                // At most three shakes may be started before further calls are dropped.
                if (screenShakeInstance > 2) {
                    return
                } else {
                    screenShakeInstance++
                }


                var radius = initialRadius
                var angle = (Math.random() % 360f).toFloat()
                var vRadius = Vector3(
                    Math.sin(angle.toDouble()).toFloat(),
                    Math.cos(angle.toDouble()).toFloat(),
                    0f
                ) * radius
                stage.camera.translate(vRadius)
                // Each step removes the previous offset before applying the new one, so offsets
                // never pile up on the camera. The radius shrinks by a random amount (up to 8 when
                // delay < 2, else up to 3) and then by 1%; from 10 with delay 4 this takes about
                // seven steps.
                KtxAsync.launch(handler) {
                    while (radius > 0f) {
                        angle = (angle + 188f + ((Math.random() - 0.5f) % 360f)).toFloat()
                        radius -= (Math.random() * (if (delay < 2) 8f else 3f)).toFloat()
                        radius *= 0.99f
                        val vRadiusNew = Vector3(
                            Math.sin(angle.toDouble()).toFloat(),
                            Math.cos(angle.toDouble()).toFloat(),
                            0f
                        ) * radius
                        stage.camera.translate(-vRadius)
                        stage.camera.translate(vRadiusNew)
                        vRadius = vRadiusNew
                        delay(delay)
                    }
                }

                screenShakeInstance--

            }
        }
    }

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
            // Resisted or grazed hits get only the light rumble, whatever the damage type.
            CStatChange.EResult.RESISTED, CStatChange.EResult.GRAZED -> {
                screenShakeSubtle()
                return
            }
            else -> {
            }
        }
        // A null result ends here, as does any result that is not a hit.
        if (!(result?.hit() ?: return))
            return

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

    fun screenShake(rumble: Boolean = true) {
        screenShake(10f)
        if (rumble)
            rumble(0.6f, 0.6f, 200)
    }

    fun screenShakeAlot(rumble: Boolean = true) {
        screenShake(15f, 8)
        if (rumble)
            rumble(0.8f, 0.8f, 240)
    }

    fun screenShakeLong(rumble: Boolean = true) {
        if (rumble)
            rumble(0.4f, 0.4f, 800)
    }

    fun screenShakeExplosion(rumble: Boolean = true) {
        screenShake(20f, 15)
        if (rumble)
            rumble(1f, 1f, 300)
    }

    fun rumble(magnitudeL: Float, magnitudeR: Float, duration: Int) {
        // A missing setting counts as rumble on; vibration only runs on desktop with controller
        // input and a connected controller.
        if (Settings.setting?.rumble != false) {
            if (useController && Gdx.app.type == Application.ApplicationType.Desktop) {
                Controllers.getControllers().let {
                    if ((it?.size ?: 0) > 0) {
                        InputManager.currentController?.let {
                            it.startVibration(duration, magnitudeR)
                        }
                    }

                }
            }
        }
    }

    /**
     * Order matters: the game stage and background are captured into the post-processor, rendered,
     * and only then is ui_stage drawn, so the UI is never post-processed.
     */
    fun draw(mc: ModelController, deltaTime: Float) {
        postProcessor.capture()

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        val spacing = 2
        val wide = Gdx.graphics.width
        val high = Gdx.graphics.height
        // Needs patternBackground set with a non-zero size; otherwise this integer division
        // throws. With a 1920 px wide screen and a 64 px region, countX = 2 * 1920 / 64 = 60.
        val countX = spacing * wide / (patternBackground?.regionWidth ?: 0)
        val countY = spacing * high / (patternBackground?.regionHeight ?: 0)

        // tile the background pattern behind the game stage
        ui_stage.batch.begin()
        ui_stage.batch.color = Color.WHITE
        for (x in 0 until countX) {
            for (y in 0 until countY) {
                // Tiles start one screen width and height before the origin, so 60 tiles of 64 px
                // cover x from -1920 to 1920, twice the screen.
                ui_stage.batch!!.draw(
                    patternBackground,
                    ((patternBackground?.regionWidth ?: 0) * x - wide).toFloat(),
                    ((patternBackground?.regionHeight ?: 0) * y - high).toFloat()
                )
            }
        }
        ui_stage.batch.end()

        stage.draw()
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
        // Compares squared lengths to avoid a square root; a dead zone of 0.2 means passing 0.04.
        if (cursorX * cursorX + cursorY * cursorY < deadZoneSquare) {
            return
        }
        if (!stickCursor.isVisible) {
            stickCursor.isVisible = true
            setAnalogueCursor()
        }
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "analogue$cursorX,$cursorY")
        }
        val x = stickCursor.x + cursorX * sensitivity
        // Stick y is subtracted so pushing up moves the cursor up the map.
        val y = stickCursor.logicalY - cursorY * sensitivity

        val xx = toXX(x, y)
        val yy = toYY(x, y)
        val newFloor = Global.mc.currentRoom?.get(xx, yy)
        // The cursor moves only onto walkable floor; otherwise it stays where it was.
        if (newFloor != null && newFloor.isWalkable)
        //this area is floored
        {
            stickCursor.x = x
            stickCursor.logicalY = y
            stickCursor.logicalZ = toZ(newFloor!!.topHeight)

            // Only a change of floor is reported.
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

        // Mouse emulation moves twice as fast as the map cursor for the same sensitivity and is
        // held inside the UI stage.
        var moveX = cursorX * sensitivity * 2f
        var moveY = cursorY * sensitivity * 2f
        val x = (analogueMouseCursor.x + moveX).coerceIn(0f, ui_stage.width)
        val y = (analogueMouseCursor.y - moveY).coerceIn(0f, ui_stage.height)


        analogueMouseCursor.x = x
        analogueMouseCursor.y = y
        analogueMouseCursor.toFront()
        val screenCoords = Global.ui_stage.stageToScreenCoordinates(Vector2(x, y))

        // The UI gets the move first; the game stage sees it only when the UI did not take it and
        // play is in game.
        if (!Global.ui_stage.controllerMouseMoved(screenCoords.x.toInt(), screenCoords.y.toInt())) {
            if (InputManager.inGame) {
                stage.controllerMouseMoved(screenCoords.x.toInt(), screenCoords.y.toInt())
            }

        }
    }


}
