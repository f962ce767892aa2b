/*
 * Shows hover tooltips and handles presses for a skill slot button in PlayerInformationWindow.
 * Hovering builds a tooltip on targetButton from whatever applyButton holds, but only when
 * equalsAmong accepts the HUD type as Desktop or Handheld. A press on a button holding an ability
 * drops the tooltip, then shows the ability either inline or in a separate window. The window's
 * uiType and the HUD type decide which.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

class AbilityButtonListener(private val applyButton: SkillInfoButton, private val targetButton: SkillInfoButton, private val window: PlayerInformationWindow): ClickListener() {

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // The super call keeps ClickListener's hover tracking current before the tooltip logic
        // runs.
        super.enter(event, x, y, pointer, fromActor)
        if (Settings.setting?.hudType.equalsAmong(EHUDType.Desktop, EHUDType.Handheld)) {
            // Only the first non-null of ability, skillInfo and statType is used, in that order; a
            // button holding none gets no tooltip.
            if (applyButton.ability != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    applyButton.ability!!.getNameToShow(),
                    applyButton.ability!!.info.slotType.getName() + " " + applyButton.ability!!.info.getWeaponTypeNeed(),
                    applyButton.ability!!.getDescAndDmgDesc(Global.mc.selectedModel),
                    200f
                )
            } else if (applyButton.skillInfo != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    I18NManager.getAbName(applyButton.skillInfo!!.name),
                    applyButton.skillInfo!!.slotType.getName(),
                    applyButton.skillInfo!!.getDesc(),
                    200f
                )
            } else if (applyButton.statType != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    I18NManager.getBundle("increase_stat", applyButton.statType!!.getName()),
                    "",
                    applyButton.statType!!.getInfo(),
                    200f
                )
            }
        }
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        super.touchDown(event, x, y, pointer, button)
        // While Global.infoMode is set, the press is claimed but nothing opens.
        if (Global.infoMode) {
            return true
        }
        // Dropping the hover tooltip first keeps it from staying on screen over the pane or window
        // opened below.
        TooltipManager.releaseTooltip()
        if (applyButton.ability != null) {
            if (window.uiType == PlayerInformationWindow.UIType.EAbility) {
                window.abilityWindowInfoTable.setInitialInfo(applyButton.ability, null, null, targetButton.icon, false, window.showUpgradeInfo, false, null, true)
                // Resets the info pane to its top-left corner. updateVisualScroll applies that at
                // once rather than letting the pane scroll there gradually.
                window.abilityWindowInfoPane.scrollPercentX = 0f
                window.abilityWindowInfoPane.scrollPercentY = 0f
                window.abilityWindowInfoPane.updateVisualScroll()
            } else {
                if (Settings.setting?.hudType.equalsAmong(EHUDType.Desktop, EHUDType.Handheld)) {
                    Windows.skillInfoWindow.owner = window.unit
                    Windows.skillInfoWindow.setAndOpen(applyButton.ability, null, false, false, false, false, window.unit)
                } else {
                    Windows.tooltipWindow.open(applyButton.ability, window.unit)
                }
            }
            return true
        }
        // Only ability buttons claim the touch. Buttons holding a skillInfo or statType return
        // false here, so this listener gets no touchUp or drag events for that press.
        return false
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        super.exit(event, x, y, pointer, toActor)
        TooltipManager.releaseTooltip()
    }
}
