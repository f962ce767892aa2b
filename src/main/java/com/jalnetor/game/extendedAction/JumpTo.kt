/*
 * Moves like MoveTo, then replaces logicalZ with a parabola whose launch speed v0 makes z land
 * exactly on endZ at the end. With ff, dur multiplies back the duration that MoveTo.begin divided
 * by 3.
 */
package com.jalnetor.game.extendedAction

import com.jalnetor.game.view.ActorView

open class JumpTo : MoveTo() {
    internal var v0 = 0f
    internal var g = 700f

    override fun begin() {
        super.begin()
        val dur = duration * if(ff) 3F else 1F
        v0 = (endZ - startZ) / dur + g * 0.5f * dur

        (target as? ActorView)?.moving = true
    }
    fun setG(g: Float) { this.g = g }

    override fun update(percent: Float) {
        super.update(percent)
        val t = duration * percent * if(ff) 3F else 1F
        (target as ActorView).logicalZ = (startZ + v0 * t
            - g * 0.5f * t * t)
    }
}
