/*
 * Camera shake run as a coroutine: each step undoes the previous offset, shrinks the radius,
 * nudges the angle and applies a new offset along that angle.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.math.Vector3
import kotlinx.coroutines.delay
import ktx.math.times
import ktx.math.unaryMinus
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shakes the stage camera with a decaying radius until it drops to 2 or below,
 * then restores the last offset.
 */
suspend fun ViewController.screenShake(
        viewRadiusStart: Float,
        viewShakeBaseFrequency: Long,
        prevOffsetInit: Vector3,
        randomAngleInit: Float
) {
    val baseFrequency = viewShakeBaseFrequency
    var viewRadius = viewRadiusStart
    var prevOffset = prevOffsetInit
    var randomAngle = randomAngleInit
    while (viewRadius > 2) {
        // The step interval is the base frequency scaled by ViewController.ffModInv, then
        // truncated to whole milliseconds.
        delay((baseFrequency * ViewController.ffModInv).toLong())
        // On the first pass this removes prevOffsetInit, so the caller must already have applied
        // that offset to the camera.
        stage.camera.translate(-prevOffset)
        // A start radius of 10 goes 6.5, 4.225, 2.746, 1.785; the 1.785 offset is still applied
        // before the loop exits.
        viewRadius *= 0.65f
        randomAngle += (Math.random() * 60).toFloat() - 30
        prevOffset = Vector3(
                sin(randomAngle.toDouble()).toFloat(),
                cos(randomAngle.toDouble()).toFloat(),
                0f
        ) * viewRadius
        stage.camera.translate(prevOffset)
    }
    stage.camera.translate(-prevOffset)
}
