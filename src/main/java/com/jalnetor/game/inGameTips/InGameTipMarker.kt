/*
 * Draws a tutorial marker and an optional text label on the UI stage. The marker is an arrow, a
 * circle or an empty view unit, and it points either at a game model projected into UI coordinates
 * or at an actor on the UI stage. Each setMarker overload detaches the marker, records the target
 * and style, then calls updateMarker, which re-adds it to Global.ui_stage and computes view unit,
 * position, rotation and label offsets. act moves the label with the marker every frame, and draw
 * shows both only while the current target counts as visible.
 */
package com.jalnetor.game.inGameTips

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.ViewUnitActor

class InGameTipMarker : ViewUnitActor(Model()) {
	var modelToPoint: Model? = null

	var pointDx = 0f
	var pointDy = 0f

	var textString: String? = null

	enum class EMarkerType {
		Arrow, Circle, None
	}

	var vuArrow: ViewUnit? = Global.assets.viewUnitsMap["tutorial_arrow"]
	var vuCircle: ViewUnit? = Global.assets.viewUnitsMap["tutorial_circle"]
	var vuEmpty: ViewUnit? = Global.assets.viewUnitsMap["empty"]

	var markedX = 0f
	var markedY = 0f

	var markerType = EMarkerType.Arrow
	var markerPosition = TutorialManager.EMarkerPosition.Up

	var textOffsetX = 0f
	var textOffsetY = 0f

	var textLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE)

	var toMark: Actor? = null
	/**
	 * Targets a world model and clears toMark, so updateMarker takes the model branch; dy raises
	 * the marker above the model's projected top.
	 */
	fun setMarker(model: Model, dy: Float = 0f,
		markerType: EMarkerType = EMarkerType.Arrow,
		text: String? = null) {
		// Detached here; updateMarker adds it back to the UI stage only when a model or actor
		// target is set.
		this.remove()
		this.textString = text
		modelToPoint = model
		pointDy = dy
		this.markerType = markerType
		toMark = null
		updateMarker()
	}

	/**
	 * Targets a UI actor and clears modelToPoint; dx and dy go to this actor's inherited dx and
	 * dy, which the actor branch of updateMarker reads as offsets.
	 */
	fun setMarker(actorOnUI: Actor, markerPosition: TutorialManager.EMarkerPosition,
		dx: Float = 0f, dy: Float = 0f,
		markerType: EMarkerType = EMarkerType.Arrow,
		text: String? = null) {
		if (Gdx.app.logLevel >= Application.LOG_DEBUG)
			Gdx.app.debug("DEBUG", "Set Marker Actor")
		this.remove()
		this.textString = text
		modelToPoint = null
		this.markerType = markerType
		this.markerPosition = markerPosition
		this.dx = dx
		this.dy = dy
		toMark = actorOnUI
		updateMarker()
	}

	/**
	 * When window is given and contains the marked actor, the marker is brought to front so it
	 * draws above that window.
	 */
	fun updateMarker(window: BaseWindow? = null) {
		if (Gdx.app.logLevel >= Application.LOG_DEBUG)
			Gdx.app.debug("DEBUG", "Update Marker")

		val ui_stage = Global.ui_stage
		val model = modelToPoint
		val actor = toMark
		// pack sizes the label to its text, so the later width/2 offsets centre it.
		if (textString != null) {
			textLabel.isVisible = true
			textLabel.setText(textString)
			textLabel.pack()
		} else {
			textLabel.isVisible = false
			textLabel.setText("")
		}
		val vuArrow: ViewUnit? = when (markerType) {
			EMarkerType.Circle -> vuCircle
			EMarkerType.None -> vuEmpty
			EMarkerType.Arrow -> { this@InGameTipMarker.vuArrow
			}
		}
		vu = vuArrow

		// The model's grid position and topHeight are projected to stage coordinates, then
		// converted to UI coordinates; the marker sits 5 units above plus pointDy, with the label
		// centred 25 above.
		if (model != null) {
			ui_stage.addActor(this)
			val dx = ViewController.toX(model.xx, model.yy)
			val dy = ViewController.toY(model.xx, model.yy) + ViewController.toZ(model.topHeight)
			markedX = Global.vc.stageToUICoordX(dx, dy)
			markedY = Global.vc.stageToUICoordY(dx, dy)
			setPosition(markedX, markedY + 5 + pointDy)
			textOffsetX = -textLabel.width / 2
			textOffsetY = 25f
			rotation = 0f
		} else if (actor != null) {
			ui_stage.addActor(this)
			if (window != null && actor.isDescendantOf(window)) {
				toFront()
			}
			val actorVu: ViewUnit? = when (markerType) {
				EMarkerType.Circle -> vuCircle
				EMarkerType.None -> vuEmpty
				EMarkerType.Arrow -> this@InGameTipMarker.vuArrow
			}
			this.vu = actorVu
			val point = Vector2(0f, 0f)
			// Stage position of the actor's bottom-left corner.
			val worldCoordinates = actor.localToStageCoordinates(point)
			// ViewUnitActor targets are marked at their origin, others at their centre: a 100x40
			// actor at (200,50) gives markedX 250, markedY 70.
			if (actor is ViewUnitActor) {
				markedX = worldCoordinates.x
				markedY = worldCoordinates.y
			} else {
				markedX = worldCoordinates.x + actor.width / 2
				markedY = worldCoordinates.y + actor.height / 2
			}
			val x: Float
			val y: Float
			// The arrow sits 5 units outside the chosen side and is rotated to point back at the
			// actor; the label sits 40 units further out. Up for a 100x40 actor at (200,50) with
			// zero offsets gives (250,95).
			if (markerType == EMarkerType.Arrow) {
				when (markerPosition) {
					TutorialManager.EMarkerPosition.Down -> {
						rotation = 180f
						x = worldCoordinates.x + dx + actor.width * 0.5f
						y = worldCoordinates.y - this.height - 5 + dy
						textOffsetX = -textLabel.width / 2
						textOffsetY = -40f - textLabel.height
					}
					TutorialManager.EMarkerPosition.Left -> {
						rotation = 90f
						x = worldCoordinates.x - this.width - 5 + dx
						y = worldCoordinates.y + dy + actor.height * 0.5f
						textOffsetX = -40f - textLabel.width
						textOffsetY = 0f
					}
					TutorialManager.EMarkerPosition.Right -> {
						rotation = -90f
						x = worldCoordinates.x + actor.width + 5 + dx
						y = worldCoordinates.y + dy + actor.height * 0.5f
						textOffsetX = 40f
						textOffsetY = 0f
					}
					else -> {
						rotation = 0f
						x = worldCoordinates.x + dx + actor.width * 0.5f
						y = worldCoordinates.y + actor.height + 5 + dy
						textOffsetX = -textLabel.width / 2
						textOffsetY = 40f
					}
				}
			} else { // Circle or None
				// Circles and empty markers are centred on the actor without rotation.
				rotation = 0f
				x = worldCoordinates.x + dx + actor.width * 0.5f
				y = worldCoordinates.y + dy + actor.height * 0.5f
			}
			this.setPosition(x, y)
		}
		// With no target, the previous offsets are kept.
		textLabel.setPosition(textOffsetX, textOffsetY)
	}

	override fun act(delta: Float) {
		super.act(delta)
		// The label has no parent and is drawn by hand in draw, so it is moved to the marker's
		// coordinates each frame.
		textLabel.setPosition(x + textOffsetX, y + textOffsetY)
	}

	override fun draw(batch: Batch, parentAlpha: Float) {
		val currentRoomView = Global.vc.currentRoomView
		// && binds tighter than ||, so a visible marked actor alone is enough to draw.
		if ((currentRoomView == null || !currentRoomView.rotating)
			&& modelToPoint != null && Global.vc.windowStack.isEmpty()
			|| isToMarkVisible()) {
			super.draw(batch, parentAlpha)
			if (textString != null)
				textLabel.draw(batch, parentAlpha)
		}
	}

	/**
	 * Walks up from toMark and returns true only on reaching the stage root with every actor on
	 * the way visible; null or detached targets give false.
	 */
	fun isToMarkVisible(): Boolean {
		val stage = Global.vc.ui_stage
		var actor = toMark
		while (actor != null && actor.isVisible) {
			actor = actor.parent
			if (actor == stage.root)
				return true
		}
		return false
	}

	/**
	 * With both targets cleared, draw shows nothing; the marker stays on the stage and keeps its
	 * type.
	 */
	fun resetMarker() {
		modelToPoint = null
		pointDx = 0f
		pointDy = 0f
		toMark = null
	}

	init {
		vu = vuArrow
		// Rotations pivot around the point 12 units right of the bottom-left corner.
		originX = 12f
		originY = 0f
		textLabel.setSize(40f, 20f)
		textLabel.setAlignment(Align.center)
		textLabel.touchable = Touchable.disabled
	}
}
