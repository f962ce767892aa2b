package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.jalnetor.game.UI.myControllerUtils.IControllerScrollable
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage.MoveFocusDirection

/**
 * A scroll pane that the pad and keyboard scroll while it holds the stage focus itself: each move
 * scrolls a fifth of the visible area that way, and once the pane cannot scroll further that way
 * the focus moves on. An actor inside it that takes the focus is scrolled into view by the stage.
 */
open class MyControllerScrollPane : ScrollPane, IControllerScrollable {

    constructor(widget: Actor?, skin: Skin) : super(widget, skin)

    constructor(widget: Actor?, skin: Skin, styleName: String) : super(widget, skin, styleName)

    override fun onControllerScroll(direction: MoveFocusDirection?): Boolean {
        val stepX = scrollWidth / 5
        val stepY = scrollHeight / 5
        val dx = when (direction) {
            MoveFocusDirection.east, MoveFocusDirection.northEast, MoveFocusDirection.southEast -> stepX
            MoveFocusDirection.west, MoveFocusDirection.northWest, MoveFocusDirection.southWest -> -stepX
            else -> 0f
        }
        // Scroll y grows downwards.
        val dy = when (direction) {
            MoveFocusDirection.south, MoveFocusDirection.southEast, MoveFocusDirection.southWest -> stepY
            MoveFocusDirection.north, MoveFocusDirection.northEast, MoveFocusDirection.northWest -> -stepY
            else -> 0f
        }
        val canScrollX = isScrollX && dx != 0f && ((dx > 0 && scrollX < maxX) || (dx < 0 && scrollX > 0f))
        val canScrollY = isScrollY && dy != 0f && ((dy > 0 && scrollY < maxY) || (dy < 0 && scrollY > 0f))
        if (canScrollX) scrollX = scrollX + dx
        if (canScrollY) scrollY = scrollY + dy
        return canScrollX || canScrollY
    }
}
