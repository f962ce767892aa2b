package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown

/**
 * Small window that asks a question and runs the action of the button the player picks. One to
 * three choices can be given; a cancelable window also gets a cancel button and closes by the
 * cancel key or a click outside, running nothing.
 */
class ConfirmWindow : BaseWindow(true, true, EWindowSize.Small) {
    val infoLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color")).apply {
        style.font.data.markupEnabled = true
        wrap = true
    }
    val contentsTable = Table(Global.assets.uiSkin)
    val buttonTable = Table()
    val buttons = Array<TextButton>()

    init {
        table.add(contentsTable).pad(25f).padBottom(10f).row()
        table.add(buttonTable).pad(15f)
    }

    /**
     * One choice (the accept button, labelled yesText or "accept"). With closeOnYes false the
     * window stays open after the action.
     */
    fun setAndOpenWindow(title: String?, desc: String?, yesAction: (() -> Unit)?, yesText: String? = null,
                         cancelable: Boolean = true, closeOnYes: Boolean = true) {
        setWindow(title, desc, listOf(yesText to yesAction), cancelable, closeOnYes)
        open()
    }

    fun setAndOpenWindow(title: String?, desc: String?, action1: (() -> Unit)?, action2: (() -> Unit)?,
                         text1: String?, text2: String?, cancelable: Boolean) {
        setWindow(title, desc, listOf(text1 to action1, text2 to action2), cancelable, true)
        open()
    }

    fun setAndOpenWindow(title: String?, desc: String?, action1: (() -> Unit)?, action2: (() -> Unit)?, action3: (() -> Unit)?,
                         text1: String?, text2: String?, text3: String?, cancelable: Boolean) {
        setWindow(title, desc, listOf(text1 to action1, text2 to action2, text3 to action3), cancelable, true)
        open()
    }

    private fun setWindow(title: String?, desc: String?, choices: List<Pair<String?, (() -> Unit)?>>,
                          cancelable: Boolean, closeOnYes: Boolean) {
        contentsTable.clear()
        if (title != null) {
            nameLabel.setText(title)
            contentsTable.add(nameLabel).pad(10f).padBottom(20f).row()
        }
        if (desc != null) {
            infoLabel.setText(desc)
            contentsTable.add(infoLabel).width(360f)
        }
        buttons.clear()
        buttonTable.clearChildren()
        hotKeyButtons.clear()
        choices.forEach { (text, action) ->
            addButton(text ?: bundle("accept")) {
                if (closeOnYes) {
                    hideTable()
                    // A running tutorial may keep the window open; the action runs only once it
                    // is closed.
                    if (!hasParent()) action?.invoke()
                } else action?.invoke()
            }
        }
        if (cancelable) addButton(bundle("cancel")) { hideTable() }
        enrollHotKey(GameInput.MENU_PROCEED, buttons.first())
        hotKeyToClose = cancelable
        autoClose = cancelable
    }

    private fun addButton(text: String, onChoose: () -> Unit) {
        val button = TextButton(text, Global.assets.uiSkin)
        button.label.touchable = Touchable.disabled
        button.onTouchDown {
            if (!lockInput) onChoose()
            true
        }
        buttons.add(button)
        buttonTable.add(button).minWidth(90f).pad(5f)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        buttons.forEach { addFocusableActor(it) }
        firstFocuseActor = buttons.firstOrNull()
    }
}
