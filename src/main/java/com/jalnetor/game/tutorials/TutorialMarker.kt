/*
 * Places a tutorial pointer on the UI stage, aimed either at a world model or at a UI actor, with
 * an optional caption and key image. Either setMarker overload detaches the marker, stores the
 * target, shape and text, then calls updateMarker, which reattaches it to the UI stage and
 * computes its position, rotation and caption offsets. act repeats that layout every frame without
 * re-adding the actor, so the marker follows a moving target, then places the caption. draw
 * renders everything only while the room view is not rotating and the target is showable.
 */
package com.jalnetor.game.tutorials

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TutorialManager.EMarkerPosition
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.ViewUnitActor

/**
 * Each setMarker overload sets one of modelToPoint and toMark and clears the other, and
 * updateMarker picks its layout branch by which one is non-null.
 */
class TutorialMarker : ViewUnitActor(Model()) {
    var vuArrow = Global.assets.viewUnitsMap["tutorial_arrow"] as ViewUnit
    var vuCircle = Global.assets.viewUnitsMap["tutorial_circle"] as ViewUnit
    var modelToPoint: Model? = null
    var pointDx: Float = 0f
    var pointDy: Float = 0f
    var markerType = EMarkerType.Arrow
    var toMark: Actor? = null
    var markerPosition: EMarkerPosition = EMarkerPosition.Up
    /**
     * Caption offset from the marker's own position; updateMarker sets it and act adds it to x and
     * y.
     */
    var textOffsetX = 0f
    var textOffsetY = 0f
    /**
     * The label is never added to a stage and draw renders it by hand, which is why act gives it
     * absolute coordinates each frame.
     */
    var textLabel: Label
    var buttonTexture: TextureRegion? = null
    var textString: String? = null

    enum class EMarkerType {
        Arrow,
        Circle
    }

    init {
        vu = vuArrow
        // Rotation for the Down, Left and Right arrows pivots about local point (12, 0).
        originX = 12f
        originY = 0f
        textLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE).apply {
            setSize(40f, 20f)
            setAlignment(Align.center)
            touchable = Touchable.disabled
        }
    }

    fun setMarker(
        model: Model,
        dy: Float = 0f,
        markerType: EMarkerType = EMarkerType.Arrow,
        text: String? = null,
        input: GameInput? = null
    ) {
        // Re-adding the marker in updateMarker puts it at the end of the root's children, so it
        // draws above actors added earlier.
        remove()
        textString = text
        modelToPoint = model
        buttonTexture = null
        pointDy = dy
        this.markerType = markerType
        toMark = null
        // A given input adds that key's image, drawn at the marker's corner.
        input?.let { buttonTexture = Global.assets.getKeyImage(it) }
        updateMarker()
    }

    fun setMarker(
        actorOnUI: Actor,
        markerPosition: EMarkerPosition,
        dx: Float = 0f,
        dy: Float = 0f,
        markerType: EMarkerType = EMarkerType.Arrow,
        text: String? = null,
        input: GameInput?
    ) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Set Marker Actor")
        remove()
        textString = text
        modelToPoint = null
        buttonTexture = null
        this.markerType = markerType
        this.markerPosition = markerPosition
        this.dx = dx
        this.dy = dy
        toMark = actorOnUI
        input?.let { buttonTexture = Global.assets.getKeyImage(it) }
        updateMarker()
    }

    /**
     * windowToFront brings the marker forward when the marked actor sits inside that window;
     * addActor is false when called from act, where the marker is already on the stage.
     */
    fun updateMarker(windowToFront: BaseWindow? = null, addActor: Boolean = true) {
        val ui_stage = Global.ui_stage
        val modelToPoint = modelToPoint
        val toMark = toMark
        if (textString != null) {
            textLabel.isVisible = true
            textLabel.setText(textString)
            textLabel.pack()
        } else {
            textLabel.isVisible = false
            textLabel.setText("")
        }
        vu = (
            when (markerType) {
                EMarkerType.Arrow -> vuArrow
                EMarkerType.Circle -> vuCircle
            }
        )
        if (modelToPoint != null) {
            if (addActor) ui_stage.addActor(this)
            // The model's grid position is projected to stage space and raised by its top height,
            // so the marker sits at the model's top rather than its base.
            val from: Vector2 = ViewController.toX(modelToPoint.xx, modelToPoint.yy)
                .let { x ->
                    ViewController.toY(modelToPoint.xx, modelToPoint.yy).let { y ->
                        ViewController.toZ(modelToPoint.topHeight)
                            .let { top ->
                                Vector2(x, y + top)
                            }
                    }
                }
            // Stage coordinates are converted to UI coordinates and lifted by 5 plus pointDy, with
            // the caption centered 25 above.
            from.let { f ->
                Global.vc.stageToUICoordX(f.x, f.y)
                    .let { x ->
                        Global.vc.stageToUICoordY(f.x, f.y)
                            .let { y ->
                                y + 5f + pointDy
                            }
                            .let { sy ->
                                textOffsetX = (-textLabel.width / 2)
                                textOffsetY = 25f
                                rotation = 0f
                                setPosition(x, sy)
                            }
                    }
            }
        } else if (toMark != null) {
            if (addActor) ui_stage.addActor(this)
            if (windowToFront != null && toMark.isDescendantOf(windowToFront)) toFront()
            vu = (
                when (markerType) {
                    EMarkerType.Arrow -> vuArrow
                    EMarkerType.Circle -> vuCircle
                }
            )
            val localToStageCoordinates: Vector2 = toMark.localToStageCoordinates(Vector2(0f, 0f))
            // For example, an Up arrow on an actor at stage (100, 50) sized 60x20, with dx and dy
            // zero, lands at (130, 75) on the top edge's midpoint.
            val newPos: Pair<Float, Float> = if (markerType == EMarkerType.Arrow) {
                when (markerPosition) {
                    EMarkerPosition.Down -> {
                        rotation = 180f
                        // The apply block runs while the pair is being built, so the caption
                        // offsets are set as a side effect. Here the caption is 40 below and
                        // centered.
                        localToStageCoordinates.x + dx + toMark.width * 0.5f to localToStageCoordinates.y - height - 5f + dy
                            .apply {
                                textOffsetX = (-textLabel.width / 2)
                                textOffsetY = -40f - textLabel.height
                            }
                    }

                    EMarkerPosition.Left -> {
                        rotation = 90f
                        localToStageCoordinates.x - width - 5f + dx to localToStageCoordinates.y + dy + toMark.height * 0.5f
                            .apply {
                                // The caption sits to the left of the arrow, ending 40 before it.
                                textOffsetX = (-40f - textLabel.width)
                                textOffsetY = 0f
                            }
                    }

                    EMarkerPosition.Right -> {
                        rotation = -90f
                        localToStageCoordinates.x + toMark.width + 5f + dx to localToStageCoordinates.y + dy + toMark.height * 0.5f
                            .apply {
                                textOffsetX = 40f
                                textOffsetY = 0f
                            }
                    }

                    else -> {
                        rotation = 0f
                        localToStageCoordinates.x + dx + toMark.width * 0.5f to localToStageCoordinates.y + toMark.height + 5f + dy
                            .apply {
                                textOffsetX = (-textLabel.width / 2)
                                textOffsetY = 40f
                            }
                    }
                }
            } else {
                // A circle is centered on the actor and keeps whatever caption offsets were last
                // set.
                rotation = 0f
                localToStageCoordinates.x + dx + toMark.width * 0.5f to localToStageCoordinates.y + dy + toMark.height * 0.5f
            }
            setPosition(newPos.first, newPos.second)
        }
        // This position is relative; act replaces it with stage coordinates each frame.
        textLabel.setPosition(textOffsetX, textOffsetY)
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Recomputing every frame keeps the marker on a moving model or actor.
        updateMarker(null, false)
        textLabel.setPosition(x + textOffsetX, y + textOffsetY)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        if (Global.vc.currentRoomView?.rotating != true) {
            // The && binds first, so model markers show only with no window open, while actor
            // markers show whenever their parent chain is visible.
            if (modelToPoint != null && Global.vc.windowStack.isEmpty() || isToMarkVisible()) {
                super.draw(batch, parentAlpha)
                if (textString != null) {
                    textLabel.draw(batch, parentAlpha)
                }
                buttonTexture?.let { batch.draw(it, x - 8f, y - 8f) }
            }
        }
    }

    /**
     * Walks up from toMark while each actor is visible and returns true on reaching the UI root; a
     * null or detached target gives false.
     */
    fun isToMarkVisible(): Boolean {
        val stage = Global.vc.ui_stage
        var act = toMark
        while (act?.isVisible == true) {
            act = act.parent
            if (act == stage.root) return true
        }
        return false
    }

    /**
     * The marker stays on the stage, but with both targets cleared draw skips it and updateMarker
     * no longer moves it.
     */
    fun resetMarker() {
        modelToPoint = null
        pointDx = 0f
        pointDy = 0f
        toMark = null
    }
}
