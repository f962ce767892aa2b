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
 * three choices can be given; a closable window closes by the cancel key or a click outside,
 * running nothing, and the cancel button does the same.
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
     * One choice (the accept button, labelled yesText or "accept"). A closable window also has a
     * cancel button; with closeOnYes false the window stays open after the action.
     */
    fun setAndOpenWindow(title: String?, desc: String?, yesAction: (() -> Unit)?, yesText: String? = null,
                         closable: Boolean = true, closeOnYes: Boolean = true) {
        setWindow(title, desc, listOf(yesText to yesAction), closable, closeOnYes, closable)
        open()
    }

    fun setAndOpenWindow(title: String?, desc: String?, action: () -> Unit, hasCancelButton: Boolean) =
        setAndOpenWindow(title, desc, action, null, hasCancelButton)

    /**
     * Two choices, labelled by their texts or "accept" and "decline"; a cancellable window adds a
     * cancel button that only closes it.
     */
    fun setAndOpenWindow(title: String?, desc: String?, action1: (() -> Unit)?, action2: (() -> Unit)?,
                         text1: String? = null, text2: String? = null, closable: Boolean) {
        setWindow(title, desc, listOf(text1 to action1, (text2 ?: bundle("decline")) to action2), closable, true, false)
        open()
    }

    fun setAndOpenWindow(title: String?, desc: String?, ftYes: (() -> Unit)?, ftNo: (() -> Unit)?,
                         text1: String? = null, text2: String? = null, closable: Boolean = true, cancellable: Boolean) {
        setWindow(title, desc, listOf(text1 to ftYes, (text2 ?: bundle("decline")) to ftNo), closable, true, cancellable)
        open()
    }

    fun setAndOpenWindow(title: String?, desc: String?, action1: (() -> Unit)?, action2: (() -> Unit)?, action3: (() -> Unit)?,
                         text1: String?, text2: String?, text3: String?, closable: Boolean) {
        setWindow(title, desc, listOf(text1 to action1, text2 to action2, text3 to action3), closable, true, false)
        open()
    }

    private fun setWindow(title: String?, desc: String?, choices: List<Pair<String?, (() -> Unit)?>>,
                          closable: Boolean, closeOnYes: Boolean, cancelButton: Boolean) {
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
        if (cancelButton) addButton(bundle("cancel")) { hideTable() }
        enrollHotKey(GameInput.MENU_PROCEED, buttons.first())
        hotKeyToClose = closable
        autoClose = closable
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
