/*
 * Base type for drawable view units: it holds an anchor, size, rotation center, animation timing,
 * blend and color settings, and a set of draw overloads that do nothing here. Subclasses override
 * the overloads they support. drawCenter sends its call to the scaled draw overload, so what it
 * shows depends on that override.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.view.Dir
import kotlin.math.ceil

abstract class ViewUnit(
    var name: String,
    var anchorX: Float = 0f,
    var anchorY: Float = 0f,
    var sizeX: Float = 0f,
    var sizeY: Float = 0f,
    var rotCenterX: Float = 0f,
    var rotCenterY: Float = 0f,
    rotationBase: Float = 0f,

    ) {
    /**
     * centerX and centerY stay 0 until setCenter runs, so call setCenter after sizeX and sizeY are
     * set, and again after they change.
     */
    internal var centerX = 0f
    internal var centerY = 0f

    var frameDuration = 0f
    internal var animationDuration = 0f
    var continuous = false
    var preferedHeight = -1f

    var rotBase = rotationBase
    var drawCenterOnFloor = true
    open var additive = false

    var color: Color = Color.WHITE

    fun setCenter() {
        // Odd sizes round up, so sizeX 15 gives 7.5, rounded to 8, and sizeX 16 gives 8.
        centerX = ceil(sizeX * 0.5f)
        centerY = ceil(sizeY * 0.5f)
    }

    /**
     * Here the anchor is the same for every direction; overrides may return a different value per
     * dir.
     */
    open fun getAnchorX(dir: Dir): Float {
        return anchorX
    }

    open fun getAnchorY(dir: Dir): Float {
        return anchorY
    }

    /**
     * Each draw overload has an empty body here, so a subclass that does not override one draws
     * nothing through it.
     */
    open fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>? = null,
        colors: Array<Color?>? = null,
    ) {
    }

    open fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        rotAnchorX: Float,
        rotAnchorY: Float,
        viewUnits: Array<ViewUnit?>? = null,
        colors: Array<Color?>? = null,
    ) {
    }

    open fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>? = null,
        colors: Array<Color?>? = null
    ) {
    }


    open fun drawYFlipped(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>? = null,
    ) {
    }

    open fun drawYFlipped(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>? = null,
    ) {
    }

    /**
     * The call goes to the overload that takes scaleX and scaleY, so a subclass must override that
     * one for drawCenter to draw anything.
     */
    open fun drawCenter(
        batch: Batch,
        stateTime: Float,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>? = null,
    ) {
        // Always uses direction DL and no colors.
        draw(batch, stateTime, Dir.DL, viewIndex, x, y, scaleX, scaleY, rot, viewUnits)
    }
}
