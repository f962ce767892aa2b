/*
 * Runs a small dialog for renaming a unit. open() loads the unit's current name into the text
 * field. Accept writes the field back to unitModel and asks windowToChange to refresh, and either
 * button hides the window. unitModel, and optionally windowToChange, must be set before open() for
 * the field to show and edit a name.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CharChangeTable
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

class NameChangeWindow: BaseWindow(true, true, BaseWindow.EWindowSize.Small) {
    var unitModel: UnitModel? = null
    var windowToChange: CharChangeTable? = null
    /**
     * unitModel is still null when this initializer runs, so the field always starts empty and
     * open() fills in the name. Pressing Enter only drops keyboard focus; it does not accept.
     */
    var textBox = ControllerTextField(
        unitModel?.unitName?: "",
        Global.assets.uiSkin
    ).apply {
        setTextFieldListener { _, c ->
            if (c == '\r' || c == '\n') {
                this.stage.keyboardFocus = null
            }
        }
    }
    var acceptButton = TextButton(I18NManager.getBundle("accept"), Global.assets.uiSkin).apply {
        // With the label not touchable, a press on the text lands on the button, where the
        // onTouchDown handler is attached.
        label.touchable = Touchable.disabled
    }
    var cancelButton = TextButton(I18NManager.getBundle("cancel"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
    }

    init {
        ignoreHotkey = true
        setShowHotKeyInfo(false)
        setAboveWhenMobile = true

        nameLabel.setText(I18NManager.getBundle("change_name_title"))
        descLabel.setText(I18NManager.getBundle("type_a_new_name_to_change_message"))

        addNameTableCenter()

        table.add().size(250f, 5f).row()
        table.add(Table().apply {
            add(textBox).height(24f).pad(15f).padTop(2f)
        }).row()
        table.add(Table().apply {
            add(acceptButton).pad(5f)
            add(cancelButton).pad(5f)
        }).pad(5f)

        // If unitModel is null nothing is stored, but windowToChange is still refreshed and the
        // window still closes.
        acceptButton.onTouchDown {
            if (textBox.text != null) {
                unitModel?.unitName = textBox.text
                windowToChange?.update()
                hideTable()
            }
            true
        }
        cancelButton.onTouchDown {
            hideTable()
            true
        }
    }

    override fun addFocusableActors() {
        textBox.addFocusableActor()
        acceptButton.addFocusableActor()
        cancelButton.addFocusableActor()
        // Actors are registered in the order field, Accept, Cancel, and the field gets focus
        // first.
        setFirstFocuseActor(textBox)
    }

    override fun open(): Boolean {
        textBox.text = unitModel?.unitName ?: ""
        return super.open()
    }

    override fun onWindowClosed() {
        super.onWindowClosed()
        // Resets the shared font color to white each time the window closes, so a color left on
        // that font does not carry over to other text.
        Global.assets.font.color = Color.WHITE
    }

}
