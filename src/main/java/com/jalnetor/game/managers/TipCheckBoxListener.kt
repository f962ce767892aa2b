/*
 * Drives the show-tips checkbox. A touch flips toggleBox and hands the new state to
 * InGameTipManager.showTips; hovering shows a localized tooltip anchored on tooltipBox, and
 * leaving releases it.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

class TipCheckBoxListener(val toggleBox: ControllerCheckBox, val tooltipBox: ControllerCheckBox): InputListener(){
    override fun touchDown(
        event: InputEvent?,
        x: Float,
        y: Float,
        pointer: Int,
        button: Int
    ): Boolean {
        // The flip comes first so showTips gets the new state; returning true claims the touch.
        toggleBox.boxChecked = !toggleBox.boxChecked
        InGameTipManager.showTips(toggleBox.boxChecked)
        return true
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setTooltip(tooltipBox, I18NManager.getBundle("show_tips"), null, I18NManager.getBundle("show_tips_desc"), 200f, TooltipManager.EPosition.Right)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
