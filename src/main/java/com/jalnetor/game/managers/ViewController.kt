package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.bitfire.postprocessing.PostProcessor
import com.bitfire.postprocessing.effects.Bloom
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import space.earlygrey.shapedrawer.ShapeDrawer

class ViewController {

	/**
	 * These fields belong to the class, not to an instance, so every ViewController shares and
	 * overwrites the same values.
	 */
	companion object {
		/**
		 * Tile width is twice the tile height, a 2:1 tile shape.
		 */
		const val TILE_WIDTH: Int = 80

		const val TILE_HEIGHT: Int = 40

		const val TILE_Z: Int = 13

		var INITIAL_X = 0f
		var INITIAL_Y = 0f

		var flickerValue = 0f
		var flickerValue2 = 0f
		var flickerValue3 = 0f
		var flickerValue4 = 0f
		var flickerValue5 = 0f

		var width = 0
		var height = 0

		var mouseScrolled = 0
		var mouseX = 0f
		var mouseY = 0f

		/**
		 * Reading this or any other lateinit property before it is assigned throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var shapeDrawer: ShapeDrawer

		var useController: Boolean = false

		lateinit var xxAxisReserve: Dir
		var xxAxis: Dir = Dir.UR

		lateinit var zoomAmount: ZOOM_AMOUNT
		private var zoomValue: Float? = null

		var scaleValue = 1f

		var ffModifier = 1f
		var ffModInv = 1f

		/**
		 * Lowers the vertical center by TILE_Z for each bottom height step, e.g. 2 steps give 300
		 * - 2 * 13 = 274.
		 */
		var centerY: Float = 300f - RoomGenerator.bottomHeightStep * TILE_Z

		var centerX: Float = 640f

		var UI_WIDTH = 960f
		var UI_HEIGHT = 540f
		var GAME_WIDTH = 960f
		var GAME_HEIGHT = 540f
	}

	private var keyProcessed = false
	private var clickProcessed = false
	var rotating = false
	var panning = false
	var zooming = false
	private var mousePanning = false

	private var zoomReserve = 0f
	private lateinit var cameraPositionReserve: Vector3

	private lateinit var cancelActor: Group

	var uiFocus = false
	private var elapsedTime = 0f
	private var elapsedTime2 = 0f
	var panX = 0f
	var panY = 0f
	var zoomYMod = 0f

	private var screenShakeInstance = 0

	var scrollSensitivity: Float = 0.95f

	private var hideFloorCursor = false
	private var drawForVisiblity = false
	private var actorBefore: Actor? = null
	private var modelBefore: Model? = null
	private var movedBefore = false
	private var movedTimer = 0f
	private var brightnessWeatherMod = 0f
	private var brightnessForMagic = 0f

	private var mouseXStore = 0
	private var mouseYStore = 0

    lateinit var translateToAction: CameraTranslateToAction

    private lateinit var assets : Assets

	var screenDimmer : ScreenDimmer = ScreenDimmer()

	lateinit var stickCursor : ViewUnitActor
	lateinit var analogueMouseCursor : ViewUnitActor
	lateinit var actionIndicator : ViewUnitActor
	lateinit var panIndicator : ViewUnitActor

	lateinit var unitOnCursor: UnitView
	private var subCommandActing = false
	lateinit var floorOnCursor: FloorView

	private lateinit var selectedChar: UnitView

	lateinit var camera: OrthographicCamera
	private lateinit var stage: MyStage
	private lateinit var stageFrame: Table
	lateinit var origin: Vector3
	private lateinit var ui_stage: MyControllerMenuStage
	private lateinit var currentRoomView: RoomView

    val windowStack = ArrayList<BaseWindow>()

	private lateinit var charUIGroup: CharUIGroup
	lateinit var hitUIGroup: Group
	
	private lateinit var key : GameInput
	
	//Brightness
	var brightnessValue : Float = 0f
	
	var brightnessBase: Float = 0f

    var ambientColor: Vector3 = Vector3()
		private var ambientColorBase: Vector3 = Vector3(0.25f, 0.25f, 0.25f)
	var ambientWeatherMod: Vector3 = Vector3()
		private var ambientTemperatureMod: Vector3 = Vector3()
    var backgroundColor: Vector3 = Vector3()
		private var backgroundColorBase: Vector3 = Vector3(0f, 0.13725f, 0.2f)
		private var backgroundWeatherMod: Vector3 = Vector3()
		private var backgroundTemperatureMod: Vector3 = Vector3()
	
	private lateinit var floatFadeOutAction : ScreenAmbientAction
	private lateinit var floatFadeOutSlowAction : ScreenAmbientAction
	private lateinit var floatFadeInAction : ScreenAmbientAction
	private lateinit var floatFadeInSlowAction : ScreenAmbientAction
	private lateinit var restFadeOutAction : ScreenAmbientAction
	private lateinit var restFadeInAction : ScreenAmbientAction
	private lateinit var postProcessor : PostProcessor
	private lateinit var bloom : Bloom

	var selectedMarker : ViewUnitActor? = null
	var infoButton = UnitButton()

	private var patternBackground : TextureAtlas.AtlasRegion? = null

	private lateinit var brightnessColor: Color

	val unitPos = Vector2()

	/** Group whose children are only drawn through [drawUI], not during the normal stage draw. */
	class CharUIGroup : Group() {
		fun drawUI(batch: Batch, p: Float) {
			super.draw(batch, p)
		}

		// Left empty so the normal stage draw skips this group; its children appear only when
		// drawUI is called, which reaches Group.draw through super.
		override fun draw(batch: Batch, parentAlpha: Float) {}
	}

	/**
	 * A float tween whose value is pushed into the screen brightness on every update.
	 */
	class ScreenAmbientAction(start: Float, end: Float, duration: Float) : FloatAction(start, end, duration) {
		override fun restart() {
			super.restart()
			// Puts value back to start as soon as the action is restarted, so a reused action does
			// not report its last end value before its next update.
			this.value = start
		}

		override fun update(percent: Float) {
			super.update(percent)
			// Called after super.update so the brightness gets this frame's interpolated value; it
			// needs Global.vc to be set while the action runs.
			Global.vc.setBrightness(this.value)
		}
	}

}
