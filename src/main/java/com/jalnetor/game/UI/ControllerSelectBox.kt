package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.jalnetor.game.UI.myControllerUtils.IControllerActable
import com.jalnetor.game.UI.myControllerUtils.IControllerScrollable
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage.MoveFocusDirection
import com.jalnetor.game.managers.TooltipManager

/**
 * A select box for the pad and keyboard. The select key opens its list; while the list is open,
 * up and down move through the items and select takes the highlighted one and closes the list.
 * Cancel closes the list (BaseWindow calls hideList).
 */
open class ControllerSelectBox<T>(skin: Skin) : SelectBox<T>(skin), IControllerActable, IControllerScrollable {

    /**
     * A position and text shown as a tooltip beside the box while set; null releases it.
     */
    var currentTooltip: Pair<TooltipManager.EPosition, String>? = null
        set(value) {
            field = value
            if (value != null) {
                TooltipManager.setTooltip(this, null, null, value.second, tooltipPos = value.first)
            } else {
                TooltipManager.releaseTooltip()
            }
        }

    /**
     * The drop-down that shows the list; it has a parent only while the list is open.
     */
    fun getSelectBoxList(): Actor = scrollPane

    override fun onControllerDefaultKeyDown(): Boolean {
        if (isDisabled) return false
        if (scrollPane.hasParent()) {
            list.selected?.let { selected = it }
            hideList()
        } else {
            showList()
        }
        return true
    }

    override fun onControllerDefaultKeyUp(): Boolean = true

    override fun onControllerScroll(direction: MoveFocusDirection?): Boolean {
        if (!scrollPane.hasParent()) return false
        val size = list.items.size
        if (size > 0) {
            val index = list.selectedIndex
            when (direction) {
                MoveFocusDirection.north -> list.selectedIndex = if (index <= 0) 0 else index - 1
                MoveFocusDirection.south -> list.selectedIndex = if (index >= size - 1) size - 1 else index + 1
                else -> {}
            }
            // Keeps the highlighted item in view in a long list.
            scrollPane.scrollTo(0f, list.height - (list.selectedIndex + 1) * list.itemHeight, 0f, list.itemHeight)
        }
        // The focus stays on the box while its list is open.
        return true
    }
}
