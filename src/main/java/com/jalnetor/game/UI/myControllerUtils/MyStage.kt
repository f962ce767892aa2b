/*
 * Wraps a plain Stage so that mouse moves are ignored while InputManager.disableMouse is set; they
 * are still reported as handled.
 */
package com.jalnetor.game.UI.myControllerUtils

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.viewport.Viewport
import com.jalnetor.game.managers.InputManager

/**
 * Simple Stage, but with ability to disable mouse handling
 */
open class MyStage : Stage {

    constructor(viewport: Viewport) : super(viewport)

    constructor(viewport: Viewport?, batch: Batch?) : super(viewport, batch)

    override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
        return if (InputManager.disableMouse) {
            true
        } else {
            super.mouseMoved(screenX, screenY)
        }
    }

    /**
     * Goes straight to Stage hover handling and skips the disableMouse check, so controller code
     * can still move the pointer.
     */
    fun controllerMouseMoved(x: Int, y: Int): Boolean {
        return super.mouseMoved(x, y)
    }
}
