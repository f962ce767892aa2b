/*
 * Turns a press on a button group into a guarded action. touchDown checks info mode, a disabled
 * Button and the long-press setting. With long press on, it sets buttonPressed and hands timing to
 * a DelayedTouchDownTask launched on the handler context. touchUp and exit clear that flag, and
 * the task holds this listener. enter and exit share soundPlayed, so the hover sound plays once
 * per entry.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import kotlin.jvm.internal.Ref

/**
 * Hold-to-confirm listener that onDelayedTouchDown adds: beforeRun may veto the press, then toRun
 * runs at once with long press off, or after a hold of delayMillis (DelayedTouchDownTask) with it on.
 */
class DelayedTouchDownListener2(
    val thisButton: Group,
    val beforeRun: () -> Boolean,
    val toRun: () -> Boolean,
    val delayMillis: Long,
) : InputListener() {
    /**
     * This constructor supplies a beforeRun that always allows the press.
     */
    constructor(thisButton: Group, toRun: () -> Boolean, delayMillis: Long) : this(thisButton, { true }, toRun, delayMillis)

    var soundPlayed = false
    var buttonPressed = false

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        if (!soundPlayed) {
            soundPlayed = true
            SoundManager.playSound("button_click.wav")
            TooltipManager.releaseTooltip()
        }
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Moving onto one of the button's own children counts as staying on it, so neither flag is
        // reset.
        if (toActor != null && toActor.isDescendantOf(thisButton)) return
        buttonPressed = false
        soundPlayed = false
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        buttonPressed = false
        super.touchUp(event, x, y, pointer, button)
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (Global.infoMode || (thisButton is Button && thisButton.isDisabled)) return true
        // Only an explicit false runs on a tap. A null setting takes the hold path. toRun's result
        // is ignored here.
        if (Settings.setting?.longPress == false) {
            SoundManager.playSound("button_click2.wav")
            if (beforeRun()) toRun()
            return true
        }
        // beforeRun is checked once, when the press starts, before any hold time passes.
        if (!beforeRun()) return true
        buttonPressed = true
        // Holds the first HotKeyActor child, or null if there is none.
        val hotKeyActor = Ref.ObjectRef<HotKeyActor?>().apply { element = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor }
        val task = DelayedTouchDownTask(Ref.LongRef(), delayMillis, thisButton, this, Ref.BooleanRef(), hotKeyActor, System.currentTimeMillis(), toRun)
        KtxAsync.launch(handler) { task.run() }
        return true
    }
}
