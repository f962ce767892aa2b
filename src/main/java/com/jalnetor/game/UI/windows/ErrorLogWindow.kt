/*
 * Shows crash logs read from disk one at a time in a scrolling, wrapping label. Arrow buttons step
 * through the logs, one button copies the shown text to the clipboard, and an accept button hides
 * the window. Each update() rescans the local err_logs folder, stores the matching files in
 * descending name order in sortedFiles and shows the first. next() and prev() then move index over
 * that list and reload the label. Until update() has read the folder, sortedFiles is null and the
 * arrows do nothing.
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
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager

import java.io.File

class ErrorLogWindow : BaseWindow(true, true, EWindowSize.Normal) {
    var infoLabel: Label = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
    var contentsTable = TintedTable()
    val logButton = TextButton(I18NManager.getBundle("copy_clipboard"), Global.assets.uiSkin, "text_middle")
    var acceptButton: TextButton
    val updatePane : MyControllerScrollPane
    var prevButton : UnitButton
    var nextButton : UnitButton
    /**
     * Null until readErrorLog() lists the folder, and also null when listFiles returns null;
     * next() and prev() return at once while it is null.
     */
    var sortedFiles : List<File>? = null
    /**
     * Position in sortedFiles of the log being shown; -1 before any read, and set back to 0 on
     * each read.
     */
    var index = -1
    init {
        acceptButton = TextButton("accept".bundle(), Global.assets.uiSkin, "text_middle")
        // The label ignores touches, leaving hit detection to the button it sits in.
        acceptButton.label.touchable = Touchable.disabled
        updatePane = contentsTable.createScrollPane("no-background")
        prevButton = UnitButton("button_arrow_left", "simple", GameInput.NONE).apply {
            onTouchDown {
                prev()
                true
            }
        }
        nextButton = UnitButton("button_arrow_right", "simple", GameInput.NONE).apply {
            onTouchDown {
                next()
                true
            }
        }
        addNameTableCenter()
        nameLabel.setText(I18NManager.getBundle("menu_crash_log"))
        val borderTable = Table(Global.assets.uiSkin)
        borderTable.setBackground("outlined_button_dark_up_10")
        table.add(borderTable).colspan(2).expand().fill().pad(10f).top().row()
        borderTable.add(updatePane).grow()

        contentsTable.add(infoLabel).pad(10f).width(500f).growY()
        infoLabel.setWrap(true)
        infoLabel.setAlignment(Align.topLeft)
        infoLabel.touchable = Touchable.disabled

        logButton.label.touchable = Touchable.disabled
        logButton.onTouchDown {
            // Copies whatever the label currently shows, so the copied text follows next() and
            // prev().
            val txt = infoLabel.text.toString()
            Gdx.app.clipboard.contents = txt
            true
        }

        val buttons = Table(Global.assets.uiSkin)
        buttons.add(prevButton).size(30f).pad(5f)
        buttons.add(nextButton).size(30f).pad(5f)
        buttons.add(logButton).pad(5f).size(140f, 30f)
        buttons.add(acceptButton).pad(5f).size(140f, 30f)
        table.add(buttons).expandX().fillX().row()

        acceptButton.onTouchDown {
            hideTable()
            true
        }
        index = -1
    }

    override fun update() {
        // Re-reads the folder on every update, so the window returns to the first log in sort
        // order each time.
        readErrorLog()
    }

    fun readErrorLog() {
        // Any exception while listing or reading is swallowed; if readText throws, setText is not
        // reached and the label keeps its earlier text.
        try {
            val folder = Gdx.files.local("err_logs")
            // A missing folder leaves the label, sortedFiles and index as they were.
            if (!folder.exists()) {
                return
            }
            val files = folder.file().listFiles { f ->
                f.isFile &&
                    f.name.startsWith("ct_err_log_") &&
                    f.name.endsWith(".txt")
            }
            // ファイル名で降順ソート
            sortedFiles = files?.sortedByDescending { it.name }
            // Index 0 is the greatest name in sort order; with no matching files, getOrNull yields
            // null and readText is skipped.
            index = 0
            val latestFile = sortedFiles?.getOrNull(index)
            infoLabel.setText(latestFile?.readText())
        } catch (e: Exception) {

        }
    }

    fun next() {
        val files = sortedFiles
        if (files == null) {
            return
        }
        // Clamped to the last file, so with 3 files index 2 stays 2. An empty list gives size - 1
        // = -1, so index becomes -1 and getOrNull yields null.
        index = (index + 1).coerceAtMost(files.size - 1)
        try {
            val f = files.getOrNull(index)
            infoLabel.setText(f?.readText())
        } catch (e: Exception) {

        }

    }

    fun prev() {
        val files = sortedFiles
        if (files == null) {
            return
        }
        // Clamped at 0, so moving left from the first log reloads the same file.
        index = (index - 1).coerceAtLeast(0)
        try {
            val f = files.getOrNull(index)
            infoLabel.setText(f?.readText())
        } catch (e: Exception) {

        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        addFocusableActor(logButton)
        prevButton.addFocusableActor()
        nextButton.addFocusableActor()
        // Accept is focused first, and updatePane is registered as the window's primary scroll
        // pane.
        setFirstFocuseActor(acceptButton)
        setPrimaryScrollPane(updatePane)
    }

}
