package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalnetor.game.UI.myControllerUtils.IControllerActable
import com.jalnetor.game.UI.myControllerUtils.IControllerScrollable
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage.MoveFocusDirection

/**
 * A slider for the pad and keyboard. The select key takes hold of the knob (drawn pressed), and
 * then the directions along the slider move it one step; cancel (deSelect) or select again lets
 * it go, and the directions move the focus again.
 */
open class MyControllerSlider(min: Float, max: Float, stepSize: Float, vertical: Boolean, skin: Skin) :
    Slider(min, max, stepSize, vertical, skin), IControllerActable, IControllerScrollable {

    var selected = false
        private set

    fun deSelect() {
        selected = false
    }

    override fun onControllerDefaultKeyDown(): Boolean {
        if (isDisabled) return false
        selected = !selected
        return true
    }

    override fun onControllerDefaultKeyUp(): Boolean = true

    override fun onControllerScroll(direction: MoveFocusDirection?): Boolean {
        if (!selected) return false
        val change = when (direction) {
            MoveFocusDirection.east -> if (isVertical) null else stepSize
            MoveFocusDirection.west -> if (isVertical) null else -stepSize
            MoveFocusDirection.north -> if (isVertical) stepSize else null
            MoveFocusDirection.south -> if (isVertical) -stepSize else null
            else -> null
        } ?: return true
        // setValue clamps to the range and fires the change event.
        value = value + change
        return true
    }

    override fun getKnobDrawable(): Drawable? {
        return if (selected && style.knobDown != null) style.knobDown else super.getKnobDrawable()
    }
}
