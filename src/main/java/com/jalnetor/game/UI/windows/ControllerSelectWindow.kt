/*
 * Asks the player to press a key or touch the window so that keyboard and mouse are bound to
 * inputInfo. A listener on the window itself treats touchDown and keyDown alike. The first press
 * sets inputInfo to KB_M, clears its controller and confirms with a sound and a message. A later
 * press, while that assignment still holds, closes the window. While the window is open,
 * InputManager.controllerSelecting is true and keyboard focus is taken again on every update;
 * onWindowClosed clears the flag.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import java.io.FileNotFoundException
import ktx.actors.setKeyboardFocus

class ControllerSelectWindow() : BaseWindow(true, true, EWindowSize.Small, EWindowPosition.Center) {
    var input: GameInput = GameInput.NONE
    /**
     * The entry being reassigned; when it is null, the listener's safe calls change nothing but
     * still report a selection.
     */
    var inputInfo: InputManager.InputMethodInfo? = null
    var keyTable = Table()
    var isUIKey = false
    /**
     * Chooses the open message. The disconnected text shows inputInfo's index plus one, so index 1
     * appears as 2, and a null inputInfo appears as 1.
     */
    var isDisconnected = false
    lateinit var cancelButton: TextButton
    lateinit var keyListener: InputListener;
    lateinit var messageLabel : Label;
    /**
     * Set by the first press after open, so the next press closes the window instead of assigning
     * again; open resets it each time.
     */
    var assigned = false
    init {
        messageLabel = Label(I18NManager.getBundle("choose_a_key_message"), Global.assets.uiSkin, "little_large", Color.WHITE)
        messageLabel.setAlignment(Align.center)
        setShowHotKeyInfo(false)
        setHotKeyToClose(false)
        table.add(messageLabel).expandX().fill().pad(5f).padTop(10f).row()

        cancelButton = TextButton(I18NManager.getBundle("cancel"), Global.assets.uiSkin.get("text_small", TextButton.TextButtonStyle::class.java))

        cancelButton.getLabel().setTouchable(Touchable.disabled)

        // Touching cancel closes the window without changing inputInfo, and leaving the button
        // releases any tooltip.
        cancelButton.addListener(object: ClickListener() {
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
            }
            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
            }
            override fun touchDown (event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                hideTable()
                return true
            }
        })

        table.add(keyTable).size(200f, 50f).row()

        keyListener = object: InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Closes only if this opening's assignment still stands; if controlType was
                // changed elsewhere in the meantime, the press assigns KB_M again.
                if (assigned && inputInfo?.controlType == InputManager.ControlType.KB_M) {
                    hideTable()
                    return true
                }
                inputInfo?.controlType = InputManager.ControlType.KB_M
                inputInfo?.controller = null

                // Outside a game, the skirmish window displays the chosen control, so it is
                // refreshed here.
                if (!InputManager.inGame)
                    Windows.skirmishWindow.updateControl()

                SoundManager.playSound("positive_blip.wav")
                messageLabel.setText(bundle("controller_selected_message", bundle("keyboard_and_mouse")))
                assigned = true
                return true
            }
            // Repeats the touchDown steps, so a key press and a click both select keyboard and
            // mouse.
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                if (assigned && inputInfo?.controlType == InputManager.ControlType.KB_M) {
                    hideTable()
                    return true
                }
                inputInfo?.controlType = InputManager.ControlType.KB_M
                inputInfo?.controller = null

                if (!InputManager.inGame)
                    Windows.skirmishWindow.updateControl()

                SoundManager.playSound("positive_blip.wav")
                messageLabel.setText(bundle("controller_selected_message", bundle("keyboard_and_mouse")))
                assigned = true
                return true
            }
        }
        val spaceTable = Table()
        spaceTable.add().growX()
        table.add(spaceTable)
        // The listener sits on the window, so any touch or key event that reaches it counts as the
        // choice.
        addListener(keyListener)
    }

    override fun open(): Boolean {
        if (super.open()) {
            assigned = false
            if(isDisconnected)
                messageLabel.setText(bundle("disconnected_message", "${(inputInfo?.index ?: 0) + 1}") + "\n\n" + bundle("choose_a_key_message"))
            else
                messageLabel.setText(I18NManager.getBundle("choose_a_key_message"))

            InputManager.controllerSelecting = true
            setKeyboardFocus()
            return true
        }
        return false
    }

    override fun update() {
        super.update()
        // Taking keyboard focus again on each update keeps keyDown events reaching keyListener
        // even if another actor took focus.
        setKeyboardFocus()
    }

    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        InputManager.controllerSelecting = false
        super.onWindowClosed()
    }
}
