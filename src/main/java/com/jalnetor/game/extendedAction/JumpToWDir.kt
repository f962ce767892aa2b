/*
 * Jumps an ActorView along JumpTo's arc while turning it to face its direction of travel. begin
 * aims the actor along the launch direction, whose vertical part is duration*v0. update does not
 * call the parent; it computes the position itself and rotates the actor by the step taken since
 * the last frame.
 */
package com.jalnetor.game.extendedAction

import com.badlogic.gdx.math.Vector2
import com.jalnetor.game.view.ActorView

class JumpToWDir : JumpTo() {
    private lateinit var directionStart: Vector2
    private lateinit var directionEnd: Vector2
    private lateinit var direction: Vector2

    override fun begin() {
        super.begin()
        val initZoomZ: Float = duration * v0
        direction = Vector2()
        directionStart = Vector2(endX - startX, endY - startY + initZoomZ)
        directionEnd = Vector2(endX - startX, endY - startY - initZoomZ)
        // With dx 0, dy 0 and an initZoomZ above 0, the vector points straight up, so rotation
        // becomes 0.
        target.rotation = directionStart.angle() - 90

        (target as? ActorView)?.apply {
            moving = true
        }
    }

    override fun update(percent: Float) {
        val vMod = 1.5
        // vMod 1.5 speeds the motion up so it completes when percent reaches 2/3; duration 0.6 and
        // percent 0.5 give accept 0.75 and t 0.45.
        val t= duration * percent * vMod.toFloat() * if(ff) 3F else 1F

        val accept = percent * vMod
        when {
            accept<=0 -> {val tempHolderX = startX
                val tempHolderY = startY
                val tempHolderZ = startZ}
            // Once accept reaches 1, the actor is snapped to the end point and finish() stops the
            // action before its full duration has run.
            accept>=1 -> {val tempHolderX = endX
                val tempHolderY = endY
                val tempHolderZ = endZ
            (target as? ActorView)?.setPosition(tempHolderX, tempHolderY, tempHolderZ)
            finish()}
            else ->
                (target as? ActorView)?.apply {
                    val prevX: Float = this.x
                    val prevY: Float = logicalY
                    val prevZ: Float = logicalZ
                    val finalX: Float = startX+ (endX- startX)*percent*vMod.toFloat()
                    val finalY: Float = startY+ (endY- startY)*percent*vMod.toFloat()
                    val finalZ: Float = startZ+ (v0 * t
                            - g * 0.5f * t * t)
                    direction.set(directionEnd)
                    direction.sub(directionStart)
                    direction.scl(percent*vMod.toFloat())
                    direction.add(directionStart)
                    rotation = Vector2(finalX-prevX, finalY-prevY+finalZ-prevZ).angle() - 90
                    setPosition(finalX, finalY, finalZ)
                }
            }

    }
}
