/*
 * Adds a hop on top of MoveTo's straight move: v0 = g*duration/2 makes dz rise and return to 0 at
 * the end. dz is written through a UnitView cast, so the target must be one.
 */
package com.jalnetor.game.extendedAction

import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.UnitView

open class JumpToD : MoveTo() {
    internal var v0 = 0f
    internal var g = 700f
    override fun begin() {
        super.begin()
        v0 = g * 0.5f * duration
        (target as? ActorView)?.apply {
            moving = true
        }
    }

    fun setG(g: Float) {
        this.g = g
    }

    override fun update(percent: Float) {
        super.update(percent)
        val t = duration * percent
        (target as UnitView).dz = (v0*t
            - g * 0.5f * t * t)
    }
}
