/*
 * Teaches the camera and view controls as a suspending script that shows a text and then waits for
 * a continue press, a given input, a long press or a polled condition before moving on. Which
 * pages appear depends on whether a controller is in use, whether the HUD is touch-only, and two
 * settings. Flags set in the first branches decide whether the keyboard rotate/zoom page below is
 * built. Every path ends by setting isCompleted, including the early return.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.tutorials.TutorialMarker.EMarkerType
import kotlinx.coroutines.delay

class TutorialInput:TutorialEntry() {
    override var name = "tut_input"
    override var headEntry = true

    override fun onBeginFromThis() {
        loadStartData()
    }

    /**
     * Answers true only for these six inputs and false for all others.
     */
    override fun onInputReceived(input: GameInput) = input.equalsAmong(
        GameInput.SHOW_KEYS,
        GameInput.ROTATER,
        GameInput.ROTATEL,
        GameInput.ZOOMIN,
        GameInput.ZOOMOUT,
        GameInput.FUNCTION)

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_input_title"))

        // Touch-only HUDs skip this first page entirely, and controller users get a text that
        // takes no key name.
        if (!Global.isTouchOnlyHUD()) {
            if (ViewController.useController) {
                setText(I18NManager.getBundle("tut_input0_c"))
                waitUntilContinue()
            } else {
                setText(I18NManager.getBundle("tut_input0", Global.assets.getKeyName(GameInput.SHOW_KEYS) ?: ""))
                waitUntilContinue()
            }
        }

        // Set by the branches that already show a rotate/zoom text, so the keyboard page below is
        // not built. For example, with a controller tut_input3_c is shown and the block after it
        // is skipped.
        var skipToInput = false
        if (ViewController.useController) {
            setText(
                I18NManager.getBundle(
                    "tut_input3_c",
                    Global.assets.getKeyName(GameInput.ROTATEL),
                    Global.assets.getKeyName(GameInput.ROTATER),
                    Global.assets.getKeyName(GameInput.ZOOMIN),
                    Global.assets.getKeyName(GameInput.ZOOMOUT)
                )
            )
            skipToInput = true
        } else if (Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_input3_t"))
            skipToInput = true
        } else if (Settings.setting?.showHotKeys == false) {
            setText(I18NManager.getBundle("tut_input1", Global.assets.getKeyName(GameInput.SHOW_KEYS) ?: ""))
            waitUntilInput(GameInput.SHOW_KEYS)
            setText(I18NManager.getBundle("tut_input2"))
            delay(1500)
        }

        if (!skipToInput) {
            var rotateleft = Global.assets.getKeyName(GameInput.ROTATEL) ?: ""
            // escape '[' so it is not read as color markup
            if (rotateleft.contains('['))
                rotateleft = "[$rotateleft"
            var rotateright = Global.assets.getKeyName(GameInput.ROTATER)
            if (rotateright.contains('['))
                rotateright = "[$rotateright"
            // Zoom may be bound to a mouse button, so the mouse name is tried first, then the key
            // name, then an empty string.
            val zoomin = Global.assets.getMouseButtonNameOrNull(GameInput.ZOOMIN) ?:
                Global.assets.getKeyNameOrNull(GameInput.ZOOMIN) ?: ""
            val zoomout = Global.assets.getMouseButtonNameOrNull(GameInput.ZOOMOUT) ?:
                Global.assets.getKeyNameOrNull(GameInput.ZOOMOUT) ?: ""

            setText(
                I18NManager.getBundle(
                    "tut_input3",
                    rotateleft,
                    rotateright,
                    zoomin,
                    zoomout
                )
            )
        }

        // Either rotate direction advances the tutorial.
        waitUntilInput(GameInput.ROTATER, GameInput.ROTATEL)
        setText(I18NManager.getBundle("tut_input4"))
        waitUntilContinue()

        if (!ViewController.useController && Global.isTouchOnlyHUD()) {
            // With swipe-to-flatten turned off there is nothing left to teach, so the tutorial is
            // marked complete before returning.
            if(Settings.setting?.disableSwipeToFlatten == true) {
                isCompleted = true
                return;
            }

            setText(I18NManager.getBundle("tut_input5_t"))
            setMarker(Global.hud?.flattenButton, type = EMarkerType.Circle)
            // These two waits need drawForVisiblity to turn on and then back off again, so one
            // full toggle is required, not just a current state.
            waitUntil {
                Global.vc.drawForVisiblity
            }
            waitUntil {
                !Global.vc.drawForVisiblity
            }
            setText(I18NManager.getBundle("tut_input4"))
        } else {
            val function = Global.assets.getKeyName(GameInput.FUNCTION)
            // If FUNCTION has no binding, this step is skipped. Otherwise the player must hold
            // FUNCTION for the 1500 passed in.
            if (Global.assets.isInputAssigned(GameInput.FUNCTION)) {
                setText(I18NManager.getBundle("tut_input5", function))
                waitUntilLongPress(GameInput.FUNCTION, 1500)
                setText(I18NManager.getBundle("tut_input4"))
            }
        }
        isCompleted = true
    }

}
