/*
 * A small confirmation dialog with one accept button. setWindow fills in the optional title and
 * content, builds a new accept button and stores a callback. onWindowClosed runs that callback
 * before the base close handling. Pressing accept clears stage focus and hides the window from a
 * coroutine. setAndOpenWindow is setWindow followed by open.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import java.io.FileNotFoundException
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JustConfirmWindow : BaseWindow(true, true, EWindowSize.Small) {
    var infoLabel: Label
    var contentsTable: Table
    val buttonTable: Table
    var acceptButton: TextButton? = null
    var functionToApply: (() -> Unit)? = null

    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        // The callback is not cleared here, so it stays stored until the next setWindow call
        // replaces it.
        functionToApply?.invoke()
        super.onWindowClosed()
    }

    /**
     * Each call builds a new button with a new listener and replaces acceptButton. setWindow
     * removes the old button with buttonTable.clearChildren before adding this one.
     */
    fun setButtons() {
        val buttonText = I18NManager.getBundle("accept")
        acceptButton = TextButton(buttonText, Global.assets.uiSkin)
        // With the label untouchable, touches land on the button itself, where the onTouchDown
        // handler is attached.
        acceptButton!!.label.touchable = Touchable.disabled
        acceptButton!!.onTouchDown {
            KtxAsync.launch(handler) {
                // Short delay so the touch is finished before the window hides
                delay(10)
                Global.ui_stage.setFocusedActor(null)
                hideTable()
            }
            // Returning true marks the touch-down as handled.
            true
        }
    }

    fun setWindow(title: String?, content: String?, functionToApply: (() -> Unit)?) {
        val accept = I18NManager.getBundle("accept")
        contentsTable.clear()
        setButtons()
        if (title != null){
            // The title row is added only when a title is given. Cell.pad sets all four sides,
            // overriding the earlier padTop, so the padding ends up 10 on the top and sides and 40
            // below.
            contentsTable.add(nameLabel).padTop(20f).pad(10f).padBottom(40f).row()
            nameLabel.setText(title)
        }
        if (content != null){
            infoLabel.setText(content)
            contentsTable.add(infoLabel)
        }
        // This removes the previous accept button so only the one just built by setButtons is
        // shown.
        buttonTable.clearChildren()
        buttonTable.add<TextButton>(acceptButton).width(90f).pad(5f)

        setHotKeyToClose(true)
        setAutoClose(true)
        acceptButton?.setText(accept)
        // Passing null stores no callback, so closing runs nothing extra.
        this.functionToApply = functionToApply
    }

    fun setAndOpenWindow(title: String?, content: String?, functionToApply: (() -> Unit)?){
        setWindow(title, content, functionToApply)
        open()
    }

    init {
        infoLabel = Label("", Global.assets.uiSkin,"little_large", Global.assets.uiSkin.getColor("base_font_color"))
        infoLabel.style.font.data.markupEnabled = true

        contentsTable = Table(Global.assets.uiSkin)

        buttonTable = Table()

        table.add(contentsTable).pad(25f).padBottom(10f).row()
        buttonTable.add<TextButton>(acceptButton).pad(5f)
        table.add(buttonTable).pad(15f)
    }

    /**
     * The button registered here is whatever acceptButton holds at the time this runs, since
     * setButtons replaces it on every setWindow call.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)

    }
}
