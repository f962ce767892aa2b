/*
 * Shows a row of hot-key hints pinned to the top-right corner of the UI stage. The hint labels
 * live in the companion object and every instance shares them; reInit replaces them and
 * updateHotKeys updates the current ones. setHotKeyTips picks labels by input or takes them
 * directly, keeps those with a mouse or button region, then packs and positions the table. act
 * sets visibility each frame from the controller flag and the settings.
 */
package com.jalnetor.game.UI

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.GameInput.*
import com.jalnetor.game.managers.ViewController

class ButtonInfoTable : TintedTable() {
    /**
     * A scene2d actor has only one parent, so adding one of these shared labels to a table removes
     * it from any other table showing it.
     */
    companion object {
        var rotateLKeyLabel: HotKeyLabel = HotKeyLabel(ROTATEL)
        var rotateRKeyLabel: HotKeyLabel = HotKeyLabel(ROTATER)
        var zoomInKeyLabel: HotKeyLabel = HotKeyLabel(ZOOMIN)
        var zoomPutKeyLabel: HotKeyLabel = HotKeyLabel(ZOOMOUT)
        var prevCharLabel: HotKeyLabel = HotKeyLabel(PREV_CHAR)
        var nextCharLabel: HotKeyLabel = HotKeyLabel(NEXT_CHAR)
        var prevMenuLabel: HotKeyLabel = HotKeyLabel(MENU_PREV)
        var nextMenuLabel: HotKeyLabel = HotKeyLabel(MENU_NEXT)
        var prevCharMenuLabel: HotKeyLabel = HotKeyLabel(MENU_PREV_CHAR)
        var nextCharMenuLabel: HotKeyLabel = HotKeyLabel(MENU_NEXT_CHAR)
        var menuSelectLabel: HotKeyLabel = HotKeyLabel(MENU_SELECT)
        var menuCancelLabel: HotKeyLabel = HotKeyLabel(MENU_CANCEL)
        var nextAbLabel: HotKeyLabel = HotKeyLabel(NEXT)
        var selectLabel: HotKeyLabel = HotKeyLabel(SELECT)
        var cancelLabel: HotKeyLabel = HotKeyLabel(CANCEL)
        var pieMenuLabel: HotKeyLabel = HotKeyLabel(OPEN_PIE_MENU)
        var nextCharLabel2: HotKeyLabel = HotKeyLabel(NEXT_CHAR, OPEN_PIE_MENU)

        /**
         * Calls update on the current instances only, so they stay attached to whatever table
         * holds them.
         */
        fun updateHotKeys() {
            rotateLKeyLabel.update()
            rotateRKeyLabel.update()
            zoomInKeyLabel.update()
            zoomPutKeyLabel.update()
            nextCharLabel.update()
            prevCharLabel.update()
            nextAbLabel.update()
            selectLabel.update()
            cancelLabel.update()
            pieMenuLabel.update()
            nextCharLabel2.update()
            prevMenuLabel.update()
            nextMenuLabel.update()
            prevCharMenuLabel.update()
            nextCharMenuLabel.update()
            menuSelectLabel.update()
            menuCancelLabel.update()
        }

        /**
         * Creates new instances, so tables that are already laid out keep showing the old labels
         * until setHotKeyTips runs again.
         */
        fun reInit() {
            rotateLKeyLabel = HotKeyLabel(ROTATEL)
            rotateRKeyLabel = HotKeyLabel(ROTATER)
            zoomInKeyLabel = HotKeyLabel(ZOOMIN)
            zoomPutKeyLabel = HotKeyLabel(ZOOMOUT)
            prevCharLabel = HotKeyLabel(PREV_CHAR)
            nextCharLabel = HotKeyLabel(NEXT_CHAR)
            prevMenuLabel = HotKeyLabel(MENU_PREV)
            nextMenuLabel = HotKeyLabel(MENU_NEXT)
            prevCharMenuLabel = HotKeyLabel(MENU_PREV_CHAR)
            nextCharMenuLabel = HotKeyLabel(MENU_NEXT_CHAR)
            menuSelectLabel = HotKeyLabel(MENU_SELECT)
            menuCancelLabel = HotKeyLabel(MENU_CANCEL)
            nextAbLabel = HotKeyLabel(NEXT)
            selectLabel = HotKeyLabel(SELECT)
            // When no input is assigned to CANCEL, the label falls back to CANCEL_OR_MENU, which
            // differs from the initial value above.
            cancelLabel = HotKeyLabel(if (Global.assets.isInputAssigned(CANCEL)) CANCEL else CANCEL_OR_MENU)
            pieMenuLabel = HotKeyLabel(OPEN_PIE_MENU)
            nextCharLabel2 = HotKeyLabel(NEXT_CHAR, OPEN_PIE_MENU)
        }
    }

    init {
        drawBack = false
    }

    override fun act(delta: Float) {
        super.act(delta)

        // A null settings object counts as hints turned off.
        val showHotKeys = Settings.setting?.showHotKeys ?: false
        // While a controller is in use, the hints always show. Otherwise visibility follows
        // showHotKeys and changes only when the two disagree.
        if (ViewController.useController) {
            isVisible = true
        } else {
            if (!isVisible && showHotKeys) {
                isVisible = true
            } else if (isVisible && !showHotKeys) {
                isVisible = false
            }
        }
    }

    fun setHotKeyTips(vararg widgets: GameInput) {
        this.clear()
        for (widget in widgets) {
            // Inputs with no branch here, such as CANCEL_OR_MENU, give null and are skipped below.
            val keyLabel = when (widget) {
                ROTATEL -> rotateLKeyLabel
                ROTATER -> rotateRKeyLabel
                ZOOMIN -> zoomInKeyLabel
                ZOOMOUT -> zoomPutKeyLabel
                NEXT_CHAR -> nextCharLabel
                PREV_CHAR -> prevCharLabel
                NEXT -> nextAbLabel
                SELECT -> selectLabel
                CANCEL -> cancelLabel
                OPEN_PIE_MENU -> pieMenuLabel
                MENU_NEXT -> nextMenuLabel
                MENU_PREV -> prevMenuLabel
                MENU_SELECT -> menuSelectLabel
                MENU_CANCEL -> menuCancelLabel
                MENU_PREV_CHAR -> prevCharMenuLabel
                MENU_NEXT_CHAR -> nextCharMenuLabel
                else -> null
            }

            // A label with neither region set is left out, and a null label fails both checks as
            // well.
            if (keyLabel?.mouseButtonRegion != null || keyLabel?.buttonRegion != null) {
                this.add(keyLabel).pad(2f).padRight(5f)
            }
        }

        val width = Global.ui_stage.width
        val height = Global.ui_stage.height
        // pack sizes the table to its content first, so the position uses the final width and
        // height and lines the table's right edge up with the stage's right edge.
        this.pack()
        this.setPosition(width - this.width, height - this.height + 1)
    }

    /**
     * Works like the input-based overload but takes the labels directly; null entries are skipped.
     */
    fun setHotKeyTips(vararg labels: HotKeyLabel?) {
        this.clear()
        for (keyLabel in labels) {
            if (keyLabel?.mouseButtonRegion != null || keyLabel?.buttonRegion != null) {
                this.add(keyLabel).pad(2f).padRight(5f)
            }
        }

        val width = Global.ui_stage.width
        val height = Global.ui_stage.height
        this.pack()
        this.setPosition(width - this.width, height - this.height)
    }
}
