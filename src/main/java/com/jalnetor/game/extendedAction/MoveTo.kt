/*
 * Moves an ActorView linearly from where it stands at begin to the end point set with setPosition,
 * in x, logical y and logical z. The ff flag makes the move three times faster by shortening
 * duration.
 */
package com.jalnetor.game.extendedAction

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.view.ActorView

open class MoveTo : TemporalAction() {
    var alignment: Int = Align.bottomLeft
    protected var startX: Float = 0f
    protected var startY: Float = 0f
    protected var startZ: Float = 0f
    protected var endX: Float = 0f
    protected var endY: Float = 0f
    protected var endZ: Float = 0f

    var ff: Boolean = false
    var ffModified = false

    var x: Float
        get() = endX
        set(x) {
            endX = x
        }

    var y: Float
        get() = endY
        set(y) {
            endY = y
        }

    override fun begin() {
        // ffModified keeps duration from being divided again when begin runs again after a
        // restart; reset clears both flags for pool reuse.
        if(ff && !ffModified) {
            ffModified = true
            duration/=3F
        }
        (target as? ActorView)?.apply {
            moving = true
            startX = x
            startY = logicalY
            startZ = logicalZ
        }
    }


    override fun end() {
        super.end()
    }

    override fun update(percent: Float) {
        val x: Float
        val y: Float
        val z: Float
        // Exact endpoints at 0 and 1 avoid rounding drift in the interpolation.
        if (percent == 0f) {
            x = startX
            y = startY
            z = startZ
        } else if (percent == 1f) {
            x = endX
            y = endY
            z = endZ
        } else {
             x = startX + (endX - startX) * percent
             y = startY + (endY - startY) * percent
             z = startZ + (endZ - startZ) * percent
        }

        (target as? ActorView)?.setPosition(x, y, z)
    }

    override fun reset() {
        super.reset()
        alignment = Align.bottomLeft
        ff=false
        ffModified=false
    }

    fun setStartPosition(x: Float, y: Float, z: Float) {
        startX = x
        startY = y
        startZ = z
    }

    fun setPosition(x: Float, y: Float, z: Float) {
        endX = x
        endY = y
        endZ = z
    }
}
