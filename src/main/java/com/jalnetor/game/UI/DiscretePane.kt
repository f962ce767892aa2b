/*
 * Splits a list of actors into pages of at most nPerRow elements, each page its own Table. Only
 * one page at a time is shown in parentTable, next to a column of previous and next buttons.
 * addElt fills the last page and starts a new page when it is full or after rowTable() asked for a
 * break. setTable swaps the visible page and refreshes the buttons. With nextOnly, taken from the
 * touch-only HUD setting, only the next button is laid out and paging wraps around.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.Value
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.onTouchDown
import ktx.actors.isShown

class DiscretePane: TintedTable() {
    var prevButton: UnitButton
    var nextButton: UnitButton
    var nextOnly = Global.isTouchOnlyHUD()
    /**
     * index is the page on screen; currN counts the elements on the last page, which may be a
     * different page.
     */
    var index = 0
    var currN = 0
    var tables = arrayListOf<Table>()
    var elts = arrayListOf<Actor>()
    var parentTable = Table()
    var buttonTable = Table()

    init {
        val upButton = UnitButton(
            "button_up_small", "simple", GameInput.NONE)
        upButton.onTouchDown {
            prevTable()
            // After the page changes, the last window is asked to add its focusable actors again,
            // and focus returns to the pressed button.
            Global.vc.lastWindow?.addFocusableActors()
            Global.ui_stage.setFocusedActor(upButton)
            true
        }
        prevButton = upButton
        val downButton = UnitButton("button_down_small", "simple", GameInput.NONE)
        downButton.onTouchDown {
            nextTable()
            Global.vc.lastWindow?.addFocusableActors()
            Global.ui_stage.setFocusedActor(downButton)
            true
        }
        nextButton = downButton
        tables.add(Table())
        add(parentTable).grow()
        add(buttonTable).width(24f).growY()
        if (!nextOnly)
            buttonTable.add(prevButton).space(1f).grow().row()
        buttonTable.add(nextButton).space(1f).grow().row()
        setInitTable()
    }

    fun setTable(index: Int) {
        parentTable.clearChildren()
        // An out-of-range index leaves the pane empty instead of throwing.
        tables.getOrNull(index)?.let {
            parentTable.add(it).padLeft(2f).growY().expandX().left()
        }
        updateButtonVisibility()
    }

    fun nextTable() {
        // With nextOnly and 3 pages, index 2 wraps to 0; otherwise it stays at 2.
        index = if (nextOnly) (index + 1).rem(tables.size) else (index + 1).coerceAtMost(tables.size - 1)
        setTable(index)
    }

    fun prevTable() {
        index = (index - 1).coerceAtLeast(0)
        setTable(index)
    }

    var nPerRow = 6
    var eltHeight: Float? = null
    var eltWidth: Float? = null
    var eltSpace = 5f
    var eltPadBottom = 0f
    var eltPadTop = 0f
    var row = false

    fun <T : Actor> Cell<T>.widthOrNull(width: Float?): Cell<T> {
        // A null size leaves the cell's width as it was.
        if (width == null) return  this
        return width(Value.Fixed.valueOf(width))
    }

    fun <T : Actor> Cell<T>.heightOrNull(height: Float?): Cell<T> {
        if (height == null) return  this
        return this.height(Value.Fixed.valueOf(height))
    }

    fun addElt(e: Actor?, eltWidth: Float? = this.eltWidth, eltHeight: Float? = this.eltHeight) {
        if (e == null) return
        // start a new page when the current one is full or a new row was requested
        if (++currN > nPerRow || (row && currN > 1)) {
            row = false
            currN = 1
            tables.add(Table())
        }
        row = false
        val currTable = tables.getOrNull(tables.size - 1)
        if (currTable != null) {
            currTable.add(e).widthOrNull(eltWidth).heightOrNull(eltHeight).space(eltSpace).padTop(eltPadTop).padBottom(eltPadBottom).left()
            elts.add(e)
        }
        updateButtonVisibility()
    }

    fun rowTable() {
        row = true
    }

    fun updateButtonVisibility() {
        // Both buttons show only once a second page exists.
        prevButton.setVisible(tables.size > 1)
        nextButton.setVisible(tables.size > 1)
    }

    fun clearElts() {
        // One empty page is kept so that addElt and setTable(0) have a table to work on.
        tables.clear()
        tables.add(Table())
        prevButton.setVisible(false)
        nextButton.setVisible(false)
        elts.clear()
        index = 0
        currN = 0
        setTable(0)
    }

    fun setInitTable() {
        setTable(0)
    }

    fun addFocusableActors() {
        // prevButton is not laid out in nextOnly mode, so it is not registered; elements that
        // isShown reports as not shown, such as those on other pages, are skipped.
        if (!nextOnly)
            prevButton.addFocusableActor()
        nextButton.addFocusableActor()
        elts.forEach {
            if (it.isShown())
                it.addFocusableActor()
        }
    }
}
