package com.jalnetor.game.UI.myControllerUtils

import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager

/**
 * A check box whose state is boxChecked, which only its owner flips. A click (or the pad's select
 * key, which the stage turns into a click) fires a change event and touch events but leaves the
 * box as it is, so a listener can refuse the change.
 */
open class ControllerCheckBox(text: String) : CheckBox(text, Global.assets.uiSkin) {

    var boxChecked: Boolean = false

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

    override fun isChecked(): Boolean = boxChecked

    override fun getImageDrawable(): Drawable? {
        val style = style
        if (isDisabled) {
            if (boxChecked && style.checkboxOnDisabled != null) return style.checkboxOnDisabled
            if (!boxChecked && style.checkboxOffDisabled != null) return style.checkboxOffDisabled
        }
        val over = isOver && !isDisabled
        if (boxChecked) {
            if (over && style.checkboxOnOver != null) return style.checkboxOnOver
            if (style.checkboxOn != null) return style.checkboxOn
        } else if (over && style.checkboxOver != null) {
            return style.checkboxOver
        }
        return style.checkboxOff
    }
}
