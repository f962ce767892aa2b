/*
 * A prompt that rebinds one GameInput to the next key pressed. The caller sets input and isUIKey
 * before the window is shown. keyListener writes the key into the menu or in-game mapping, and the
 * remove button unassigns that input from the same mapping. After either change the settings
 * window refreshes its key binding display and this window hides. The cancel button only hides the
 * window. update re-attaches keyListener and takes keyboard focus so key events reach the window.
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
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import ktx.actors.setKeyboardFocus

class KeyButtonSelectedWindow : BaseWindow(true, true, EWindowSize.Small, EWindowPosition.Center) {
    lateinit var cancelButton: TextButton
    /**
     * Chooses the mapping to change: true for the menu mapping, false for the in-game mapping.
     */
    var isUIKey: Boolean = false
    lateinit var removeButton: TextButton
    /**
     * Defaults to NONE, so if the caller never sets it, any bind or unassign applies to NONE.
     */
    var input: GameInput = GameInput.NONE
    var keyTable: Table = Table()
    var keyListener: InputListener

    init {
        setShowHotKeyInfo(false)
        // With closing by hotkey off, a key press is not taken as a close request and is left for
        // keyListener to record.
        setHotKeyToClose(false)
        val label = Label(I18NManager.getBundle("choose_a_new_key_message"), Global.assets.uiSkin, "little_large", Color.WHITE)
        label.setAlignment(Align.center)
        table.add(label).expandX().fill().pad(5f).row()


        removeButton = TextButton(I18NManager.getBundle("unassign"), Global.assets.uiSkin["text_small", TextButton.TextButtonStyle::class.java])
        removeButton.label.setTouchable(Touchable.disabled)
        removeButton.addListener(object : ClickListener() {
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                // Shows the unassign explanation while the pointer is over the button, with width
                // 200. exit releases it.
                TooltipManager.setTooltip(removeButton, null, null, I18NManager.getBundle("unassign_desc"), 200f)
            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
            }

            // Unassigning happens on touch-down, not on release.
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (isUIKey) InputManager.keyMapping.removeMenuKey(input) else InputManager.keyMapping.removeInGameKey(input)
                hideTable()
                // The settings window is refreshed after the mapping change so it shows the
                // removed binding.
                Windows.settingsWindow.updateKeyBinding()
                return true
            }
        })

        cancelButton = TextButton(I18NManager.getBundle("cancel"), Global.assets.uiSkin["text_small", TextButton.TextButtonStyle::class.java])
        cancelButton.label.setTouchable(Touchable.disabled)
        cancelButton.addListener(object : ClickListener() {
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
            }

            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                hideTable()
                return true
            }
        })

        // Holds an empty 200 by 100 area between the message and the buttons.
        table.add(keyTable).size(200f, 100f).row()

        keyListener = object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                // Only keycodes below 1000 are stored. For example, keycode 29 is bound and the
                // window hides, while 1005 changes nothing and leaves the window open.
                if (keycode < 1000) {
                    if (isUIKey) InputManager.keyMapping.setMenuKey(keycode, input) else {
                        InputManager.keyMapping.setInGameKey(keycode, input)
                    }
                    Windows.settingsWindow.updateKeyBinding()
                    hideTable()
                }
                // InputListener.keyDown returns false, so the key event is reported as unhandled
                // even after a binding is stored.
                return super.keyDown(event, keycode)
            }
        }

        val secondTable = Table()
        secondTable.add().growX()
        secondTable.add(removeButton).pad(5f)
        secondTable.add(cancelButton).pad(5f)
        table.add(secondTable)
    }

    override fun open(): Boolean {
        // Keyboard focus is taken only when the base open succeeds, and the result is passed on to
        // the caller.
        if (super.open()) {
            setKeyboardFocus()
            return true
        }
        return false
    }

    override fun update() {
        super.update()
        // Removing before adding keeps exactly one copy of keyListener attached, however many
        // times update runs.
        removeListener(keyListener)
        addListener(keyListener)
        setKeyboardFocus()
    }
}
