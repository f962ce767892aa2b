/*
 * Turns libGDX controller events into GameInput key states in InputManager, reading keys from the
 * in-game or the UI mapping depending on InputManager.inGameController. A press sets
 * buttonJustPressed, isJustPressed and isPressed and calls setKeyDown. A release clears isPressed
 * and calls setKeyUp. Events are handled only if the controller belongs to the active input method
 * (or none is set), input is unlocked and gamepads are allowed; axes also skip Android phones.
 * Triggers are analog, so four latches turn each crossing of 0.3 into a single press and a single
 * release. While controller selection is open, button presses go to that window instead.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.ControllerAdapter
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle

class GameControllerListener: ControllerAdapter() {
    /**
     * Set when the left trigger rises above 0.3 in in-game mode and cleared when it falls back;
     * while set, further values above 0.3 are ignored, so holding the trigger presses its key only
     * once.
     */
    var triggeredLBefore: Boolean = false
    /**
     * Menu-mode latch for the left trigger, kept apart from the in-game one so each mode arms and
     * rearms on its own.
     */
    var triggeredLBeforeMenu: Boolean = false
    /**
     * In-game latch for the right trigger, with the same rules as triggeredLBefore.
     */
    var triggeredRBefore: Boolean = false
    /**
     * Menu-mode latch for the right trigger.
     */
    var triggeredRBeforeMenu: Boolean = false

    /**
     * Reacts only when the lost controller is the one bound to the active input method: the
     * selection window opens in its disconnected state with that method's info, and
     * ReselectInputMethodAction is passed, which reapplies the current method through setIM.
     */
    override fun disconnected(controller: Controller?) {
        super.disconnected(controller)
        if(InputManager.inputMethod != null && InputManager.inputMethod?.controller == controller){
            Windows.controllerSelectWindow.isDisconnected = true
            Windows.controllerSelectWindow.inputInfo = InputManager.inputMethod
            Windows.controllerSelectWindow.open(ReselectInputMethodAction)
        }
    }

    /** A trigger back at or below the threshold releases the key that it pressed. */
    private fun release(key: GameInput?) = key?.let {
        InputManager.isPressed[it.ordinal] = false
        InputManager.setKeyUp(it)
    }

    override fun axisMoved(controller: Controller, axisIndex: Int, value: Float): Boolean {
        // With no input method chosen, any controller is accepted; unlike buttonDown and buttonUp,
        // this path also rejects Android phones.
        if((InputManager.inputMethod == null || InputManager.inputMethod!!.isCurrentInput(controller)) && !InputManager.lockInput && Settings.setting?.allowGamePad == true && Settings.deviceType != DEVICE_TYPE.PHONE_ANDROID) {
            if (InputManager.inGameController) {
                var ix: GameInput? = null

                // Only axes that map to a ControllerButton go on; among them only the two triggers
                // reach the press code, and any other axis returns false from the when.
                ControllerButton.axisToControllerButton(axisIndex)?.let {
                    ix = InputManager.controllerMapping.getInGameKey(it.ordinal)

                    when (it) {
                        ControllerButton.LEFTTRIGGER -> {
                            // Example: values 0.1, 0.5, 0.8, 0.2 give one press at 0.5, nothing at
                            // 0.8 because the latch is set, and at 0.2 a release and rearm;
                            // exactly 0.3 counts as released.
                            if (value > .3f) {
                                if (!triggeredLBefore) {
                                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                        Gdx.app.debug("DEBUG", "LTRIGGER");
                                    triggeredLBefore = true
                                } else return false
                            } else {
                                // At or below the threshold the latch is rearmed and the key it
                                // pressed is released.
                                if (triggeredLBefore) release(ix)
                                triggeredLBefore = false
                                return false
                            }
                        }

                        ControllerButton.RIGHTTRIGGER -> {
                            if (value > .3f) {
                                if (!triggeredRBefore) {
                                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                        Gdx.app.debug("DEBUG", "RTRIGGER");
                                    triggeredRBefore = true
                                } else return false
                            } else {
                                if (triggeredRBefore) release(ix)
                                triggeredRBefore = false
                                return false
                            }
                        }

                        else -> return false
                    }

                    // If the mapping has no key for this trigger, the latch is still set but
                    // nothing is pressed, and currController stays unchanged.
                    if(ix != null){
                        InputManager.buttonJustPressed = true
                        InputManager.currController = controller
                        // Only the first controller press with no explicit input method switches
                        // the view to controller use; after that the flag is left alone.
                        if (!ViewController.useController && InputManager.inputMethod == null) ViewController.useController = true
                        InputManager.isJustPressed[ix!!.ordinal] = true
                        InputManager.isPressed[ix!!.ordinal] = true
                        InputManager.setKeyDown(GameInput[ix!!.ordinal])
                    }
                }
            }
            else {
                // Menu mode takes keys from getUIKey and uses the menu latches, so in-game latch
                // state has no effect here.
                var ix: GameInput? = null

                ControllerButton.axisToControllerButton(axisIndex)?.let {
                    ix = InputManager.controllerMapping.getUIKey(it.ordinal)

                    when (it) {
                        ControllerButton.LEFTTRIGGER -> {
                            if (value > .3f) {
                                if (!triggeredLBeforeMenu) {
                                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                        Gdx.app.debug("DEBUG", "LTRIGGER");
                                    triggeredLBeforeMenu = true
                                } else return false
                            } else {
                                if (triggeredLBeforeMenu) release(ix)
                                triggeredLBeforeMenu = false
                                return false
                            }
                        }

                        ControllerButton.RIGHTTRIGGER -> {
                            if (value > .3f) {
                                if (!triggeredRBeforeMenu) {
                                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                                        Gdx.app.debug("DEBUG", "RTRIGGER");
                                    triggeredRBeforeMenu = true
                                } else return false
                            } else {
                                if (triggeredRBeforeMenu) release(ix)
                                triggeredRBeforeMenu = false
                                return false
                            }
                        }

                        else -> return false
                    }

                    if(ix != null){
                        InputManager.buttonJustPressed = true
                        InputManager.currController = controller
                        InputManager.isJustPressed[ix!!.ordinal] = true
                        InputManager.isPressed[ix!!.ordinal] = true
                        if (!ViewController.useController && InputManager.inputMethod == null) ViewController.useController = true
                        InputManager.setKeyDown(GameInput[ix!!.ordinal])
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true only when the selection window has taken the press; otherwise false, which
     * leaves the event to other listeners.
     */
    override fun buttonDown(controller: Controller?, buttonId: Int): Boolean {
        //the controller selection window takes every button press while it is open
        if(InputManager.controllerSelecting){
            // A further press from the controller already assigned closes the table; a press from
            // any other controller, or before assignment, binds the window's input info to it. If
            // inputInfo is null, the binding is skipped, but the message, sound and assigned flag
            // still apply.
            if(Windows.controllerSelectWindow.inputInfo?.controller == controller && Windows.controllerSelectWindow.assigned) Windows.controllerSelectWindow.hideTable()
            else{
                Windows.controllerSelectWindow.inputInfo?.controlType = InputManager.ControlType.CONTROLLER
                Windows.controllerSelectWindow.inputInfo?.controller = controller
                // The skirmish window is refreshed only outside a game.
                if(!InputManager.inGame) Windows.skirmishWindow.updateControl()
                Windows.controllerSelectWindow.messageLabel.setText(bundle("controller_selected_message", controller?.name ?: "???"))
                SoundManager.playSound("positive_blip.wav")
                Windows.controllerSelectWindow.assigned = true
            }
            return true
        }

        if((InputManager.inputMethod == null || InputManager.inputMethod!!.isCurrentInput(controller)) && !InputManager.lockInput && Settings.setting?.allowGamePad == true && controller != null) {
            // The controller's own mapping decides the button. When it gives nothing, id 109 still
            // falls back to BACK, and any other unmapped id leaves index null, so no key is
            // pressed.
            val index =
                ControllerButton.mappingToControllerButton(
                    controller.mapping,
                    buttonId
                )?.ordinal ?: if (buttonId == 109) ControllerButton.BACK.ordinal else null

            if(Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Button:$buttonId,${ControllerButton.mappingToControllerButton(controller.mapping, buttonId)?.name ?: "???"}")

            // Unlike the axis path, currController is updated for every accepted press, even when
            // the button has no mapped key.
            InputManager.currController = controller

            if (InputManager.inGameController) {
                var ix: GameInput? = null

                index?.run {
                    ix = InputManager.controllerMapping.getInGameKey(this)

                    if(ix != null){
                        InputManager.buttonJustPressed = true
                        InputManager.isJustPressed[ix!!.ordinal] = true
                        InputManager.isPressed[ix!!.ordinal] = true
                        if (!ViewController.useController && InputManager.inputMethod == null) ViewController.useController = true
                        InputManager.setKeyDown(GameInput[ix!!.ordinal])
                    }
                }
            }
            else {
                var ix: GameInput? = null

                index?.run{
                    ix = InputManager.controllerMapping.getUIKey(this)

                    if(ix != null){
                        InputManager.buttonJustPressed = true
                        InputManager.isJustPressed[ix!!.ordinal] = true
                        InputManager.isPressed[ix!!.ordinal] = true
                        if (!ViewController.useController && InputManager.inputMethod == null) ViewController.useController = true
                        InputManager.setKeyDown(GameInput[ix!!.ordinal])
                    }
                }
            }
        }
        // The event is always passed on, whether or not a key was pressed.
        return false
    }

    /**
     * A release clears the button's in-game key and its UI key whatever the current mode, so a key
     * pressed before a mode switch does not stay held.
     */
    override fun buttonUp(controller: Controller?, buttonId: Int): Boolean {
        if((InputManager.inputMethod == null || InputManager.inputMethod!!.isCurrentInput(controller)) && !InputManager.lockInput && Settings.setting?.allowGamePad == true && controller != null) {
            val index =
                ControllerButton.mappingToControllerButton(
                    controller.mapping,
                    buttonId
                )?.ordinal ?: if (buttonId == 109) ControllerButton.BACK.ordinal else null

            index?.run {
                InputManager.controllerMapping.getInGameKey(this)?.run {
                    InputManager.isPressed[this.ordinal] = false
                    InputManager.setKeyUp(GameInput[this.ordinal])
                    if(Global.vc.uiFocus) Global.vc.touchUpAnalogue()
                }
            }

            index?.run {
                InputManager.controllerMapping.getUIKey(this)?.run {
                    // The UI key is released only while isPressed still shows it held, so if it is
                    // the same GameInput the in-game pass just released, setKeyUp is not sent
                    // twice.
                    if(InputManager.isPressed[ordinal]){
                        InputManager.isPressed[ordinal] = false
                        InputManager.setKeyUp(GameInput[ordinal])
                    }
                }
            }
        }
        return false
    }
}
