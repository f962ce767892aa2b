package com.jalnetor.game.UI

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.input.GestureDetector

/**
 * Turns the touches on an actor into taps, pans and pinches, in the actor's coordinates, as
 * scene2d's ActorGestureListener does, except that touchDown tells whether the press is handled:
 * returning false leaves it unhandled by the stage (so the game still gets the click) while the
 * gesture goes on receiving the drags and the release.
 */
open class MyActorGestureListener : EventListener {

    private var event: InputEvent? = null
    private var actor: Actor? = null
    private val coords = Vector2()
    private val initialPointer1 = Vector2()
    private val initialPointer2 = Vector2()
    private val pointer1 = Vector2()
    private val pointer2 = Vector2()

    private val detector = GestureDetector(20f, 0.4f, 1.1f, Int.MAX_VALUE.toFloat(), object : GestureDetector.GestureAdapter() {
        override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
            val actor = actor ?: return false
            actor.stageToLocalCoordinates(coords.set(x, y))
            tap(event, coords.x, coords.y, count, button)
            return true
        }

        override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
            val actor = actor ?: return false
            // The delta is turned into the actor's scale and rotation like a point from its origin.
            actor.stageToLocalCoordinates(coords.set(deltaX, deltaY))
            val origin = actor.stageToLocalCoordinates(Vector2(0f, 0f))
            val localDeltaX = coords.x - origin.x
            val localDeltaY = coords.y - origin.y
            actor.stageToLocalCoordinates(coords.set(x, y))
            pan(event, coords.x, coords.y, localDeltaX, localDeltaY)
            return true
        }

        override fun pinch(stageInitialPointer1: Vector2, stageInitialPointer2: Vector2, stagePointer1: Vector2, stagePointer2: Vector2): Boolean {
            val actor = actor ?: return false
            actor.stageToLocalCoordinates(initialPointer1.set(stageInitialPointer1))
            actor.stageToLocalCoordinates(initialPointer2.set(stageInitialPointer2))
            actor.stageToLocalCoordinates(pointer1.set(stagePointer1))
            actor.stageToLocalCoordinates(pointer2.set(stagePointer2))
            pinch(event, initialPointer1, initialPointer2, pointer1, pointer2)
            return true
        }
    })

    override fun handle(e: Event?): Boolean {
        val event = e as? InputEvent ?: return false
        when (event.type) {
            InputEvent.Type.touchDown -> {
                this.event = event
                val actor = event.listenerActor
                this.actor = actor
                detector.touchDown(event.stageX, event.stageY, event.pointer, event.button)
                actor.stageToLocalCoordinates(coords.set(event.stageX, event.stageY))
                val handled = touchDown(event, coords.x, coords.y, event.pointer, event.button)
                // The drags and the release come here even when the press is left unhandled.
                if (event.touchFocus) event.stage.addTouchFocus(this, actor, event.target, event.pointer, event.button)
                return handled
            }
            InputEvent.Type.touchUp -> {
                if (event.isTouchFocusCancel) {
                    detector.reset()
                    return false
                }
                this.event = event
                val actor = event.listenerActor
                this.actor = actor
                detector.touchUp(event.stageX, event.stageY, event.pointer, event.button)
                actor.stageToLocalCoordinates(coords.set(event.stageX, event.stageY))
                touchUp(event, coords.x, coords.y, event.pointer, event.button)
                return true
            }
            InputEvent.Type.touchDragged -> {
                this.event = event
                this.actor = event.listenerActor
                detector.touchDragged(event.stageX, event.stageY, event.pointer)
                return true
            }
            else -> return false
        }
    }

    /**
     * @return true to report the press handled to the stage
     */
    open fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean = true

    open fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {}

    open fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {}

    open fun pan(event: InputEvent?, x: Float, y: Float, deltaX: Float, deltaY: Float) {}

    open fun pinch(event: InputEvent?, initialPointer1: Vector2?, initialPointer2: Vector2?, pointer1: Vector2?, pointer2: Vector2?) {}
}
