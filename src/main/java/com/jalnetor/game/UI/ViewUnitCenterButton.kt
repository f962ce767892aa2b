/*
 * Plays the same role as ViewUnitButton but treats the actor's position as the unit's center.
 * Drawing passes x and y unchanged, with an animation time accumulated in act. Hit testing accepts
 * points within half the width and height of the local origin. The listener still has to be
 * attached through addListener().
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.view.Dir
import kotlin.math.abs

open class ViewUnitCenterButton(viewUnit: ViewUnit?) : Actor() {
    var elapsedTime = 0f
    var dir = Dir.DL
    var vu: ViewUnit? = null
    val listener: InputListener

    init {
        vu = viewUnit
        // setBounds() places the actor at half the unit's size. A 64x32 unit lands at (32,16), so
        // its hit area spans 0..64 by 0..32 in the parent.
        if (vu != null) setBounds()
        listener = object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (isVisible) onEnter()
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (isVisible) onExit()
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (Global.infoMode) return true
                if (isVisible) {
                    onTouchDown()
                    return true
                } else return false
            }
        }
    }

    fun addListener() {
        super.addListener(listener)
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Time advances by the frame delta from Gdx.graphics rather than the delta argument, so a
        // scaled delta passed to act does not change the animation speed.
        elapsedTime += Gdx.graphics.deltaTime
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = color
        vu?.draw(batch, elapsedTime, dir, 0, x, y, scaleX, scaleY, 0f)
        batch.color = Color.WHITE
    }

    // The hit area is centered on the actor's local origin.
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        if (!isVisible) return null
        // When touchable is true, only Touchable.enabled counts; a disabled or childrenOnly button
        // is skipped.
        if (touchable && this.touchable != Touchable.enabled) return null
        return if (abs(x) < width * 0.5f && abs(y) < height * 0.5f) this else null
    }

    /**
     * Position and size are set as separate pairs, each only when one of its values differs from
     * the current one.
     */
    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (getX() != x || getY() != y) {
            setX(x)
            setY(y)
        }
        if (getWidth() != width || getHeight() != height) {
            setWidth(width)
            setHeight(height)
        }
    }

    fun setBounds(x: Float, y: Float) {
        if (vu != null) setBounds(x, y, vu!!.sizeX, vu!!.sizeY)
        else setPosition(x, y)
    }

    fun setBounds() {
        if (vu != null) setBounds(vu!!.sizeX * 0.5f, vu!!.sizeY * 0.5f)
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }

    open fun onTouchDown() {
    }
}
