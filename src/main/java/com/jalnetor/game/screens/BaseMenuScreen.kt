/*
 * Base libGDX screen for menus. Construction resets the sound, tooltip, tip and input state, then
 * builds a stage whose input overrides feed keys and mouse buttons into InputManager and
 * Global.vc. While an input method other than KB_M is set, the stage swallows raw events. show
 * makes that stage the input processor. Each frame, render acts and draws the stage, polls
 * Global.vc for one GameInput and passes it to the top window. It toggles the settings window on
 * MENU, then advances InputManager and the UI focus check.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.InputManager.ControlType
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import space.earlygrey.shapedrawer.ShapeDrawer

open class BaseMenuScreen : Screen {
    lateinit var stage : MyControllerMenuStage
    var firstFocusableActor: Actor? = null
    var lastFocusedActor: Actor? = null
    /**
     * Hot-key hints shown by the menu; updateHotKeys and setButtonInfos fill it.
     */
    var buttonInfoTable = ButtonInfoTable()

    /**
     * Superclass init runs before subclass initialisers, so subclasses can already use stage and
     * the reset input state.
     */
    init{
        SoundManager.clearSoundsMap()
        TooltipManager.releaseTooltip()
        InGameTipManager.end()
        InputManager.inGame = false
        InputManager.reset()

        // Fixed UI-sized virtual area stretched to fill the window, with no letterboxing.
        val viewport = StretchViewport(
            ViewController.UI_WIDTH.toFloat(),
            ViewController.UI_HEIGHT.toFloat()
        )

        stage = object : MyControllerMenuStage(viewport){

            // A non-negative button from a non-KB_M input method is consumed here and never
            // reaches the stage. A negative button always passes and is mapped to 0. For example,
            // -1 acts as a left click.
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                val usingMouse = InputManager.inputMethod
                if(usingMouse != null && button >= 0 && usingMouse.controlType != ControlType.KB_M){
                    return true
                }
                val c = if(button<0)0 else button
                // A right click (button 1) never reaches the stage. With UI focus it posts
                // MENU_CANCEL into Global.vc.key for render to poll.
                if(c==1){
                    //right button cancel
                    if (Global.vc.uiFocus) {
                        Global.vc.key = GameInput.MENU_CANCEL
                    }
                    return false
                }
                return super.touchDown(screenX, screenY, pointer, c)
            }

            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                val usingMouse = InputManager.inputMethod
                if(usingMouse != null && button >= 0 && usingMouse.controlType != ControlType.KB_M){
                    return true
                }
                // Applies the same negative-to-0 mapping as touchDown, so up and down events pair
                // on the same button.
                return super.touchUp(screenX, screenY, pointer, if(button<0)0 else button)
            }

            override fun keyDown(keyCode: Int): Boolean {
                // While the controller is selecting, the key goes straight to the stage without
                // being recorded in InputManager.
                if (InputManager.controllerSelecting) {
                    return super.keyDown(keyCode)
                } else {
                    val usingMouse = InputManager.inputMethod
                    if(usingMouse != null && usingMouse.controlType != ControlType.KB_M){
                        return true
                    }
                    // Records the key as held; keyUp releases it.
                    InputManager.setKey(keyCode)
                    // Pressing any key other than Action, with no input method set, turns
                    // controller mode off.
                    if (!isDefaultActionKeyCode(keyCode) && ViewController.useController
                        && InputManager.inputMethod == null) {
                        ViewController.useController = false
                    }
                }

                return super.keyDown(keyCode)
            }

            override fun keyUp(keyCode: Int): Boolean {
                val usingMouse = InputManager.inputMethod
                if(usingMouse != null && usingMouse.controlType != ControlType.KB_M){
                    return true
                }
                InputManager.releaseKey(keyCode)
                return super.keyUp(keyCode)
            }

            // These overrides bind stage focus navigation, escape and action to the
            // ViewController.StageKey codes.
            override fun isGoUpKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Up.v
            }

            override fun isGoDownKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Down.v
            }

            override fun isGoLeftKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Left.v
            }

            override fun isGoRightKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Right.v
            }

            override fun isGoULKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.UL.v
            }

            override fun isGoURKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.UR.v
            }

            override fun isGoDLKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.DL.v
            }

            override fun isGoDRKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.DR.v
            }

            override fun isEscapeActionKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Escape.v
            }

            override fun isDefaultActionKeyCode(keyCode: Int): Boolean {
                return keyCode == ViewController.StageKey.Action.v
            }
        }
        // The ShapeDrawer draws with this stage's batch and is replaced each time a menu screen is
        // built.
        ViewController.shapeDrawer = ShapeDrawer(stage.batch, Global.assets.whiteRegion)
    }

    /**
     * Default clears all focus targets; subclasses call this, then register their own.
     */
    open fun setFocusableActors(){
        stage.clearFocusableActors()
    }

    override fun hide() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Menu screen Hide")
        }
    }

    override fun show() {
        // Routes raw input to this stage and clears InputManager's pressed state when the screen
        // becomes visible.
        Gdx.input.inputProcessor = stage
        Global.console?.resetInputProcessing()

        InputManager.resetPressed()
    }

    override fun render(delta: Float) {
        // The stage acts before API callbacks and drawing, so the frame draws the updated actors.
        stage.act() //act stage
        if (Global.apiManager != null) {
            Global.apiManager!!.callBackProcessing()
        }

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        //draw stage objects
        stage.draw()

        Global.console?.draw()

        //input listener
        /** LISTENER CODE  */
        var receivedInput = GameInput.NONE
        // Input is polled, and Global.vc.key cleared, only while the console is hidden; otherwise
        // receivedInput stays NONE.
        if(!(Global.console?.isVisible ?: false )){
            receivedInput = Global.vc.receiveInput()
            Global.vc.key = GameInput.NONE
        }

        //act on input received
        if (receivedInput !== GameInput.NONE) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "key$receivedInput")
            }
            // Only with UI focus does the topmost window get the input.
            if (Global.vc.uiFocus) {
                Global.vc.lastWindow?.onInputReceived(receivedInput)
            }
        }

        //act on input received
        if(!(Global.console?.isVisible ?: false )){
            when (receivedInput) {
                // MENU closes settings if they are shown, or opens them only when no window is
                // stacked. It is ignored while keyButtonSelectedWindow is on top. For example,
                // with settings open, MENU hides them rather than stacking another copy.
                GameInput.MENU -> if (Global.vc.lastWindow != Windows.keyButtonSelectedWindow) {
                    if (Windows.settingsWindow.hasParent()) {
                        Windows.settingsWindow.hideTable()
                    } else if(Global.vc.windowStack.isEmpty()) {
                        Windows.settingsWindow.open()
                    }
                }
                else -> {}
            }
        }

        receivedInput = GameInput.NONE
        // Cleared each frame so the next frame's input is treated as unprocessed.
        Global.vc.keyProcessed = false
        //listener code end

        /** DRAW CODE  */
        Global.console?.draw()

        // Runs after this frame's input handling; checkUIFocus decides whether the next frame
        // routes input to windows.
        InputManager.run(delta)
        Global.vc.checkUIFocus()

    }

    override fun pause() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Menu screen Pause")
        }
    }

    override fun resume() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Menu screen Resume")
        }
    }

    override fun resize(width: Int, height: Int) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Menu screen Resize")
        }
        // The true argument re-centres the camera on the UI area after each resize.
        stage.viewport.update(width, height, true)
    }

    override fun dispose() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Menu screen Dispose")
        }
        stage.dispose()
    }

    //overwrite this
    open fun updateHotKeys() {
        // Default hints are select and cancel; subclasses override this for their own keys.
        buttonInfoTable.setHotKeyTips(GameInput.MENU_SELECT, GameInput.MENU_CANCEL)
    }


    //only change buttoninfo, never call updatehotkeys in it
    open fun setButtonInfos(){
        // Default also sets select and cancel, so a subclass that skips overriding this still
        // shows them.
        buttonInfoTable.setHotKeyTips(GameInput.MENU_SELECT, GameInput.MENU_CANCEL)
    }

}
