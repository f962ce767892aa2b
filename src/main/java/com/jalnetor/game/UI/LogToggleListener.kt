/*
 * Switches the HUD panel between the log and tile info, with a tooltip offering the other view.
 * When showLog is set, hovering shows the tile-toggle tooltip, otherwise the log-toggle one, and
 * leaving clears it. A touch flips showLog, has the HUD rebuild the panel through setLogOrTileInfo
 * and saves the settings.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Settings
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

internal class LogToggleListener(private val button: Image, private val headUpDisplay: HeadUpDisplay) : ClickListener() {
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        super.enter(event, x, y, pointer, fromActor)
        if (Settings.setting != null && Settings.setting!!.showLog) TooltipManager.setTooltip(button, I18NManager.getBundle("tile_toggle"), null, I18NManager.getBundle("tile_toggle_desc"), 160f, TooltipManager.EPosition.Upper)
        else TooltipManager.setTooltip(button, I18NManager.getBundle("log_toggle_button"), null, I18NManager.getBundle("log_toggle_desc"), 160f, TooltipManager.EPosition.Upper)
    }
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        super.exit(event, x, y, pointer, toActor)
        TooltipManager.releaseTooltip()
    }
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (!headUpDisplay.lockInput) {
            // Without settings the flag stays unchanged, while setLogOrTileInfo and the settings
            // write still run.
            if (Settings.setting != null) Settings.setting!!.showLog = !(Settings.setting?.showLog ?: true)
            headUpDisplay.setLogOrTileInfo()
            Settings.writeSetting()
        }
        // Always consumes the touch, even when input is locked.
        return true
    }
}
