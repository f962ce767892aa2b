/*
 * Flips a controller check box on each press and mirrors its state into the party's SoloRun
 * parameter, then rebuilds the party window and keeps focus on the check box. Hovering shows a
 * localized solo run tooltip, and leaving releases it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

/**
 * Toggles the solo run parameter of the selected party.
 */
class SoloRunCheckBoxListener(
    private val box: ControllerCheckBox,
    private val window: PartySelectionWindow,
    private val checkBox: ControllerCheckBox
) : InputListener() {

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // The box is flipped first, and the parameter follows its new state. With no party, the
        // box still flips but nothing is stored.
        box.boxChecked = !box.boxChecked
        if (box.boxChecked) {
            window.party?.setParam("SoloRun")
        } else {
            window.party?.removeParam("SoloRun")
        }
        window.setPartyWindow()
        Global.ui_stage.setFocusedActor(checkBox)
        return true
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setTooltip(checkBox, I18NManager.getBundle("solo_run"), null, I18NManager.getBundle("solo_run_desc"), 200f)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
