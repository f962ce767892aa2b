/*
 * UI stage that maps the controller's stage keys to menu navigation and sits in front of the
 * game's mouse handling. Touches from a non-keyboard-and-mouse input method are swallowed. Other
 * touches go to the stage first and, if the stage does not handle them, on to
 * ViewController.processMouseInput, with clickProcessed recording which side took the click.
 * Button releases are also forwarded as mapped key-ups to Global.gsm, and each frame the marked
 * overlay is drawn over the stage's actors.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.utils.viewport.StretchViewport
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.equalsAmong

class ViewControllerUiStage(private val viewController: ViewController, viewport: StretchViewport) : MyControllerMenuStage(viewport) {
    override fun isGoUpKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Up.v
    override fun isGoDownKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Down.v
    override fun isGoLeftKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Left.v
    override fun isGoRightKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Right.v
    override fun isGoULKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.UL.v
    override fun isGoURKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.UR.v
    override fun isGoDLKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.DL.v
    override fun isGoDRKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.DR.v
    override fun isEscapeActionKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Escape.v
    override fun isDefaultActionKeyCode(keyCode: Int): Boolean = keyCode == ViewController.StageKey.Action.v
    var clicked = false
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        InputManager.inputMethod?.let {
            // Only non-negative button codes are swallowed here; a negative button skips this
            // check and is later treated as button 0.
            if (button >= 0 && it.controlType != InputManager.ControlType.KB_M) {
                viewController.clickProcessed = false
                return true
            }
        }
        val btn = if (button < 0) 0 else button
        // On desktop, any non-primary button bypasses the stage entirely, so it always falls
        // through to processMouseInput below.
        val superRetVal = if (btn != 0 && Settings.deviceType == DEVICE_TYPE.DESKTOP) false else {
            val handled = super.touchDown(screenX, screenY, pointer, btn)
            viewController.clickProcessed = true
            handled
        }
        // clickProcessed ends true only when the stage consumed the click; otherwise the game's
        // mouse handling receives it.
        if(!superRetVal) {
            viewController.clickProcessed = false
            viewController.processMouseInput(screenX, screenY, pointer, btn)
        }
        // Only Tablet and Mobile HUDs report the stage's result; for every other HUD type the
        // touch is reported as unhandled.
        return if (Settings.setting?.hudType.equalsAmong(SettingsElts.EHUDType.Tablet, SettingsElts.EHUDType.Mobile)) superRetVal else false
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        InputManager.inputMethod?.let {
            // Unlike touchDown, this path leaves clickProcessed unchanged.
            if (button >= 0 && it.controlType != InputManager.ControlType.KB_M) {
                return true
            }
        }
        val btn = if (button < 0) 0 else button
        val ur = super.touchUp(screenX, screenY, pointer, btn)
        // Button codes 0 to 4 map to mouse buttons; any other code produces no key-up, even though
        // the stage has already seen the release.
        val mouseButton = when (btn) {
            0 -> MouseButtons.LMB
            1 -> MouseButtons.RMB
            2 -> MouseButtons.MMB
            3 -> MouseButtons.BMB
            4 -> MouseButtons.FMB
            else -> null
        }
        // Only buttons bound in InputManager.keyMapping reach Global.gsm.onButtonUp.
        mouseButton?.let { mb -> InputManager.keyMapping.getKey(mb.v)?.let { Global.gsm?.onButtonUp(it) } }
        // The stage's result is returned whatever the HUD type, unlike touchDown.
        return ur
    }

    override fun draw() {
        // Stage.draw begins and ends its own batch, so MarkedDrawer needs a separate begin/end and
        // ends up drawn over all stage actors.
        super.draw()
        batch.begin()
        MarkedDrawer.draw(batch)
        batch.end()
    }
}
