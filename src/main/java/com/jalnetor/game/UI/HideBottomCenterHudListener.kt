/*
 * Toggles the bottom-centre HUD from a clickable image and matches its tooltip to the current
 * setting. Hovering shows the "show slots" tooltip when hideBottomCenterHUD is set and the "hide
 * slots" one otherwise, and leaving clears it. A touch flips the flag, has the HUD reapply
 * visibility, then saves the settings.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Settings
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

internal class HideBottomCenterHudListener(private val button: Image, private val headUpDisplay: HeadUpDisplay) : ClickListener() {
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        super.enter(event, x, y, pointer, fromActor)
        if (Settings.setting != null && Settings.setting!!.hideBottomCenterHUD) TooltipManager.setTooltip(button, I18NManager.getBundle("show_slots_button"), null, I18NManager.getBundle("show_slots_button_desc"), 160f, TooltipManager.EPosition.Upper)
        else TooltipManager.setTooltip(button, I18NManager.getBundle("hide_slots_button"), null, I18NManager.getBundle("hide_slots_button_desc"), 160f, TooltipManager.EPosition.Upper)
    }
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        super.exit(event, x, y, pointer, toActor)
        TooltipManager.releaseTooltip()
    }
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (!headUpDisplay.lockInput) {
            // With no settings object the flag stays unflipped, yet the HUD refresh and the
            // settings write still run.
            if (Settings.setting != null) Settings.setting!!.hideBottomCenterHUD = !(Settings.setting?.hideBottomCenterHUD ?: true)
            headUpDisplay.setBottomCenterVisibility()
            Settings.writeSetting()
        }
        // True is returned even while input is locked, so the touch is consumed either way.
        return true
    }
}
