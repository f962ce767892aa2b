/*
 * A scene2d text field that a controller can drive: a touch or the controller's default key gives
 * it keyboard focus and asks Global.apiManager to show the on-screen keyboard. While it has focus,
 * it answers true to key-up and to every scroll direction; without focus, scroll returns false.
 */
package com.jalnetor.game.UI.myControllerUtils

import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.onTouchDown
import ktx.actors.setKeyboardFocus

class ControllerTextField(text: String, skin: Skin) : TextField(text, skin), IControllerActable, IControllerScrollable {

    init {
        onTouchDown {
            Global.apiManager?.showOnScreenKeyboard(this)
            true
        }
    }

    override fun getBackgroundDrawable(): Drawable {
        // The hover check uses only the first registered listener; if that listener is missing or
        // is not a ClickListener, the safe cast yields null and the normal background is used.
        return if ((listeners.getOrNull(0) as? ClickListener)?.isOver == true) {
            this.style.focusedBackground
        } else {
            super.getBackgroundDrawable()
        }
    }

    override fun onControllerDefaultKeyDown(): Boolean {
        // The first press sets focus, shows the keyboard and returns false; presses after that
        // return true.
        return if (hasKeyboardFocus()) {
            true
        } else {
            this.setKeyboardFocus(true)
            Global.apiManager?.showOnScreenKeyboard(this)
            false
        }
    }

    override fun onControllerDefaultKeyUp(): Boolean {
        return true
    }

    override fun onControllerScroll(direction: MyControllerMenuStage.MoveFocusDirection?): Boolean {
        return if (hasKeyboardFocus()) {
            when (direction) {
                MyControllerMenuStage.MoveFocusDirection.west -> true
                MyControllerMenuStage.MoveFocusDirection.east -> true
                else -> true
            }
        } else {
            false
        }
    }

    fun removeKeyboardFocus() {
        // The stage is null while the field is not added to one, and then this does nothing.
        this.stage?.setKeyboardFocus(null)
    }
}
