/*
 * Shows the entries of LogManager.logBuffer in a closable, scrollable window, with a button that
 * copies them to the clipboard and another that closes it. init builds the layout: a titled
 * header, then a dark panel holding a scroll pane over contentsTable and infoLabel, then the
 * button row. update() rebuilds the label's whole text from the buffer. The copy button reads the
 * buffer again when pressed, so it does not depend on update() having run. UpdateLogElement is a
 * separate formatter for update notes.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager

class InGameLogWindow : BaseWindow(
    autoClose = true,
    hotKeyToClose = true,
    windowSize = EWindowSize.Normal,
) {
    /**
     * Markup is enabled on the font data so markup inside the joined entry strings is interpreted,
     * not shown as raw text.
     */
    var infoLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color").apply {
        style.font.data.markupEnabled = true
    }
    var contentsTable: TintedTable = TintedTable()
    val logButton: TextButton = TextButton(I18NManager.getBundle("copy_clipboard"), Global.assets.uiSkin, "text_middle")
    var acceptButton: TextButton = TextButton(bundle("accept"), Global.assets.uiSkin, "text_middle").apply {
        label.touchable = Touchable.disabled
    }
    val updatePane: MyControllerScrollPane

    /**
     * The whole buffer is re-joined on each call, one entry per line; an empty buffer leaves the
     * label empty.
     */
    override fun update() {
        infoLabel.setText(LogManager.logBuffer.joinToString("\n") {
            it.timeColorStr
        })
    }

    init {
        updatePane = createScrollPane(contentsTable, "no-background")

        addNameTableCenter()
        nameLabel.setText(I18NManager.getBundle("log"))

        val aTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }

        table.add(aTable).colspan(2).expand().fill().pad(10f).top().row()
        aTable.add(updatePane).grow()
        // The fixed 500 width, together with wrapping below, makes long entries wrap instead of
        // widening the pane, so the label grows only vertically and the pane scrolls.
        contentsTable.add(infoLabel).pad(10f).width(500f).growY()

        infoLabel.setWrap(true)
        infoLabel.setAlignment(Align.topLeft)
        infoLabel.touchable = Touchable.disabled
        // Touches on the label text then land on the button itself.
        logButton.label.touchable = Touchable.disabled

        // This copies each entry's timeStr, not the timeColorStr shown on screen.
        logButton.onTouchDown {
            val text = LogManager.logBuffer.joinToString("\n") { log ->
                log.timeStr
            }
            Gdx.app.clipboard.setContents(text)
            true
        }

        val btnTable = Table(Global.assets.uiSkin)
        btnTable.add(logButton).pad(5f).size(140f, 30f)
        btnTable.add(acceptButton).pad(5f).size(140f, 30f)


        table.add(btnTable).expandX().fillX().row()

        acceptButton.onTouchDown {
            hideTable()
            true
        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        addFocusableActor(logButton)
        // The accept button takes focus first, and updatePane is the pane that focus navigation
        // scrolls.
        firstFocuseActor = acceptButton
        primaryScrollPane = updatePane
    }

    @Suppress("UNUSED")
    class UpdateLogElement {
        var date = ""
        var version = ""
        var contents: Array<String>? = null

        /**
         * For example, date "d", version "1" and contents ["Fixes:", "x"] give "d\nVer:1\n\n#
         * Fixes:\n    - x\n\n\n"; null contents add no list lines.
         */
        override fun toString(): String {
            val sb = StringBuilder()

            sb.append(date)
            sb.append("\n")
            sb.append("Ver:")
            sb.append(version)
            sb.append("\n")
            sb.append("\n")


            contents?.forEach {
                // Lines ending with ':' are section headers, the rest are list items
                if (it.endsWith(':')) {
                    sb.append("# ")
                } else {
                    sb.append("    - ")
                }
                sb.append(it)
                sb.append("\n")
            }

            sb.append("\n")
            sb.append("\n")
            return sb.toString()
        }
    }
}
