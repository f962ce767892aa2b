/*
 * Shows a paged text dialog with an optional title and a final accept action. setAndOpenWindow
 * stores the title, pages, callback and accept text, calls next to build the first page, and then
 * opens the window. Each Next press calls next again, which rebuilds the title, the page text and
 * the button row. Accept appears only on the last page, hides the window and then runs the
 * callback. Closing the window clears the stored pages, title and callback, so the next
 * setAndOpenWindow starts from an empty list.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager

class TextBoxWindow : BaseWindow(true, true, EWindowSize.Normal) {
    var infoLabel: Label
    var infoPane: MyControllerScrollPane
    var contentsTable: Table
    var acceptButton: TextButton
    var cancelButton: TextButton
    var nextButton: TextButton
    val buttonTable = Table()
    var contents = ArrayList<String>()
    var title: String? = null
    /**
     * A value of -1 means no page is shown yet, so the first next call moves to page 0.
     */
    var index: Int = -1
    var functionToApply: (() -> Unit)? = null
    var acceptMessage: String? = null

    init{
        infoLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
        // The flag is set on the font's data, so any label drawn with this font also reads color
        // markup.
        infoLabel.style.font.data.markupEnabled = true
        infoPane = createScrollPane(infoLabel, "no-background")
        // Only vertical scrolling is allowed, so long wrapped text scrolls down instead of
        // widening.
        infoPane.setScrollingDisabled(true, false)
        contentsTable = Table(Global.assets.uiSkin)
        acceptButton = TextButton(I18NManager.getBundle("accept"), Global.assets.uiSkin)
        cancelButton = TextButton(I18NManager.getBundle("cancel"), Global.assets.uiSkin)
        nextButton = TextButton(I18NManager.getBundle("next"), Global.assets.uiSkin)

        table.add(contentsTable).colspan(2).expand().fill().pad(5f).top().row()
        table.add(buttonTable).pad(5f).height(20f).expandX().fillX().row()

        acceptButton.label.touchable = Touchable.disabled
        cancelButton.label.touchable = Touchable.disabled
        acceptButton.onTouchDown {
            hideTable()
            functionToApply?.invoke()
            true
        }
        cancelButton.onTouchDown {
            hideTable()
            true
        }
        nextButton.onTouchDown {
            next()
            true
        }
    }

    /**
     * Each call moves one page forward and rebuilds the contents and the button row from scratch.
     * When index goes past the last page, only the title is shown.
     */
    fun next(){
        index++
        contentsTable.clearChildren()
        title?.let {
            // The title row is re-added on every call because clearChildren above removed it.
            contentsTable.add(nameLabel).pad(5f).row()
            nameLabel.setText(it)
        }
        if(index < contents.size) {
            val message = contents[index]
            infoLabel.setText(message)
            infoLabel.setAlignment(Align.topLeft, Align.topLeft)
            contentsTable.add(infoPane).expand().fill().pad(20f).row()
            infoLabel.wrap = true
        }

        buttonTable.clearChildren()
        // The last page shows Accept and earlier pages show Next. For example, with 3 pages, index
        // 0 and 1 show Next and index 2 shows Accept. With an empty list, the first call already
        // reaches 0 >= -1, so it shows Accept with no text.
        if(index >= contents.size - 1){
            buttonTable.add(acceptButton).pad(2f)
            acceptButton.setText(acceptMessage ?: I18NManager.getBundle("accept"))
            // MENU_PROCEED is rebound on each page to whichever button is currently shown.
            enrollHotKey(GameInput.MENU_PROCEED, acceptButton)
        }else{
            buttonTable.add(nextButton).pad(2f)
            enrollHotKey(GameInput.MENU_PROCEED, nextButton)
        }
    }

    fun clearContents(){
        // acceptMessage is not reset here, but setAndOpenWindow always sets it again.
        index = -1
        contents.clear()
        title = null
        functionToApply = null
    }

    override fun onWindowClosed() {
        clearContents()
    }

    fun setAndOpenWindow(
        title: String?,
        contents: Array<String>,
        functionToApply: (() -> Unit)? = null,
        acceptMessage: String = I18NManager.getBundle("accept")
    ){
        contentsTable.clear()
        this.title = title
        // The pages are appended, so the list must already be empty, as it is after clearContents
        // runs when the window closes.
        this.contents.addAll(contents)
        this.functionToApply = functionToApply
        this.acceptMessage = acceptMessage

        next()

        open()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // Focus goes to Accept when it is clickable, otherwise to Next, and that button also gets
        // first focus.
        if(acceptButton.isClickable()){
            addFocusableActor(acceptButton)
            setFirstFocuseActor(acceptButton)
        }else if(nextButton.isClickable()){
            addFocusableActor(nextButton)
            setFirstFocuseActor(nextButton)
        }
    }

}
