/*
 * Wraps a ViewUnit as a scene2d actor that draws it centered in the actor's bounds and forwards
 * pointer enter, exit and touch-down to overridable hooks. The listener is built in init but only
 * attached when addListener() is called, so the hooks stay silent until then.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.view.Dir

open class ViewUnitButton(viewUnit: ViewUnit?) : Actor() {
    var dir = Dir.DL
    var vu: ViewUnit? = null
    val listener: InputListener

    init {
        vu = viewUnit
        // With a null unit the bounds keep their defaults; otherwise width and height come from
        // the unit's size.
        if (vu != null) setBounds(x, y, vu!!.sizeX, vu!!.sizeY)
        listener = object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (isVisible) onEnter()
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (isVisible) onExit()
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode the touch is reported as handled, so it goes no further, yet
                // onTouchDown is not called.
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

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = color
        vu?.draw(batch, 0f, dir, 0, x + width * 0.5f, y + height * 0.5f, scaleX, scaleY, 0f)
        // Resetting to white keeps this actor's tint from carrying over to later draws in the same
        // batch.
        batch.color = Color.WHITE
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }

    open fun onTouchDown() {
    }
}
