/*
 * A scrolling message log whose close button stays hidden and untouchable until complete() is
 * called. addText appends lines while the work runs. complete() appends the completion message and
 * reveals the close button. Closing clears the text and hides the button again, so the next use
 * starts empty.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import java.io.FileNotFoundException

class MessageConfirmWindow : BaseWindow(false, false, EWindowSize.Half) {
    val messageTable = Table()
    val label = Label("", Global.assets.uiSkin)
    val scrollPane: MyControllerScrollPane = createScrollPane(messageTable)

    init {
        label.setAlignment(Align.topLeft)

        messageTable.add(label).pad(20f).grow()

        val contentTable = Table()
        table.add(contentTable).pad(10f).grow()


        contentTable.add(scrollPane).space(10f).grow().row()
        contentTable.add(closeButton).size(80f, 35f).space(10f).row()
        // The close button stays in the layout but is hidden and untouchable, so the window cannot
        // be dismissed before complete().
        closeButton.touchable = Touchable.disabled
        closeButton.isVisible = false
    }

    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()
        label.setText("")
        closeButton.touchable = Touchable.disabled
        closeButton.isVisible = false
    }

    fun complete() {
        addText(bundle("complete_message"))
        closeButton.touchable = Touchable.enabled
        closeButton.isVisible = true
    }

    fun addText(text: String) {
        // Each call rebuilds the whole label text. For example, "a\n" followed by addText("b")
        // becomes "a\nb\n".
        label.setText(label.text.toString() + text + "\n")
    }
}
