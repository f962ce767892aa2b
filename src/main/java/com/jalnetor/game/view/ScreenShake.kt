/*
 * Suspends while shaking a floor view vertically: each tick advances time by stepMs milliseconds
 * and sets dz to a sine of it, until duration seconds pass. dz then returns to zero.
 */
package com.jalnetor.game.view

import com.jalnetor.game.managers.ViewController
import kotlin.jvm.internal.Ref
import kotlin.math.sin
import kotlinx.coroutines.delay

suspend fun screenShake(floorView: FloorView, time: Ref.FloatRef, duration: Ref.FloatRef, stepMs: Long, initialRadius: Float) {
    // Time is in milliseconds and duration in seconds.
    while (time.element < duration.element * 1000) {
        time.element += stepMs
        delay((stepMs * ViewController.ffModInv).toLong())
        floorView.dz = initialRadius * sin(time.element / 5)
    }
    floorView.dz = 0f
}
