/*
 * Pans the view when the mouse rests at a screen edge, if mouse scrolling is enabled in the
 * settings. Each frame it checks the pointer against a band scrollRegionWidth pixels wide on every
 * side. It pans at scrollSpeed·dt once the time accumulated in elapsedTime exceeds delay. Leaving
 * all edges resets that timer.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.ViewController

class ScreenMouseScroller : Group() {
    var delay = 0f
    var elapsedTime = 0f
    var scrollSpeed = 256f
    var scrollRegionWidth = 5
    var screenWidth = 1600
    var screenHeight = 900

    override fun act(delta: Float) {
        super.act(delta)
        if (Settings.setting?.mouse_scroll == true) {
            // Edge scrolling is suppressed while a controller is in use, cmRunning is set, or the
            // UI has focus.
            if (ViewController.useController || Global.cm.cmRunning || Global.vc.uiFocus) return
            val dt = Gdx.graphics.deltaTime
            val xcoord = Gdx.input.x
            // Gdx input y grows downward, so it is flipped so that small values mean the bottom
            // edge.
            val ycoord = screenHeight - Gdx.input.y
            var somethingHappened = false
            if (xcoord in 0..scrollRegionWidth) {
                // In a corner both axes call this, so the timer advances by 2·dt that frame.
                if (stayedLongEnough(dt)) {
                    Global.vc.panDigital(GameInput.PANL, scrollSpeed * dt)
                }
                somethingHappened = true
            } else if (xcoord <= screenWidth && screenWidth - scrollRegionWidth <= xcoord) {
                if (stayedLongEnough(dt)) {
                    Global.vc.panDigital(GameInput.PANR, scrollSpeed * dt)
                }
                somethingHappened = true
            }
            if (ycoord in 0..scrollRegionWidth) {
                if (stayedLongEnough(dt)) {
                    Global.vc.panDigital(GameInput.PAND, scrollSpeed * dt)
                }
                somethingHappened = true
            } else if (ycoord <= screenHeight && screenHeight - scrollRegionWidth <= ycoord) {
                if (stayedLongEnough(dt)) {
                    Global.vc.panDigital(GameInput.PANU, scrollSpeed * dt)
                }
                somethingHappened = true
            }
            // Any frame away from every edge restarts the delay.
            if (!somethingHappened) elapsedTime = 0f
        }
    }

    fun stayedLongEnough(delta: Float): Boolean {
        elapsedTime += delta
        // With delay 0, any positive accumulated time passes.
        return elapsedTime > delay
    }

    /**
     * Ignores its arguments and reads the backbuffer size from Gdx.graphics.
     */
    fun updateSize(width: Float, height: Float) {
        screenWidth = Gdx.graphics.width
        screenHeight = Gdx.graphics.height
    }
}
