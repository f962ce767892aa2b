/*
 * Flies an actor along a ballistic arc from p0 to p1 in logical x, y, z space. begin picks a
 * launch speed from dist and solves for the launch angle that hits p1. It splits the velocity into
 * vx, vy and vZ0 and sets duration to the horizontal flight time. update then evaluates the
 * trajectory from the elapsed time and writes each point, passed through ViewController, to an
 * ActorView target. p0, p1, dist and changeRot must be set before the action starts.
 */
package com.jalnetor.game.extendedAction

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.view.ActorView
import kotlin.math.sqrt

open class ArrowJumpTo : TemporalAction() {
    internal var v0 = 0f
    internal var g = 10f
    internal var dist: Int = 4
    internal var p0 = Vector3()
    internal var p1 = Vector3()

    var changeRot: Boolean = false
    var vZ0: Float = 0F
    var vx: Float = 0F
    var vy: Float = 0F

    var xx = 0f
    var yy = 0f
    var zz = 0f

    override fun begin() {
        super.begin()

        val dist: Int = dist
        g = 40f
        // squared launch speed grows linearly with the allowed distance
        val speedSq: Float = 40f * dist
        // Because g is fixed at 40 just above, v0 squared over g equals dist, which is the longest
        // reach on flat ground: dist 4 gives v0 about 12.65, and a flat target 4 away gives
        // tangent 1, a 45 degree launch.
        v0 = sqrt(speedSq)

        val relX: Float = p1.x - p0.x
        val relY: Float = p1.y - p0.y
        val dt = Vector2(relX, relY)
        val len = dt.len()

        // tangent of the launch angle that reaches the target with this speed
        val t: Float = (speedSq + sqrt(speedSq * speedSq - g * (2 * speedSq * (p1.z - p0.z) + g * len * len))) / (g * len)
        // tan squared becomes the sine of the launch angle scaled by v0 (vertical speed), and
        // Pythagoras gives the horizontal speed v; for tangent 1 both are about 8.94, so the
        // 4-unit shot lasts about 0.45 s. The target must be within reach and off the start point,
        // or the root or the division above has no real result.
        val angle = t * t
        val sin = sqrt(angle / (1 + angle)) * v0
        val v = sqrt(v0 * v0 - sin * sin)

        vZ0 = sin
        // Horizontal distance over horizontal speed, so at time equal to duration x and y reach
        // p1, and the chosen angle puts z at p1.z.
        val relTime: Float = len / v
        duration = relTime
        dt.nor()
        vx = dt.x * v
        vy = dt.y * v

        xx = p0.x
        yy = p0.y
        zz = p0.z
        val finalX: Float = ViewController.toX(xx, yy, ViewController.xxAxis)
        val finalY: Float = ViewController.toY(xx, yy)
        val finalZ: Float = ViewController.toZ(zz)

        (target as? ActorView)?.apply {
            this.x = finalX
            logicalY = finalY
            logicalZ = finalZ

            if(changeRot){
                val relPointStart: Float = ViewController.toX(vx, vy, ViewController.xxAxis)
                val relPointEnd2: Float = ViewController.toY(vx, vy)
                val relPointEnd3: Float = ViewController.toZ(this@ArrowJumpTo.vZ0)
                rotation = Vector2(relPointStart, relPointEnd2 + relPointEnd3).angle() - 90

                isVisible = true
            }

            moving = true
        }
    }

    override fun update(percent: Float) {
        // Uses elapsed time rather than percent, so the arc follows real seconds and meets p1 at
        // time equal to duration.
        xx = p0.x + vx * time
        yy = p0.y + vy * time
        zz = p0.z + vZ0 * time - g * 0.5f * time * time
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Arr:" + xx + "," + yy + "," + zz)

        (target as? ActorView)?.apply {
            val prevX: Float = this.x
            val prevY: Float = logicalY
            val prevZ: Float = logicalZ
            val finalX: Float = ViewController.toX(xx, yy, ViewController.xxAxis)
            val finalY: Float = ViewController.toY(xx, yy)
            val finalZ: Float = ViewController.toZ(zz)
            // Rotation follows the projected step since the previous frame, so the arrow tilts
            // downward as it falls.
            if (changeRot) {
                rotation = Vector2(finalX - prevX, finalY - prevY + finalZ - prevZ).angle() - 90
            }
            setPosition(finalX, finalY, finalZ)
        }


    }
}
