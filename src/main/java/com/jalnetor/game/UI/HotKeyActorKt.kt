/*
 * Extension functions on scene2d Group attach, refresh and rebind one HotKeyActor child, and
 * simulate a click on the group. setHotKey reuses the first HotKeyActor child instead of adding
 * another. pressButton fires touchDown and touchUp at the group's origin, optionally holding the
 * press on a coroutine while the bound input stays down.
 */
@file:JvmName("HotKeyActorKt")

package com.jalnetor.game.UI

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.InputManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

fun Group.removeHotKey() {
    // Keeps the actor but rebinds it to GameInput.NONE, and the defaults clear altGameInput.
    setHotKey(GameInput.NONE)
}

fun Group.setHotKey(
    gameInput: GameInput,
    pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT,
    longPress: Boolean = false,
    onlyForController: Boolean = false,
    dX: Float = 0f,
    dY: Float = 0f,
    altGameInput: GameInput? = null
): HotKeyActor {

    // An existing actor keeps its onlyForController, dX and dY; only the inputs and pos are
    // replaced.
    var actor = children.filterIsInstance<HotKeyActor>().firstOrNull()

    if (actor == null) {
        actor = HotKeyActor(gameInput, pos, onlyForController, dX, dY, altGameInput)
    } else {
        actor.gameInput = gameInput
        actor.altGameInput = altGameInput
        actor.pos = pos
    }

    // longPress is only ever switched on here, never cleared.
    if (longPress) {
        actor.longPress = true
    }

    // Re-adding triggers setParent, which repositions for a changed pos, and moves the actor above
    // its siblings.
    actor.remove()
    addActor(actor)
    actor.toFront()

    return actor
}

fun Group.isClickable() = (isVisible && isTouchable && stage != null)

fun Group.pressButton(instantly: Boolean = false) {
    if (isClickable()) {
        val eventDown = InputEvent()
        val eventUp = InputEvent()

        // A zero vector is the group's local bottom-left corner, converted to stage coordinates.
        val vec = Vector2()
        localToStageCoordinates(vec)

        eventDown.stageX = vec.x
        eventDown.stageY = vec.y
        eventDown.type = InputEvent.Type.touchDown

        eventUp.type = InputEvent.Type.touchUp
        eventUp.stageX = vec.x
        eventUp.stageY = vec.y

        // Fired straight at the group, so no hit test runs.
        fire(eventDown)

        if (!instantly) {
            val hActor = children.filterIsInstance<HotKeyActor>().firstOrNull()
            val input = hActor?.gameInput
            if (input != null) {
                // Keep the button pressed while its key is held down
                KtxAsync.launch(handler) {
                    // Polls every 10 ms and releases once the input is up or the group stops being
                    // clickable.
                    while (isClickable() && InputManager.isButtonDown(input)) {
                        delay(10L)
                    }
                    fire(eventUp)
                }
            } else
                fire(eventUp)
        } else fire(eventUp)
    }
}

fun Group.updateHotKey() {
    if (this is HotKeyLabel) {
        update()
    } else {
        children.filterIsInstance<HotKeyActor>().firstOrNull()?.update()
    }
}
