/*
 * Toggles a start-from-town checkbox for a PartySelectionWindow's party. Outside debug mode,
 * checking it costs 50 gold and unchecking refunds 50. It sets or removes the party's
 * "StartFrom/Town" parameter to match. Hovering shows a tooltip and leaving releases it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager

class TownCheckBoxInputListener(private val box: ControllerCheckBox, private val window: PartySelectionWindow, private val checkBox: ControllerCheckBox) : InputListener() {

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // box holds the checked state, while checkBox gets focus and the tooltip.
        if (!box.boxChecked) {
            // A null party counts as 0 gold. A refused check leaves the box unchecked and only
            // refreshes the window and restores focus.
            if (!window.debugMode && (window.party?.gold ?: 0) < 50) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                window.update()
                Global.ui_stage.focusedActor = checkBox
                return true
            }
            box.boxChecked = !box.boxChecked
            if (!window.debugMode) window.party?.addGold(-50)
            window.party?.setParam("StartFrom/Town")
        } else {
            box.boxChecked = !box.boxChecked
            if (!window.debugMode) window.party?.addGold(50)
            // Removes the same "StartFrom/Town" text that the checked branch set.
            window.party?.removeParam("StartFrom/Town")
        }
        window.update()
        Global.ui_stage.focusedActor = checkBox
        return true
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setTooltip(checkBox, I18NManager.getBundle("start_from_town"),null,
            I18NManager.getBundle("start_from_town_desc"),200f)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
